/*
 * Tracks process-wide activity state in static fields, fed by activity callbacks registered on the
 * Mainly application and by the process lifecycle. Resume and pause raise and lower
 * activeActivityCount and bracket a time span. That span is added, in whole seconds, to the run
 * time stored in AppSettings. Creating and destroying an activity whose simple class name is
 * AcyMain sets appInForeground.
 */
package freevideo.video.downloader.videodownloaderforinstagram.primary;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.prefs.AppSettings;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {


    public static boolean appInForeground;
    public static int activeActivityCount;
    public static long resumeTimeMillis;
    private final Mainly mainly;

    /**
     * Registration happens in the constructor, so each instance receives the callbacks; a second
     * instance would count every event twice.
     */
    public AppOpenManager(Mainly mainly) {
        this.mainly = mainly;
        mainly.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onActivityCreated (Activity activity, Bundle savedInstanceState) {
        if (activity.getClass().getSimpleName().equals("AcyMain")) {
            appInForeground=false;
        }
    }

    @Override
    public void onActivityDestroyed (Activity activity) {
        if (activity.getClass().getSimpleName().equals("AcyMain")) {
            appInForeground=true;
        }
    }

    @Override
    public void onActivityPaused (Activity activity) {
        activeActivityCount--;
        long timeNow=System.currentTimeMillis();
        // Adds the seconds since the last resume, truncated: a stored 100 and a 2500 ms span give
        // 100 + 2 = 102.
        long counter = AppSettings.getInstance().getRunTime() + (timeNow - resumeTimeMillis)/1000;
        AppSettings.getInstance().setRunTime(counter);
    }

    @Override
    public void onActivityResumed (Activity activity) {
        activeActivityCount++;
        // Each resume overwrites the start time, so the next pause measures from the most recent
        // resume of any activity.
        resumeTimeMillis=System.currentTimeMillis();
    }
    @Override
    public void onActivitySaveInstanceState (Activity activity, Bundle bundle) {}
    @Override
    public void onActivityStarted (Activity activity) {}
    @Override
    public void onActivityStopped (Activity activity) {}
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        Log.d("AppOpenManager", "onStart");
    }
}
