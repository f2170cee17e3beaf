/*
 * Shows the remove-ads subscription screen: a SlideFlipper padded below the status bar holds a
 * SubscriptionView wired to a BillingHelper. The screen closes when the flipper's callback or
 * closeListener fires. Activity results go to the BillingHelper first.
 */
package freevideo.video.downloader.videodownloaderforinstagram.primary;

import android.content.Intent;
import android.os.Bundle;

import freevideo.video.downloader.videodownloaderforinstagram.R;
import freevideo.video.downloader.videodownloaderforinstagram.util.BillingHelper;

import app.apk.list.SubscriptionView;
import app.browser.SlideFlipper;
import app.ui.Callback;
import app.ui.CompletionCallback;
import app.ui.ScreenUtils;

import lion.CLActivity;

public class AcyRemoveAd extends CLActivity {

    private SlideFlipper adContainer;
    private SubscriptionView purchaseHelper;
    private BillingHelper licenseChecker;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that arrives before onCreate has built the helper is dropped without calling
        // super; otherwise super sees only the results the helper did not handle.
        if (licenseChecker == null) return;
        if (!licenseChecker.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int topInset = ScreenUtils.getStatusBarHeight(getWindow());
        adContainer = new SlideFlipper(this, new Callback() {
            @Override
            public void call() {
                finish();
            }
        });
        adContainer.setBackgroundColor(getResources().getColor(R.color.bg_main));
        adContainer.setPadding(0, topInset, 0, 0);
        setContentView(adContainer);

        String key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        licenseChecker = new BillingHelper(this, key);
        purchaseHelper = new SubscriptionView(this, licenseChecker, adContainer, closeListener);
        adContainer.addView(purchaseHelper);
    }

    /**
     * Set when the object is constructed, so it already exists when onCreate passes it to
     * SubscriptionView.
     */
    private CompletionCallback closeListener = new CompletionCallback() {
        @Override
        public void onComplete() {
            finish();
        }
    };

}
