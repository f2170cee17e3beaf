/*
 * A bottom-anchored dialog fragment that shows a paged menu of action buttons and, for some users,
 * a list of promoted apps that open their store pages. onCreate keeps the host activity, which the
 * later view-building steps use. onCreateView builds the layout through setupViews.
 * onActivityCreated then attaches MenuPagerAdapter, whose pages come from createSubMenuView, and
 * applies refreshTheme. Button taps go through one shared click listener to the BottomMenuListener
 * set with setListener.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Iterator;

import app.config.AppConfig;
import app.prefs.AppSettings;
import freevideo.video.downloader.videodownloaderforinstagram.R;

public class BottomMenuFragment extends SafeDialogFragment {
    private LinearLayout rootView;
    private View headDivider;
    private LinearLayout appListLayout;
    private View guidePointOne;
    private View guidePointTwo;
    private ViewPager viewPager;
    private Activity activity;
    private BottomMenuListener listener;
    private FrameLayout homeButton;
    private FrameLayout musicButton;
    private FrameLayout settingButton;
    private FrameLayout downloadButton;
    private FrameLayout shareButton;
    private FrameLayout feedbackButton;
    private FrameLayout removeAdButton;
    /**
     * Number of pages the adapter reports, also used as the offscreen page limit; at 1 both page
     * indicators are made invisible and only position 0 is ever created.
     */
    private int pageCount = 1;

    /**
     * Shared by all menu buttons: the clicked view is compared with the button fields by
     * reference, so only views last assigned by createSubMenuView are recognised, and an unmatched
     * view does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps before setListener, or after it was given null, are dropped.
            if (listener == null) {
                return;
            }
            if (view == homeButton) {
                listener.onHomepageClick();
            } else if (view == musicButton) {
                listener.onMusicClick();
            } else if (view == settingButton) {
                listener.onSettingClick();
            } else if (view == downloadButton) {
                listener.onDownloadClick();
            } else if (view == shareButton) {
                listener.onShareClick();
            } else if (view == feedbackButton) {
                listener.onFeedbackClick();
            } else if (view == removeAdButton) {
                listener.onRemoveAdClick();
            }
        }
    };
    /**
     * Both dots are first reset to the background colour, then the dot for page 0 or 1 gets the
     * main colour; any other index leaves both reset.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int i) {
            guidePointOne.setBackgroundColor(activity.getResources().getColor(R.color.bg_main));
            guidePointTwo.setBackgroundColor(activity.getResources().getColor(R.color.bg_main));
            if (i == 0) {
                guidePointOne.setBackgroundColor(activity.getResources().getColor(R.color.color_main));
            } else if (i == 1) {
                guidePointTwo.setBackgroundColor(activity.getResources().getColor(R.color.color_main));
            }
        }
    };

    /**
     * One promoted app: the package id that builds its store link, the label shown in its row and
     * the icon address Glide loads.
     */
    public class AppEntry {
        String packageName;
        String title;
        String iconUrl;
        public AppEntry(String packageName, String title, String iconUrl) {
            this.packageName = packageName;
            this.title = title;
            this.iconUrl = iconUrl;
        }

        public String getIconUrl() {
            return this.iconUrl;
        }

        public String getPackageName() {
            return this.packageName;
        }

        public String getTitle() {
            return this.title;
        }
    }

    /**
     * The page count is read live from pageCount. Each page view is added to the container and
     * also returned as the page's key object, which is why isViewFromObject compares by identity.
     */
    private class MenuPagerAdapter extends PagerAdapter {
        @Override // androidx.viewpager.widget.PagerAdapter
        public int getCount() {
            return BottomMenuFragment.this.pageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int i) {
            View view = null;
            if (i == 0) {
                view = BottomMenuFragment.this.createSubMenuView();
            } else if (i == 1) {
                view = BottomMenuFragment.this.createSubMenuView();
            }
            viewGroup.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
    }

    /**
     * Inflates one menu page and stores its seven buttons in the fields the click listener
     * compares against. For subscribers it changes the remove-ad button's visibility, then it
     * wires every button to the shared listener.
     */
    private View createSubMenuView() {
        View view = (LinearLayout) LayoutInflater.from(this.activity).inflate(R.layout.main_submenu1, null);
        this.homeButton = (FrameLayout) view.findViewById(R.id.btn_homepage);
        this.musicButton = (FrameLayout) view.findViewById(R.id.btn_music);
        this.settingButton = (FrameLayout) view.findViewById(R.id.btn_setting);
        this.downloadButton = (FrameLayout) view.findViewById(R.id.btn_download);
        this.shareButton = (FrameLayout) view.findViewById(R.id.btn_share);
        this.feedbackButton = (FrameLayout) view.findViewById(R.id.btn_feedback);
        this.removeAdButton = (FrameLayout) view.findViewById(R.id.btn_removead);
        if (AppSettings.getInstance().isSubscription()) {
            this.removeAdButton.setVisibility(8);
        }
        this.homeButton.setOnClickListener(this.clickListener);
        this.musicButton.setOnClickListener(this.clickListener);
        this.downloadButton.setOnClickListener(this.clickListener);
        this.shareButton.setOnClickListener(this.clickListener);
        this.settingButton.setOnClickListener(this.clickListener);
        this.feedbackButton.setOnClickListener(this.clickListener);
        this.removeAdButton.setOnClickListener(this.clickListener);
        return view;
    }

    /**
     * Builds one 48dp-high row with a 48dp icon at the start, loaded asynchronously by Glide, then
     * the label with id id1 and the title with id id2. The children are added in the order icon,
     * label, title, and refreshTheme relies on that order when it recolours children 1 and 2.
     */
    private RelativeLayout createAppItem(int id1, int id2, String str, String str2) {
        RelativeLayout relativeLayout = new RelativeLayout(this.activity);
        relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, ScreenUtils.dpToPxInt(48.0f)));
        ImageView imageView = new ImageView(this.activity);
        int dpToPxInt = ScreenUtils.dpToPxInt(48.0f);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpToPxInt, dpToPxInt);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        int dpToPxInt2 = ScreenUtils.dpToPxInt(4.0f);
        relativeLayout.setPadding(dpToPxInt2, dpToPxInt2, dpToPxInt2, dpToPxInt2);
        relativeLayout.addView(imageView, layoutParams);
        imageView.setTag(null);
        Glide.with(this.activity).load(str2).into(imageView);
        // Ad attribution label, the title is placed to its right
        ContextThemeWrapper themedContext = new ContextThemeWrapper(this.activity, R.style.AppTheme_AdAttribution);
        TextView textView = new TextView(themedContext);
        textView.setId(id1);
        relativeLayout.addView(textView);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(-1, -1);
        layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams2.addRule(RelativeLayout.RIGHT_OF, id1);
        TextView textView2 = new TextView(this.activity);
        textView2.setText(str);
        textView2.setTextColor(Color.BLACK);
        textView2.setId(id2);
        textView2.setGravity(Gravity.CENTER);
        textView2.setPadding(0, ScreenUtils.dpToPxInt(0.0f), 0, ScreenUtils.dpToPxInt(0.0f));
        relativeLayout.addView(textView2, layoutParams2);
        return relativeLayout;
    }

    /**
     * Inflates the menu layout with the given container as root and either fills the promoted list
     * or leaves it out. It then looks up the pager, indicators and divider for onActivityCreated
     * and refreshTheme.
     */
    private void setupViews(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        this.rootView = (LinearLayout) layoutInflater.inflate(R.layout.main_menu_viewpage, viewGroup);
        this.appListLayout = (LinearLayout) this.rootView.findViewById(R.id.ad_view);
        long runCount = AppSettings.getInstance().getRunCount();
        // Promoted apps are listed only with ads enabled, no subscription and after enough launches
        if (AppConfig.adsEnabled && !AppSettings.getInstance().isSubscription() && runCount > 11) {
            // Each row takes two consecutive ids for its label and title, and the row itself takes
            // an id counting up from 1001. With the two entries below, the first row uses 101, 102
            // and 1001, and the second uses 103, 104 and 1002.
            int i = 100;
            int i2 = 1000;
            ArrayList arrayList = new ArrayList();
            arrayList.add(new AppEntry("com.example.videoapp", "Super Video Downloader", "https://play-lh.googleusercontent.com/vP9OHIR3oZLrNG0yBlqKPGd_4diDFSfCkQllIbkS-CsuoLqpFXby9vaOfUsLKllvvTU=s100-rw"));
            arrayList.add(new AppEntry("com.example.videoapp.pro", "All Video Downloader", "https://play-lh.googleusercontent.com/Te5SYRhHKPyTL8bQ75qF2lytQUOwGxyms23e6GMSjdCTY-ZB8xuuggtjceu_KBQ979E=s100-rw"));
            Iterator it2 = arrayList.iterator();
            while (it2.hasNext()) {
                AppEntry appEntry = (AppEntry) it2.next();
                String packageName = appEntry.getPackageName();
                String title = appEntry.getTitle();
                String iconUrl = appEntry.getIconUrl();
                int i3 = i + 1;
                int i4 = i3 + 1;
                RelativeLayout layout = createAppItem(i3, i4, title, iconUrl);
                i2++;
                layout.setId(i2);
                // Copied into a final local so the row's anonymous listener can capture it; a tap
                // opens the store details page for this package.
                final String str = packageName;
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + str)));
                    }
                });
                this.appListLayout.addView(layout);
                i = i4;
            }
            // The closing separator is not a RelativeLayout, so refreshTheme gives it a background
            // colour instead of recolouring text.
            this.appListLayout.addView(ViewFactory.createPaddedTextView(this.activity, ScreenUtils.newLinearLayoutParamsWithMargins(-1, 1, ScreenUtils.dpToPxInt(30.0f), 0, ScreenUtils.dpToPxInt(30.0f), 0), -5066062));
            this.appListLayout.setVisibility(0);
        } else {
            this.appListLayout.setVisibility(8);
        }
        this.viewPager = (ViewPager) this.rootView.findViewById(R.id.viewpager);
        this.guidePointOne = this.rootView.findViewById(R.id.guide_point_one);
        this.guidePointTwo = this.rootView.findViewById(R.id.guide_point_two);
        // INVISIBLE hides the dots but keeps their space in the layout.
        if (pageCount <= 1) {
            this.guidePointOne.setVisibility(View.INVISIBLE);
            this.guidePointTwo.setVisibility(View.INVISIBLE);
        }
        this.headDivider = this.rootView.findViewById(R.id.head_div);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here, so later inflation, resource and navigation calls use the activity the
        // fragment was attached to at creation.
        this.activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        setupViews(layoutInflater, viewGroup);
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Needs the views from setupViews, so it only works after onCreateView. Rows are recognised as
     * RelativeLayout, and their children 1 and 2 (label and title, after the icon at 0) get new
     * text colours. Any other child, such as the separator, gets a background colour. An empty
     * promoted list makes the loop do nothing.
     */
    public void refreshTheme() {
        this.rootView.setBackgroundResource(R.color.bg_main);
        this.headDivider.setBackgroundColor(activity.getResources().getColor(R.color.bg_main));
        int childCount = this.appListLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = this.appListLayout.getChildAt(i);
            if (childAt instanceof RelativeLayout) {
                RelativeLayout relativeLayout = (RelativeLayout) childAt;
                ((TextView) relativeLayout.getChildAt(1)).setTextColor(activity.getResources().getColor(R.color.colorPrimary3));
                ((TextView) relativeLayout.getChildAt(2)).setTextColor(activity.getResources().getColor(R.color.colorPrimary3));
            } else {
                childAt.setBackgroundColor(activity.getResources().getColor(R.color.background_dark));
            }
        }
    }

    public void setListener(BottomMenuListener bottomMenuListener) {
        this.listener = bottomMenuListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Makes the default dialog a full-width sheet pinned to the bottom edge, with a slide-in
        // animation style and no window background or decor padding. The feature request comes
        // first because a window refuses feature requests once content has been added.
        Dialog onCreateDialog = super.onCreateDialog(savedInstanceState);
        onCreateDialog.getWindow().requestFeature(1);
        onCreateDialog.getWindow().setWindowAnimations(R.style.pop_from_bottom);
        onCreateDialog.getWindow().getDecorView().setBackground(null);
        onCreateDialog.getWindow().setBackgroundDrawable(null);
        onCreateDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        onCreateDialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        onCreateDialog.getWindow().setGravity(Gravity.BOTTOM);
        return onCreateDialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so viewPager already exists. The offscreen limit equals
        // pageCount, so every page stays built. Selecting page 0 is deferred to the next animation
        // frame and skipped if the fragment has been detached by then.
        super.onActivityCreated(savedInstanceState);
        this.viewPager.setOffscreenPageLimit(this.pageCount);
        this.viewPager.addOnPageChangeListener(this.pageChangeListener);
        this.viewPager.setAdapter(new MenuPagerAdapter());
        this.viewPager.postOnAnimation(new Runnable() {
            @Override
            public void run() {
                if (!isDetached()) {
                    viewPager.setCurrentItem(0);
                }
            }
        });
        refreshTheme();
    }

    /**
     * One callback per menu button, called from clickListener on the UI thread.
     */
    public interface BottomMenuListener {
        void onSettingClick();

        void onDownloadClick();

        void onFeedbackClick();

        void onShareClick();

        void onMusicClick();

        void onHomepageClick();

        void onRemoveAdClick();
    }
}
