/*
 * Shows a full-screen translucent dialog holding a sheet that slides up from the bottom, with a
 * header switch and a two-page pager of bookmarks and history. dismiss does not close at once: it
 * starts the slide-down animation, and the animation listener closes the dialog when that ends.
 * While the "type_fav_history" preference reads false, each show also pops up a rounded hint half
 * a second later; the popup's callback sets the preference to true. The header switch turns the
 * pager's pages, and page changes update the header.
 */
package app.apk.list;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.prefs.AppSettings;
import app.ui.Callback;
import app.ui.PopupDialog2;
import app.ui.ScreenUtils;
import app.ui.ViewFactory;
import app.ui2.BookmarkListView;
import app.ui2.FavHistorySwitch;
import app.ui2.HistoryView;

import freevideo.video.downloader.videodownloaderforinstagram.R;

public class TipDialog extends Dialog
{
    private Activity activity;
    private SheetLayout sheetLayout;
    /**
     * True from the first dismiss until the next show, so repeated back presses or taps cannot
     * restart the hide animation.
     */
    private boolean dismissing = false;


    public TipDialog(Activity activity)
    {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
        // The sheet is built here so that show and dismiss can animate it; onCreate only attaches
        // it as the content view.
        sheetLayout = new SheetLayout(getContext());
    }


    public void dismiss()
    {
        if (dismissing) return;
        dismissing = true;
        sheetLayout.slideOut();
    }

