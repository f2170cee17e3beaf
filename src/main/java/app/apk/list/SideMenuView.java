/*
 * Builds the dark side navigation drawer: a scroll view holding fixed menu rows, a slot for an
 * optional more-apps row, a red dot badge on the settings row, and a list of bookmark rows. The
 * fixed rows share one click listener, which finds the tapped row by reference and forwards to a
 * SideMenuListener. Bookmark rows share another listener, which forwards the URL stored in the
 * tag. Bookmarks come first from a JSON asset and then from the FreeVideoDao store, and
 * refreshBookmarks rebuilds them. A network listener is registered while the view is attached to a
 * window and drives the badge.
 */
package app.apk.list;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ads.NetworkListener;
import app.prefs.AppSettings;
import app.prefs.FreeVideoDao;
import app.prefs.MediaItem;
import app.ui.EventBus;
import app.ui.ViewFactory;
import app.config.AppConfig;
import android.view.ContextThemeWrapper;

import static app.ui.ScreenUtils.createPressedStateDrawable;
import static app.ui.ScreenUtils.dpToPx;
import static app.ui.ScreenUtils.dpToPxInt;
import static app.ui.ScreenUtils.matchParentLayoutParams;
import static app.ui.ScreenUtils.newFrameLayoutParamsWithMargins;
import static app.ui.ScreenUtils.newLinearLayoutParams;
import static app.ui.ScreenUtils.newLinearLayoutParamsWithMargins;
import static app.ui.ScreenUtils.newRelativeLayoutParamsWithMargins;

public class SideMenuView extends LinearLayout {

    private Context context;
    private SideMenuListener listener;

    private FreeVideoDao bookmarkStore;

    /**
     * Row references are kept so that menuClickListener can match the clicked view by identity.
     */
    private LinearLayout homeItem;
    private LinearLayout musicItem;
    private LinearLayout wifiItem;
    private LinearLayout storeItem;
    private LinearLayout shareItem;
    private LinearLayout feedbackItem;
    private LinearLayout settingsItem;
    private LinearLayout adItem;
    /**
     * Holds the more-apps row, which is cleared and re-added on each refreshMoreApps call that
     * passes its checks.
     */
    private LinearLayout moreAppsContainer;
    /**
     * Its tag carries the entry list that is handed to onMoreAppsClick.
     */
    private RelativeLayout moreAppsView;
    private RelativeLayout promoRowOne;
    private RelativeLayout promoRowTwo;
    private LinearLayout bookmarksContainer;

    /**
     * Badge on the settings row; it starts INVISIBLE and changes only through the network
     * callback.
     */
    private View redPointView;

    /**
     * Toggles the badge only when the read-point setting equals 1; otherwise the badge keeps its
     * current visibility.
     */
    private NetworkListener networkListener = new NetworkListener() {
        @Override
        public void onNetworkChanged(boolean ready) {
            if (AppSettings.getInstance().getReadpoint() == 1) {
                redPointView.setVisibility(ready ? View.VISIBLE : View.GONE);
            }
        }
    };

