/*
 * Application class that, on process start, creates the static AppOpenManager and initialises
 * ScreenUtils metrics and then AppConfig, before any activity runs; both static fields can be
 * reached from anywhere in the process.
 */
package freevideo.video.downloader.videodownloaderforinstagram.primary;

import android.view.WindowManager;

import androidx.multidex.MultiDexApplication;

import app.config.AppConfig;
import app.ui.ScreenUtils;

public class Mainly extends MultiDexApplication {

    public static boolean initialized;
    public static AppOpenManager appOpenManager;

    public Mainly() {
        new WindowManager.LayoutParams();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appOpenManager = new AppOpenManager(this);
        ScreenUtils.initScreenMetrics(getApplicationContext());
        AppConfig.init(getApplicationContext());
        AppConfig.setup(getApplicationContext());
    }

}