    /**
     * Sends the back key through the animated dismiss instead of closing at once.
     */
    public void onBackPressed()
    {
        dismiss();
    }

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        sheetLayout.setPadding(0, 0, 0, 0);
        setContentView(sheetLayout);
    }

    public void show()
    {
        super.show();
        // Reset after super.show, so a dialog that was dismissed earlier can be dismissed again.
        dismissing = false;
        sheetLayout.slideIn();
        boolean tipShown = AppSettings.getInstance().getBooleanPref("type_fav_history");

        if (!tipShown) {

            // The 500 ms delay is longer than the 200 ms slide-in, so the hint appears after the
            // sheet has settled.
            new Handler().postDelayed(new Runnable() {

                public void run() {

                    LinearLayout tipLayout = new LinearLayout(TipDialog.this.activity);
                    tipLayout.setOrientation(LinearLayout.VERTICAL);
                    tipLayout.setGravity(Gravity.RIGHT);
                    float radius = 32.0F;
                    // The eight values give each of the four corners an x and y radius of 32
                    // pixels. No inner shape is passed, so the result is a filled rounded
                    // rectangle.
                    RoundRectShape shape = new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null);
                    ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
                    shapeDrawable.getPaint().setColor(TipDialog.this.activity.getResources().getColor(R.color.colorPrimary2));
                    shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
                    shapeDrawable.setPadding(ScreenUtils.dpToPxInt(12.0F), ScreenUtils.dpToPxInt(12.0F), ScreenUtils.dpToPxInt(12.0F), ScreenUtils.dpToPxInt(12.0F));
                    TextView textView = ViewFactory.createTextView(TipDialog.this.activity, ScreenUtils.newLinearLayoutParams(-2, -2), TipDialog.this.activity.getResources().getString(R.string.tip_can_check), -1, 14.0F, null);
                    textView.setBackground(shapeDrawable);
                    tipLayout.addView(textView);
                    PopupDialog2.show(tipLayout, ScreenUtils.newFrameLayoutParams(-2, -2, 17), new Callback() {

                        public void call() {

                            // The preference is set only here, so the hint comes back on every
                            // show until this callback has run.
                            AppSettings.getInstance().setBooleanPref("type_fav_history", true);
                        }
                    }).show();
                }
            }, 500);
        }
    }

    private Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        public void onAnimationStart(Animation animation)
        {
        }

        public void onAnimationEnd(Animation animation)
        {
            // Calls Dialog.dismiss directly; calling this class's dismiss would just return,
            // because dismissing is already true.
            TipDialog.super.dismiss();
        }

        public void onAnimationRepeat(Animation animation)
        {
        }
    };

    private class SheetLayout extends LinearLayout
    {
        private FavHistorySwitch header;

        private FrameLayout pagerHolder;
        private ViewPager pager;


        private TranslateAnimation showAnimation;
        private TranslateAnimation hideAnimation;

        private BookmarkListView firstPage;
        private HistoryView secondPage;

        public SheetLayout(Context context)
        {
            super(context);
            setClickable(true);
            // A tap on the sheet that no child consumes dismisses the dialog.
            setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    TipDialog.this.dismiss();
                }
            });
            setMotionEventSplittingEnabled(false);
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            setBackgroundColor(context.getResources().getColor(R.color.bg_main));

            header = new FavHistorySwitch(context, mainMenuListener);
            header.setLayoutParams(ScreenUtils.newLinearLayoutParams(-1, ScreenUtils.dpToPxInt(52.0F)));
            addView(header);

            pagerHolder = new FrameLayout(context);
            // Weight 1 lets the pager area take the height left between the 52dp header and the
            // 40dp arrow strip.
            pagerHolder.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParams(-1, -2, 1.0F));
            addView(pagerHolder);
            FrameLayout middle = new FrameLayout(context);
            middle.setLayoutParams(ScreenUtils.newLayoutParams(-2, ScreenUtils.dpToPxInt(40.0F)));
            middle.addView(ViewFactory.createImageView(TipDialog.this.activity,
                    ScreenUtils.newFrameLayoutParams(-2, -2, 17),
                    context.getResources().getDrawable(R.mipmap.down_arrow), null));
            addView(middle);

            firstPage = new BookmarkListView(context);
            secondPage = new HistoryView(context);
            pager = new ViewPager(context);
            pager.setLayoutParams(ScreenUtils.newFrameLayoutParams(-1, -1, 119));
            pager.addOnPageChangeListener(pageChangeListener);
            pager.setAdapter(new SheetPagerAdapter());
            pagerHolder.addView(pager);

            // Type 1 is Animation.RELATIVE_TO_SELF, so Y moves from one full sheet height below
            // its place up to its place. The hide animation does the reverse, also in 200 ms.
            showAnimation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 1.0F, 1, 0.0F);
            showAnimation.setDuration(200L);
            hideAnimation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 0.0F, 1, 1.0F);
            hideAnimation.setDuration(200L);
            // Only the hide animation has this listener, so only the slide-out ends in closing the
            // dialog.
            hideAnimation.setAnimationListener(animationListener);
        }

        private FavHistorySwitch.SwitchListener mainMenuListener = new FavHistorySwitch.SwitchListener()
        {
            public void onFavoriteSelected()
            {
                // arrowScroll moves the pager one page toward the given side; with two pages this
                // selects page 0 or page 1.
                pager.arrowScroll(View.FOCUS_LEFT);
            }

            public void onHistorySelected()
            {
                pager.arrowScroll(View.FOCUS_RIGHT);
            }
        };

        private void slideOut()
        {
            startAnimation(hideAnimation);
        }

        private void slideIn()
        {
            startAnimation(showAnimation);
        }

        private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
        {
            public void onPageScrollStateChanged(int state)
            {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            public void onPageSelected(int index)
            {
                // Pager indices 0 and 1 reach the header as 1 and 2.
                header.set_selected_index(index + 1);
            }
        };

        private class SheetPagerAdapter extends PagerAdapter
        {
            private SheetPagerAdapter()
            {
            }

            public int getCount()
            {
                return 2;
            }

            public boolean isViewFromObject(View view, Object object)
            {
                return view == object;
            }

            public Object instantiateItem(ViewGroup container, int index)
            {
                FrameLayout page = null;
                // Index 0 gives the bookmark list and any other index gives history. The page
                // itself is returned as the key, which is why isViewFromObject compares by
                // identity.
                if (index == 0) page = firstPage;
                else {
                    page = secondPage;
                }
                container.addView(page);
                return page;
            }
        }
    }
}
