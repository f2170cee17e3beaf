/*
 * Receives a URI from outside, forwards it to AcyMain and finishes at once, so it never shows a
 * screen of its own. When AppConfig.currentActivity is null, it starts AcyMain with the URI as
 * data. Otherwise it brings the existing task to the front and sends the URI in a cl_open_url
 * broadcast, which AcyMain's receiver loads.
 */
package freevideo.video.downloader.videodownloaderforinstagram.primary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.ui.ScreenUtils;

import app.config.AppConfig;

public class AcyIntent extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        if (intent.getData() != null) {
            handleUrl(intent.getData());
        }
        // Finishes even when there is no data, so an intent without a URI does nothing.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        ScreenUtils.logInfo("on new intent");
    }

    private void handleUrl(Uri data) {
        ScreenUtils.logInfo("open url:" + data.toString());
        if (AppConfig.currentActivity == null) {
            Intent intent = new Intent(this, AcyMain.class);
            intent.setData(data);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, AcyMain.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            Intent mvsIntent = new Intent("cl_open_url");
            mvsIntent.putExtra("url", data.toString());
            sendBroadcast(mvsIntent);
        }
    }
}