    public SideMenuView(Context context, SideMenuListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        // Focusable and clickable, so the drawer itself takes touches on its empty areas instead
        // of passing them through.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setBackgroundColor(0xff202020);
        this.setPadding(0, dpToPxInt(6), 0, 0);
        this.setClickable(true);
        bookmarkStore = new FreeVideoDao();
        ScrollView scroll = new ScrollView(context);
        scroll.setLayoutParams(matchParentLayoutParams());
        addView(scroll);
        // body is the scroll view's single child; every row below is appended to it in display
        // order.
        LinearLayout body = ViewFactory.createLinearLayout(context, matchParentLayoutParams(), LinearLayout.VERTICAL, null);
        scroll.addView(body);

        homeItem = createMenuItem(R.mipmap.icon_home_normal, R.mipmap.icon_home_click, R.string.main_page);
        body.addView(homeItem);
        musicItem = createMenuItem(R.mipmap.icon_music_normal, R.mipmap.icon_music_click, R.string.music_player_list);
        body.addView(musicItem);
        wifiItem = createMenuItem(R.mipmap.icon_wifi_normal, R.mipmap.icon_wifi_click, R.string.wifi_share);
        body.addView(wifiItem);
        storeItem = createMenuItem(R.mipmap.icon_mydownload_normal, R.mipmap.icon_mydownload_click, R.string.store_title);
        body.addView(storeItem);
        shareItem = createMenuItem(R.mipmap.icon_share_normal, R.mipmap.icon_share_click, R.string.share);
        body.addView(shareItem);
        feedbackItem = createMenuItem(R.mipmap.icon_feedback_normal, R.mipmap.icon_feedback_click, R.string.feedback);
        body.addView(feedbackItem);
        settingsItem = createMenuItem(R.mipmap.icon_setting_normal, R.mipmap.icon_setting_click, com.tapjoy.android.R.string.settings);
        body.addView(settingsItem);
        adItem = createMenuItem(R.mipmap.icon_ad_normal, R.mipmap.icon_ad_click, R.string.remove_ad);
        body.addView(adItem);
        moreAppsContainer = new LinearLayout(context);
        moreAppsContainer.setOrientation(LinearLayout.VERTICAL);
        moreAppsContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        body.addView(moreAppsContainer);
        redPointView = new View(context);
        redPointView.setId(R.id.view_red_point);
        int pointSize = (int) dpToPx(8);
        // The 12dp and -12dp margin values offset the 8dp dot from the settings row's top-left
        // corner, pulling it upward.
        redPointView.setLayoutParams(newFrameLayoutParamsWithMargins(pointSize, pointSize, Gravity.LEFT, (int) dpToPx(12), -(int) dpToPx(12), 0, 0));
        redPointView.setBackgroundResource(R.drawable.red_point);
        redPointView.setVisibility(View.INVISIBLE);
        settingsItem.addView(redPointView);
        // A 6dp gray strip separates the menu rows from the bookmark list.
        body.addView(ViewFactory.createPaddedTextView(context, new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dpToPxInt(6)), 0xff2c2c2c));
        bookmarksContainer = ViewFactory.createLinearLayout(context, matchParentLayoutParams(), LinearLayout.VERTICAL, null);
        body.addView(bookmarksContainer);
        // Bookmarks load synchronously while the view is constructed, including the store query.
        addBookmarks(bookmarksContainer);
    }

    /**
     * Appends one row and a 1dp divider for each bookmark: first every entry of the asset's
     * bookmarks array, then every item from the store, so asset entries always come first.
     */
    private void addBookmarks(ViewGroup view) {
        // readAsset joins lines with no separator, and the remaining carriage returns and tabs are
        // stripped everywhere, even inside string values. A missing asset gives an empty string.
        // The JSONObject constructor then throws, and only stored bookmarks are shown.
        String bookmarkJson = readAsset(context, AppConfig.bookmarksAsset).replaceAll("\r", "").replaceAll("\t", "");
        try {
            JSONObject mainData = new JSONObject(bookmarkJson);
            JSONArray list = mainData.getJSONArray("bookmarks");
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);
                try {
                    LinearLayout rowView = createBookmarkRow(obj.getString("name"), obj.getString("image"), obj.getString("url"));
                    view.addView(rowView);
                    view.addView(ViewFactory.createPaddedTextView(context, new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dpToPxInt(1)), 0xff2c2c2c));
                } catch (Exception expr) {
                    // entries with missing fields are skipped
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A null or empty list adds nothing.
        ArrayList<MediaItem> bookMarks = bookmarkStore.getAllVideos(getContext());
        if (bookMarks != null && !bookMarks.isEmpty()) {
            for (MediaItem item : bookMarks) {
                // Stored items use the default icon asset. Their date field is passed as the url,
                // so that value is what a tap on the row reports.
                LinearLayout rowView = createBookmarkRow(item.title, AppConfig.defaultIconAsset, item.date);
                view.addView(rowView);
                view.addView(ViewFactory.createPaddedTextView(context, new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dpToPxInt(1)), 0xff2c2c2c));
            }
        }
    }

    /**
     * Reads a whole asset as one string, joining lines with no separator and trimming the ends;
     * lines "{" and " \"a\":1}" give "{ \"a\":1}". On an IOException it returns an empty string.
     */
    public static String readAsset(Context context, String fileName) {
        StringBuilder buf = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(assetManager.open(fileName)));
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Clearing the buffer discards any lines read before the failure, so a failed read
            // never returns partial content.
            buf.delete(0, buf.length());
            return buf.toString().trim();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buf.toString().trim();
    }

    /**
     * Builds a 40dp row like createMenuItem, but inside a RelativeLayout so the label can be
     * placed relative to the icon. Passing -1 for the icon or text resource leaves that child out.
     */
    private RelativeLayout createMoreAppsRow(int resIdNormal, int resIdPressed, int textId) {
        RelativeLayout itemView = ViewFactory.createRelativeLayout(context, newLinearLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPxInt(40)), 0, menuClickListener);
        // An empty TextView in the ad attribution style is added first, before the icon and label.
        itemView.addView(new TextView(new ContextThemeWrapper(context, R.style.AppTheme_AdAttribution)));
        if (resIdNormal != -1) {
            RelativeLayout.LayoutParams lp = newRelativeLayoutParamsWithMargins(dpToPxInt(28), dpToPxInt(28), dpToPxInt(18), 0, 0, 0);
            // -1 is RelativeLayout's TRUE value, which turns on vertical centering.
            lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            ImageView navMarkView = ViewFactory.createImageView(context, lp, null, null);
            // The fixed id 100 is the anchor that the label's RIGHT_OF rule below refers to.
            navMarkView.setId(100);
            Drawable drawable = createPressedStateDrawable(context, resIdNormal, resIdPressed);
            navMarkView.setImageDrawable(drawable);
            navMarkView.setTouchDelegate(itemView.getTouchDelegate());
            navMarkView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            itemView.addView(navMarkView);
        }

        if (textId != -1) {
            RelativeLayout.LayoutParams textlp = newRelativeLayoutParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, dpToPxInt(22), 0, 0, 0);
            textlp.addRule(RelativeLayout.RIGHT_OF, 100);
            textlp.addRule(RelativeLayout.CENTER_VERTICAL);
            TextView textView = ViewFactory.createTextView(
                    context,
                    textlp,
                    context.getResources().getString(textId),
                    0xffffffff, 15, null);
            itemView.addView(textView);
        }
        return itemView;
    }

    /**
     * Builds one bookmark row whose clicks go to bookmarkClickListener. The url is set as the tag
     * on the row and on each child, and the listener reads it from the clicked view's tag.
     */
    private LinearLayout createBookmarkRow(String title, String logo, String url) {
        LinearLayout linearLayout = ViewFactory.createLinearLayout(context, newLinearLayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT), 0, bookmarkClickListener);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        AssetManager am = context.getAssets();
        // A null logo means no icon. A logo path that fails to open is logged, and the row goes on
        // without an icon.
        if (logo != null) {
            try {
                InputStream is = am.open(logo);
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(is);
                } finally {
                    is.close();
                }

                ImageView imageView = ViewFactory.createImageView(context, newLinearLayoutParamsWithMargins(dpToPxInt(28), dpToPxInt(28), dpToPxInt(28), 0, 0, 0),
                        null, null);
                ((LinearLayout.LayoutParams) imageView.getLayoutParams()).setMargins(dpToPxInt(10), dpToPxInt(5), 0, dpToPxInt(5));
                imageView.setImageBitmap(bitmap);
                imageView.setTouchDelegate(linearLayout.getTouchDelegate());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                linearLayout.addView(imageView);
                imageView.setTag(url);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The title label is added only when url is non-null, so a null url gives a row with at
        // most an icon.
        if (url != null) {
            TextView view = ViewFactory.createTextView(
                    context,
                    newLinearLayoutParamsWithMargins(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, dpToPxInt(10), 0, 0, 0),
                    title,
                    context.getResources().getColor(R.color.font_txt_color),
                    15, null);
            LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            // Replaces the 10dp left margin given above with a 10dp right margin only.
            textParams.setMargins(0, 0, dpToPxInt(10), 0);
            view.setLayoutParams(textParams);
            // Keeps long titles on one line instead of wrapping.
            view.setSingleLine();
            view.setTouchDelegate(linearLayout.getTouchDelegate());
            linearLayout.addView(view);
            view.setTag(url);
        }
        linearLayout.setTag(url);
        return linearLayout;
    }

    /**
     * Builds a fixed 40dp row with a 28dp icon that swaps image when pressed and a white 15sp
     * label; passing -1 for either resource leaves that child out.
     */
    private LinearLayout createMenuItem(int resIdNormal, int resIdPressed, int textId) {
        LinearLayout linearLayout = ViewFactory.createLinearLayout(context, newLinearLayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, dpToPxInt(40)), 0, menuClickListener);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);

        if (resIdNormal != -1) {
            ImageView navMarkView = ViewFactory.createImageView(
                    context,
                    newLinearLayoutParamsWithMargins(dpToPxInt(28), dpToPxInt(28), dpToPxInt(18), 0, 0, 0),
                    null, null);
            Drawable drawable = createPressedStateDrawable(context, resIdNormal, resIdPressed);
            navMarkView.setImageDrawable(drawable);
            navMarkView.setTouchDelegate(linearLayout.getTouchDelegate());
            navMarkView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            linearLayout.addView(navMarkView);
        }

        if (textId != -1) {
            TextView view = ViewFactory.createTextView(
                    context,
                    newLinearLayoutParamsWithMargins(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, dpToPxInt(22), 0, 0, 0),
                    context.getResources().getString(textId),
                    0xffffffff, 15, null);
            linearLayout.addView(view);
        }
        return linearLayout;
    }

    /**
     * Dispatches by comparing the clicked view with the stored row fields. A view that matches
     * none does nothing, and every branch skips the call when listener is null.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (view == homeItem) {
                if (listener != null) {
                    listener.onHomeClick();
                }
            } else if (view == musicItem) {
                if (listener != null) {
                    listener.onMusicClick();
                }
            } else if (view == wifiItem) {
                if (listener != null) {
                    listener.onWifiShareClick();
                }
            } else if (view == storeItem) {
                if (listener != null) {
                    listener.onStoreClick();
                }
            } else if (view == settingsItem) {
                if (listener != null) {
                    listener.onSettingsClick();
                }
            } else if (view == shareItem) {
                if (listener != null) {
                    listener.onShareClick();
                }
            } else if (view == feedbackItem) {
                if (listener != null) {
                    listener.onFeedbackClick();
                }
            } else if (view == promoRowOne) {
                if (listener != null) {
                    listener.onPromoClick(1);
                }
            } else if (view == promoRowTwo) {
                if (listener != null) {
                    listener.onPromoClick(2);
                }
            } else if (view == moreAppsView) {
                // The unchecked cast relies on refreshMoreApps having set the entry list as this
                // row's tag.
                ArrayList<AppSettings.ConfigEntry> ConfigEntries = (ArrayList<AppSettings.ConfigEntry>) moreAppsView.getTag();
                if (listener != null) {
                    listener.onMoreAppsClick(ConfigEntries);
                }
            } else if (view == adItem) {
                if (listener != null) {
                    listener.onRemoveAdsClick();
                }
            }
        }
    };

    /**
     * Tags that are null or empty are ignored, so such rows do nothing when tapped.
     */
    private View.OnClickListener bookmarkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String url = (String) view.getTag();
            if (url != null && !url.isEmpty()) {
                if (listener != null) {
                    listener.onBookmarkClick(url);
                }
            }
        }
    };

    /**
     * Registering here and unregistering in onDetachedFromWindow keep the network callback limited
     * to the time the view is attached to a window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        networkListener.register(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        networkListener.unregister();
    }

    /**
     * Shows the more-apps row only when the launch count exceeds the configured frequency and the
     * run time exceeds the server run time by more than 300. For a frequency of 3 and a server
     * time of 1000, four launches with a run time of 1301 pass, while 1300 does not. When the
     * checks fail or there are no entries, any existing row stays.
     */
    public void refreshMoreApps() {
        int launchCount = AppSettings.getInstance().getRunCount();
        long runSeconds = AppSettings.getInstance().getRunTime();
        if (launchCount > AppSettings.getInstance().getFrequencyShow() &&
                runSeconds > AppSettings.getInstance().getServerRunTime() + 300L) {
            ArrayList<AppSettings.ConfigEntry> entries = AppSettings.getInstance().getEntries();
            if (entries != null && entries.size() > 0) {
                // Removing first means repeated calls leave a single more-apps row.
                moreAppsContainer.removeAllViews();
                moreAppsView = createMoreAppsRow(R.mipmap.icon_moreapps_normal, R.mipmap.icon_moreapps_click, R.string.str_more_apps);
                moreAppsView.setTag(entries);
                moreAppsContainer.addView(moreAppsView);
            }
        }
    }

    /**
     * Has the same effect as tapping the home row.
     */
    public void goHome() {
        if (listener != null) {
            listener.onHomeClick();
        }
    }

    /**
     * Clears the bookmark rows before rebuilding, so repeated calls never duplicate entries.
     */
    public void refreshBookmarks() {
        bookmarksContainer.removeAllViews();
        addBookmarks(bookmarksContainer);
    }

    /**
     * One callback for each menu action; onPromoClick receives 1 or 2 for the two promo rows.
     */
    public interface SideMenuListener {
        void onHomeClick();

        void onMusicClick();

        void onWifiShareClick();

        void onStoreClick();

        void onSettingsClick();

        void onShareClick();

        void onFeedbackClick();

        void onRemoveAdsClick();

        void onMoreAppsClick(ArrayList<AppSettings.ConfigEntry> configEntries);

        void onPromoClick(int row);

        void onBookmarkClick(String url);
    }

    /**
     * Ignores the event id and arguments, so any event it receives rebuilds the bookmark list.
     */
    private EventBus.EventHandler eventHandler = new EventBus.EventHandler() {
        @Override
        public void onEvent(int eventId, Object... args) {
            refreshBookmarks();
        }
    };
}
