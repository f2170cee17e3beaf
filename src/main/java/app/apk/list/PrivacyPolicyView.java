/*
 * Shows a full-screen privacy policy page that sits in a SlideFlipper stack. The constructor
 * stacks three parts from top to bottom: a 45dp header with a back button and a centered title, a
 * 2dp divider strip, and a scroll view. The scroll view's only child is a text view filled from
 * the bundled asset common/Privacy.txt. The header back button and onBackKey both pop this page
 * from the navigator.
 */
package app.apk.list;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.browser.SlideFlipper;
import app.ui.Callback;
import app.ui.ViewFactory;
import lion.CLActivity;
import app.widget.BackButton;

import static app.ui.ScreenUtils.dpToPxInt;
import static app.ui.ScreenUtils.matchParentLayoutParams;
import static app.ui.ScreenUtils.newFrameLayoutParams;
import static app.ui.ScreenUtils.newFrameLayoutParamsWithMargins;
import static app.ui.ScreenUtils.newLayoutParams;
import static app.ui.ScreenUtils.newLinearLayoutParamsWithMargins;

public class PrivacyPolicyView extends LinearLayout implements SlideFlipper.FlipperPage {

    private CLActivity activity;
    private SlideFlipper navigator;

    /**
     * The navigator is kept because onBackKey pops this exact instance from it.
     */
    public PrivacyPolicyView(CLActivity context, SlideFlipper navigator) {
        super(context);
        this.activity = context;
        this.navigator = navigator;
        this.setOrientation(VERTICAL);
        FrameLayout headerView = ViewFactory.createFrameLayout(activity,
                newLayoutParams(LayoutParams.MATCH_PARENT, dpToPxInt(45)),
                0, null);
        addView(headerView);
        BackButton backBtn = new BackButton(activity, new Callback() {
            @Override
            public void call() {
                onBackKey();
            }
        });
        headerView.addView(backBtn, newFrameLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));

        headerView.addView(ViewFactory.createTextView(activity, newFrameLayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER),
                activity.getResources().getText(R.string.Privacy_Policy).toString(), activity.getResources().getColor(R.color.colorPrimary3),
                18, null));
        addView(ViewFactory.createPaddedTextView(activity, newLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2),
                activity.getResources().getColor(R.color.colorPrimary3)));

        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(matchParentLayoutParams());
        // Fill-viewport stretches the text view to at least the scroll view's height even when the
        // policy text is short.
        scrollView.setFillViewport(true);
        addView(scrollView);
        // this layout is built but never attached; the text goes straight into the scroll view
        LinearLayout linearLayout = ViewFactory.createLinearLayout(activity,
                newFrameLayoutParamsWithMargins(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, 0),
                1, null);

        linearLayout.setGravity(Gravity.CENTER);

        // If the asset cannot be read this is null, and the text view is still created, with that
        // null text.
        String privacy_policy_context = readAssetText("common/Privacy.txt");
        scrollView.addView(ViewFactory.createTextView(activity, newLinearLayoutParamsWithMargins(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                0, 0, 0, 0), privacy_policy_context, activity.getResources().getColor(R.color.colorPrimary3),
                18, null));
    }

    private String readAssetText(String filename) {
        String result = "";
        // try-with-resources closes the asset stream whether the read loop finishes or throws.
        try (InputStream is = getResources().getAssets().open(filename)) {
            InputStreamReader inputReader = new InputStreamReader(is);
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            // readLine strips line endings, so each line gets a newline back; a file with lines
            // "a" and "b" becomes "a\nb\n", and an empty file gives "".
            while ((line = bufReader.readLine()) != null)
                result += line + "\n";
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    @Override
    public void onBackKey() {
        navigator.popView(this);
    }

    /**
     * The FlipperPage lifecycle hooks have nothing to do here because the content is fixed once
     * the constructor finishes.
     */
    @Override
    public void onShown() {

    }

    @Override
    public void onRevealed() {

    }

    @Override
    public void onCovered() {

    }
}
