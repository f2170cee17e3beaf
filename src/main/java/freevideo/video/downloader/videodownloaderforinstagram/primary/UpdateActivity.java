/*
 * Builds a dialog-style screen entirely in code: a translucent PaddedOverlay holds a white rounded
 * card with a title, an update description and a right-aligned Cancel/Yes row. Yes opens the
 * market details page for the package name read from AppSettings, posts status 80001 to the
 * "group_app_status" EventBus group, then finishes. Cancel only finishes. Back posts the same
 * event and finishes. When the activity is restarted and lastLeaveTime is set, onRestart may mark
 * evaluation in AppSettings and then closes through onBackPressed.
 */
package freevideo.video.downloader.videodownloaderforinstagram.primary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import app.ui.EventBus;
import app.ui.ViewFactory;

/**
 * 软件更新提示窗口
 */
public class UpdateActivity extends Activity {
    /**
     * The PaddedOverlay used as the content view; its padding decides how wide the card can be.
     */
    private FrameLayout rootLayout;
    /**
     * Wall-clock milliseconds; 0 means unset, and onRestart then does nothing extra.
     */
    private long lastLeaveTime = 0;

    /**
     * The eight radii are x/y pairs for the four corners, in pixels rather than dp, filled solid
     * white; there are no inner radii, so the shape is a plain rounded rectangle.
     */
    private LinearLayout createRoundedLayout(Context context) {
        float[] outerR = new float[]{8, 8, 8, 8, 8, 8, 8, 8};
        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);
        drawable.getPaint().setColor(Color.WHITE);
        drawable.getPaint().setStyle(Paint.Style.FILL);
        LinearLayout layout = new LinearLayout(context);
        layout.setBackground(drawable);
        return layout;
    }

    @Override
    public void onBackPressed() {
        EventBus.getInstance().post("group_app_status", 80001);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is passed twice, once as the UpdateActivity and once as the Context for the
        // view.
        rootLayout = new PaddedOverlay(this, this);
        // Black at alpha 0x22 (about 13% opacity), dimming the content behind the card.
        rootLayout.setBackgroundColor(0x22000000);
        setContentView(rootLayout);

        LinearLayout layout = createRoundedLayout(this);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A clickable card consumes touches that land on it, so they do not pass to the overlay
        // beneath.
        layout.setClickable(true);
        // MATCH_PARENT inside the padded root makes the card width equal to the root width minus
        // the side padding; for example, 1080 - 2*108 = 864 px in portrait.
        rootLayout.addView(layout, ScreenUtils.newFrameLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView proptText = new TextView(this);
        proptText.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, ScreenUtils.dpToPxInt(12), 0, ScreenUtils.dpToPxInt(12)));
        proptText.setText(R.string.dialog_title_tip);
        proptText.setTextColor(0xff252525);
        // setTextSize without a unit is in sp, so the title scales with the user's font size.
        proptText.setTextSize(18);
        layout.addView(proptText);

        TextView desc = new TextView(this);
        LinearLayout.LayoutParams layoutParams = ScreenUtils.newLinearLayoutParamsWithMargins(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ScreenUtils.dpToPxInt(15), ScreenUtils.dpToPxInt(2), ScreenUtils.dpToPxInt(15), ScreenUtils.dpToPxInt(18));

        desc.setLayoutParams(layoutParams);
        desc.setText(getResources().getString(R.string.desc_update));
        desc.setTextColor(0xff337050);
        desc.setTextSize(16);
        // Keeps at least two lines of height even if the description is short.
        desc.setMinLines(2);
        layout.addView(desc);

        //Button
        LinearLayout buttonLayout = new LinearLayout(this);
        LinearLayout.LayoutParams buttonParam = ScreenUtils.newLinearLayoutParamsWithMargins
                (ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, ScreenUtils.dpToPxInt(6), ScreenUtils.dpToPxInt(8));

        buttonLayout.setLayoutParams(buttonParam);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Pushes the buttons to the right end of the full-width row.
        buttonLayout.setGravity(Gravity.RIGHT);
        layout.addView(buttonLayout);

        LinearLayout.LayoutParams param = ScreenUtils.newLinearLayoutParamsWithMargins
                (ViewGroup.LayoutParams.WRAP_CONTENT,
                        ScreenUtils.dpToPxInt(35), 0, 0, ScreenUtils.dpToPxInt(6), 0);

        // Cancel only finishes; unlike Back and Yes, it posts no status event.
        ViewFactory.PressableTextView cancelBtn = ViewFactory.createTextButton(this, param, getString(R.string.cancel), 16,
                0xff005880, 0xff0097dc, new View.OnClickListener() {
                    public void onClick(View v) {
                        UpdateActivity.this.finish();
                    }
                });
        cancelBtn.setBackgroundColors(0xffffff, 0xffd2d2d2);
        cancelBtn.setMinimumWidth(ScreenUtils.dpToPxInt(80));
        buttonLayout.addView(cancelBtn);

        LinearLayout.LayoutParams param2 = ScreenUtils.newLinearLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ScreenUtils.dpToPxInt(35));


        ViewFactory.PressableTextView installBtn = ViewFactory.createTextButton(this, param2, getString(R.string.yes), 16
                , 0xffff0000, 0xaaff0000, new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // From API 24 the market intent is wrapped in a chooser with an empty
                            // title; earlier versions start it directly. Both branches use the
                            // same URI and NEW_TASK flag.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                String Packagename = AppSettings.getInstance().getUpdatePackageName();
                                String market = "market://details?id=" + Packagename;
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(market));
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(Intent.createChooser(i, ""));
                            } else {
                                Intent i2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppSettings.getInstance().getUpdatePackageName()));
                                i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i2);
                            }
                            // Reached only if startActivity returned without throwing.
                            EventBus.getInstance().post("group_app_status", 80001);
                            finish();
                        } catch (Exception e) {
                            // If starting the intent throws, for example when no installed app
                            // handles market: URIs, this path still posts the status event and
                            // closes the screen via onBackPressed.
                            onBackPressed();
                        }
                    }
                });
        installBtn.setBackgroundColors(0xffffff, 0xffd2d2d2);
        installBtn.setMinimumWidth(ScreenUtils.dpToPxInt(80));
        // The Yes button sits inside its own wrap-content RelativeLayout, which is what the button
        // row holds.
        RelativeLayout rel = new RelativeLayout(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rel.setLayoutParams(params);
        installBtn.setId(1001);

        rel.addView(installBtn);

        buttonLayout.addView(rel);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Only runs once lastLeaveTime is above zero. An absence longer than 6000 ms sets the
        // evaluate flag. In every case the screen then closes through onBackPressed, which posts
        // the status event.
        if(lastLeaveTime > 0) {
            long diff = System.currentTimeMillis() - lastLeaveTime;

            if(diff > 6000)
                AppSettings.getInstance().setEvaluate(true);
            onBackPressed();
        }
    }
}
