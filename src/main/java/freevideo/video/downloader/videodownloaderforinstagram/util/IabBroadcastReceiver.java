/*
 * Forwards each received broadcast to the held BroadcastListener's onBroadcast, whatever the
 * intent carries; with no listener held, the broadcast is dropped.
 */
package freevideo.video.downloader.videodownloaderforinstagram.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for in-app billing.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    private BroadcastListener listener;

    public void onReceive(Context context, Intent intent) {
    	if(listener != null)
    		listener.onBroadcast();
    }

    public interface BroadcastListener {
        void onBroadcast();
    }
}
