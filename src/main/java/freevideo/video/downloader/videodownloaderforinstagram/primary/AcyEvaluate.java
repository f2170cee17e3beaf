/*
 * Shows a small rounded dialog over a dimmed backdrop asking the user to rate the app, with Cancel
 * and Yes buttons right-aligned under a title and a message. Yes opens the app's store page and
 * records the time. When the activity later restarts, onRestart uses that time to decide whether
 * to mark the evaluation done, then closes the dialog. Every close path goes through
 * onBackPressed, which finishes the activity, calls SerMain.startEvaluation and suppresses the
 * exit animation. The root is a PaddedFrameLayout, which sets side padding from the screen shape
 * and hides the dialog briefly after each layout change.
 */
package freevideo.video.downloader.videodownloaderforinstagram.primary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import app.prefs.AppSettings;

import app.ui.ScreenUtils;
import app.ui.ViewFactory;

public class AcyEvaluate extends Activity {

    /**
     * Time in milliseconds when the store page was launched; 0 means Yes never launched it, which
     * onRestart treats as nothing to do.
     */
    private long lastMarketVisit = 0;

    /**
     * Builds the dialog card: a LinearLayout whose background is a filled ShapeDrawable in the
     * bg_main colour, with all eight corner radii set to 8 (an x and a y radius for each of the
     * four corners).
     */
    private LinearLayout createBackgroundLayout(Context ctx) {
        LinearLayout bg = new LinearLayout(ctx);
        RoundRectShape rr = new RoundRectShape(new float[]{8f, 8f, 8f, 8f, 8f, 8f, 8f, 8f}, null, null);
        ShapeDrawable sd = new ShapeDrawable(rr);
        sd.getPaint().setColor(ctx.getResources().getColor(R.color.bg_main));
        sd.getPaint().setStyle(Paint.Style.FILL);
        bg.setBackground(sd);
        return bg;
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first; SerMain.startEvaluation then runs on every close,
        // whether it comes from Back, Cancel, a failed store launch or onRestart.
        super.onBackPressed();
        SerMain.startEvaluation();
        // Passing 0 for both animations removes the transition, so the dialog disappears without
        // animating.
        overridePendingTransition(0, 0);
    }

    private FrameLayout rootFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Activity activity = this;
        rootFrame = new PaddedFrameLayout(this, activity);
        // ARGB 0x22000000 is black at low alpha, so the screen behind stays visible but dimmed.
        rootFrame.setBackgroundColor(0x22000000);

        setContentView(rootFrame);

        // Content layout (dialog-like)
        LinearLayout content = createBackgroundLayout(this);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setOrientation(LinearLayout.VERTICAL);
        // Marks the card clickable so that touches on it are consumed by the card itself.
        content.setClickable(true);
        // The card fills the padded width and wraps its height, centred in the frame; the side
        // padding from PaddedFrameLayout is what keeps it narrower than the screen.
        ViewGroup.LayoutParams lpAppl = ScreenUtils.newFrameLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        rootFrame.addView(content, lpAppl);

        // Title
        TextView titleView = new TextView(activity);
        ViewGroup.LayoutParams lp = ScreenUtils.newLinearLayoutParamsWithMargins(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0, ScreenUtils.dpToPxInt(12), 0, ScreenUtils.dpToPxInt(12));
        titleView.setLayoutParams(lp);
        titleView.setText(R.string.dialog_title_tip);
        titleView.setTextColor(activity.getResources().getColor(R.color.font_txt_color));
        titleView.setTextSize(18);
        content.addView(titleView);

        // Description text
        TextView descText = new TextView(activity);
        ViewGroup.LayoutParams tdlp = ScreenUtils.newLinearLayoutParamsWithMargins(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ScreenUtils.dpToPxInt(15), ScreenUtils.dpToPxInt(2), ScreenUtils.dpToPxInt(15), ScreenUtils.dpToPxInt(18));
        descText.setLayoutParams(tdlp);
        descText.setText(this.getResources().getString(R.string.desc_goto_comment));
        descText.setTextColor(activity.getResources().getColor(R.color.font_txt_color));
        descText.setTextSize(16);
        // Reserves at least two lines, so the dialog keeps the same height when the message is
        // short.
        descText.setMinLines(2);
        content.addView(descText);

        // Button row
        LinearLayout buttonRow = new LinearLayout(activity);
        ViewGroup.LayoutParams blp = ScreenUtils.newLinearLayoutParamsWithMargins(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0, 0, ScreenUtils.dpToPxInt(6), ScreenUtils.dpToPxInt(8));
        buttonRow.setLayoutParams(blp);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        // Right gravity pushes Cancel and then the Yes wrapper to the trailing edge of the row.
        buttonRow.setGravity(Gravity.RIGHT);
        content.addView(buttonRow);

        int fontColor = activity.getResources().getColor(R.color.font_txt_color);
        int bgColor = activity.getResources().getColor(R.color.bg_main);

        // Cancel button
        final ViewFactory.PressableTextView cancelBtn = ViewFactory.createTextButton(
                activity,
                ScreenUtils.newLinearLayoutParamsWithMargins(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ScreenUtils.dpToPxInt(35),
                        0, 0, ScreenUtils.dpToPxInt(6), 0),
                getString(R.string.cancel), 16, fontColor, bgColor, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel reuses the back path, so it closes the dialog exactly as the Back
                        // key does.
                        onBackPressed();
                    }
                });
        cancelBtn.setBackgroundColors(0x00ffffff, 0xffd2d2d2);
        cancelBtn.setMinimumWidth(ScreenUtils.dpToPxInt(80));
        buttonRow.addView(cancelBtn);

        // OK/Yes button
        final ViewFactory.PressableTextView okBtn = ViewFactory.createTextButton(
                activity,
                ScreenUtils.newLinearLayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ScreenUtils.dpToPxInt(35)),
                getString(R.string.yes), 16, fontColor, bgColor, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            final String appPackageName = getPackageName();
                            // From Android N onward the store intent is wrapped in a chooser with
                            // an empty title, letting the user pick among apps that handle market
                            // links; earlier versions launch it directly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(Intent.createChooser(intent, ""));
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                            // Reached only when startActivity did not throw, so lastMarketVisit is
                            // nonzero only after a store screen was actually launched.
                            lastMarketVisit = System.currentTimeMillis();
                        } catch (Exception e) {
                            // Any launch failure, such as no app handling the market URI, closes
                            // the dialog instead of leaving it open.
                            onBackPressed();
                        }
                    }
                });
        okBtn.setBackgroundColors(0x00ffffff, 0xffd2d2d2);
        okBtn.setMinimumWidth(ScreenUtils.dpToPxInt(80));

        // Wrapper around the yes button
        RelativeLayout okWrapper = new RelativeLayout(activity);
        RelativeLayout.LayoutParams olp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        okWrapper.setLayoutParams(olp);
        // Gives the Yes button a fixed view id inside its RelativeLayout wrapper.
        okBtn.setId(1001);
        okWrapper.addView(okBtn);
        buttonRow.addView(okWrapper);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs when the user comes back after the store screen covered this activity. A
        // stay longer than 1500 ms counts as rated: returning 3000 ms after the tap sets evaluate
        // to true, while returning after 800 ms does not. In both cases the dialog closes.
        if (lastMarketVisit > 0) {
            if (System.currentTimeMillis() - lastMarketVisit > 1500) {
                AppSettings.getInstance().setEvaluate(true);
            }
            onBackPressed();
        }
    }
}
