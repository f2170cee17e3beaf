/*
 * Builds a fixed About screen that is shown as a page inside a SlideFlipper. It has a 45dp header
 * with a back button and a centered title, a thin divider under it, and a body that centers the
 * app icon above a version label. The header's back button and the flipper's back key both go
 * through onBackKey, which asks the flipper to pop this page.
 */
package app.apk.list;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.browser.SlideFlipper;
import app.ui.Callback;
import app.ui.ScreenUtils;
import app.ui.ViewFactory;
import app.widget.BackButton;
import app.ui.UrlUtils;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import lion.CLActivity;

public class AboutView extends LinearLayout implements SlideFlipper.FlipperPage {
    private SlideFlipper presenter;
    private CLActivity activity;


    /**
     * The reveal, cover and show notifications need no work here, because all content is built
     * once in the constructor and never updated.
     */
    public void onRevealed() {

    }

    public void onCovered() {

    }

    public void onShown() {

    }

    @Override
    public void onBackKey() {
        // popView is given this instance, so the flipper passed to the constructor must be the one
        // that holds this page.
        presenter.popView(this);
    }


    public AboutView(final CLActivity activity, SlideFlipper flipper) {
        super(activity);
        this.activity = activity;
        this.presenter = flipper;
        this.setOrientation(LinearLayout.VERTICAL);

        // The full-width header is a FrameLayout, so its two children overlap: the back button
        // sits at gravity 19 (left, vertically centered) and the title at 17 (centered).
        FrameLayout topLayout = ViewFactory.createFrameLayout(activity, ScreenUtils.newLayoutParams(-1, ScreenUtils.dpToPxInt(45)),
                0, null);

        this.addView(topLayout);

        topLayout.addView(
                new BackButton(activity, new Callback() {
                    public void call() {
                        AboutView.this.onBackKey();
                    }
                }),
                ScreenUtils.newFrameLayoutParams(-2, -2,
                        19));

        topLayout.addView(ViewFactory.createTextView(activity,
                ScreenUtils.newFrameLayoutParams(-2, -2, 17),
                activity.getResources().getText(R.string.about).toString(), activity.getResources().getColor(R.color.colorPrimary3), 18, null));


        // A full-width strip 2 high in the primary color acts as the divider under the header.
        this.addView(ViewFactory.createPaddedTextView(activity,
                ScreenUtils.newLayoutParams(-1, 2),
                activity.getResources().getColor(R.color.colorPrimary3)));


        FrameLayout view = new FrameLayout(activity);
        // Weight 1 lets the body take all the height left below the header and the divider.
        view.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParams(-1, -2, 1.0f));
        this.addView(view);

        // The 96dp bottom margin pushes the centered icon and version column above the true
        // center.
        LinearLayout layout = ViewFactory.createLinearLayout(activity,
                ScreenUtils.newFrameLayoutParamsWithMargins(-2, -2, 17, 0, 0, 0, ScreenUtils.dpToPxInt(96)),
                1, null);
        layout.setGravity(Gravity.CENTER);
        layout.addView(ViewFactory.createImageView(activity,
                ScreenUtils.newLayoutParams(ScreenUtils.dpToPxInt(96), ScreenUtils.dpToPxInt(96)),
                activity.getResources().getDrawable(R.mipmap.icon_app), null));


        layout.addView(ViewFactory.createTextView(activity,
                ScreenUtils.newLinearLayoutParamsWithMargins(-2, -2, 0, ScreenUtils.dpToPxInt(8), 0, 0),
                "V " + UrlUtils.getAppVersion(activity),
                activity.getResources().getColor(R.color.colorPrimary3), 18, null));


        view.addView(layout);
    }

}
