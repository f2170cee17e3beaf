/*
 * Builds the home page: an ad area, an address bar and a five-column grid of shortcut tiles, with
 * a banner ad appended at the bottom. Tiles come from a JSON asset merged with items from
 * FreeVideoDao. The list is filled once during construction and rebuilt whenever an EventBus event
 * arrives under "group_main_menu". Each tile stores its list index as a tag, so a tap can look up
 * the item and post its URL under "group_open_url". The adapter, tiles and click listener all read
 * the one shared bookmarks list, and every change to it ends with notifyDataSetChanged.
 */
package app.apk.list;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import app.browser.SlideFlipper;
import app.config.AppConfig;
import app.prefs.FreeVideoDao;
import app.prefs.MediaItem;
import app.ui.Callback;
import app.ui.EventBus;
import app.ui.ScreenUtils;
import app.ui.VideoThumbLoader;
import app.ui.ViewFactory;
import app.ui2.AddressBar;
import app.ui2.CrashSafeGridView;
import app.ui2.SwipeDeleteView;

import freevideo.video.downloader.videodownloaderforinstagram.R;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcyMain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePageView extends LinearLayout implements SlideFlipper.FlipperPage {

    /**
     * Read only once, when initViews sets the grid's column count, so changing it afterwards has
     * no effect.
     */
    private int columnCount = 5;
    /**
     * Static, so each new instance's loadAd replaces the banner reference seen by all instances.
     */
    public static AdView adView = null;

    private SlideFlipper presenter;
    private AcyMain activity = null;

    /**
     * MediaItem fields carry bookmark data here: title is the label, duration is the icon asset
     * path, and date is the URL to open.
     */
    private ArrayList<MediaItem> bookmarks = new ArrayList();
    private BookmarkAdapter adapter;
    private CrashSafeGridView gridView;
    private FrameLayout listContainer;
    private AddressBar searchBox;
    private LinearLayout contentLayout;
    private FreeVideoDao bookmarkStore;
    private Callback callback;

    public HomePageView(AcyMain activity, SlideFlipper flipper, final Callback callback) {
        super(activity);
        new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        };
        float density = ScreenUtils.density;
        new VideoThumbLoader.VideoThumbListener() {
            @Override
            public void onFail(String url, Object tag) {
            }

            @Override
            public void onLoaded(String url, String path, Bitmap bitmap, Object tag) {
            }
        };
        this.activity = activity;
        this.presenter = flipper;
        this.callback = callback;
        initViews();
        // reloadListener is a field initializer, so it is already set here, because field
        // initializers run before the constructor body. The event code 60001 is passed with the
        // registration.
        EventBus.getInstance().register("group_main_menu", this.reloadListener, 60001);

    }


    private void initViews() {
        setOrientation(LinearLayout.VERTICAL);

        listContainer = new FrameLayout(activity);
        listContainer.setBackgroundColor(activity.getResources().getColor(R.color.bg_main_title));
        // Height 0 with weight 1 lets the container absorb all the height left after the banner
        // that loadAd appends below it.
        listContainer.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParams(-1, 0, 1));
        addView(listContainer);


        contentLayout = new LinearLayout(activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(ScreenUtils.newFrameLayoutParamsWithMargins(-1, -1, 0, 0, (int) ScreenUtils.dpToPx(10), 0, 0));
        listContainer.addView(contentLayout);

        FrameLayout topAdsLayout = new FrameLayout(activity);
        topAdsLayout.setBackgroundColor(activity.getResources().getColor(R.color.bg_main_title));
        // Weight 2 matches the grid's weight, so the ad area and the grid split equally the space
        // left after the fixed 48dp search box.
        topAdsLayout.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParamsWithMargins(-1, -1, 2.0f, 0, (int) ScreenUtils.dpToPx(10), 0, 0));
        contentLayout.addView(topAdsLayout);


        AppConfig.showAd(activity, topAdsLayout, 0, 0, null);

        searchBox = new AddressBar(activity, this.callback);

        searchBox.setBackgroundResource(R.drawable.home_search_box_bg);
        searchBox.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParamsWithMargins(
                -1, (int) ScreenUtils.dpToPx(48), 0.0f,
                ScreenUtils.dpToPxInt(30),
                ScreenUtils.dpToPxInt(4),
                ScreenUtils.dpToPxInt(30),
                ScreenUtils.dpToPxInt(4)));

        this.contentLayout.addView(searchBox);

        gridView = new CrashSafeGridView(activity);
        gridView.setMotionEventSplittingEnabled(false);

        gridView.setLayoutParams(
                ScreenUtils.newWeightedLinearLayoutParamsWithMargins(-1, -1, 2.0f,
                        ScreenUtils.dpToPxInt(20),
                        ScreenUtils.dpToPxInt(10),
                        ScreenUtils.dpToPxInt(20),
                        ScreenUtils.dpToPxInt(8)));

        gridView.setCacheColorHint(0);
        gridView.setSelector(new ColorDrawable(0));
        int spacing = ScreenUtils.dpToPxInt(4);
        gridView.setHorizontalSpacing(spacing);
        gridView.setVerticalSpacing(spacing);
        gridView.setPadding(spacing, spacing, spacing, spacing);
        adapter = new BookmarkAdapter();

        gridView.setAdapter(adapter);
        gridView.setBackgroundColor(activity.getResources().getColor(R.color.bg_main_title));
        gridView.setNumColumns(columnCount);

        this.contentLayout.addView(gridView);
        // This must run after setAdapter, because loadBookmarks ends with
        // adapter.notifyDataSetChanged and needs the adapter created above.
        loadBookmarks();
        // Passing this appends the banner as the page's last child, below listContainer.
        loadAd(this);

    }

    /**
     * Joins the asset's lines with no separator and then trims, so lines "{" and "\"a\":1}" become
     * "{\"a\":1}". On an IOException the partial text is discarded and an empty string is
     * returned, which the callers' JSON parse then rejects.
     */
    private static String readAsset(Context context, String fileName) {

        StringBuilder builder = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        BufferedReader reader = null;
        try {

            reader = new BufferedReader(
                    new InputStreamReader(
                            assetManager.open(fileName)));
            String line = null;

            while ((line = reader.readLine()) != null) {

                builder.append(line);
            }
        } catch (IOException e) {

            e.printStackTrace();
            builder.delete(0, builder.length());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }

        return builder.toString().trim();
    }

    private void loadBookmarks() {

        bookmarkStore = new FreeVideoDao();
        // Carriage returns and tabs are removed before parsing. The expected input is an object
        // whose "bookmarks" array holds objects with "name", "image" and "url".
        String bookmarkString = readAsset(activity, AppConfig.bookmarksAsset).replaceAll("\r", "").replaceAll("\t", "");

        try {

            JSONObject obj = new JSONObject(bookmarkString);
            JSONArray jsonArray = obj.getJSONArray("bookmarks");
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // The inner try drops only an entry that is missing a key: an entry without
                // "image" is skipped while the rest still load. The outer catch drops all asset
                // entries when the document itself fails to parse.
                try {

                    String title = jsonObject.getString("name");
                    String icon = jsonObject.getString("image");
                    String url = jsonObject.getString("url");
                    MediaItem bookmark = new MediaItem();
                    bookmark.title = title;
                    bookmark.duration = icon;
                    bookmark.date = url;
                    bookmarks.add(bookmark);
                } catch (Exception e1) {
                    // nothing
                }
            }
        } catch (JSONException e) {


            e.printStackTrace();

        }

        // Stored items are appended after the asset entries. This also runs when parsing failed,
        // and the grid then shows only the stored items.
        ArrayList<MediaItem> storeBook = bookmarkStore.getAllVideos(this.getContext());
        bookmarks.addAll(storeBook);
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onBackKey() {
        presenter.popView(this);
    }

    @Override
    public void onRevealed() {

    }

    @Override
    public void onCovered() {

    }

    @Override
    public void onShown() {

    }

    /**
     * Follows the same steps as loadBookmarks but clears the list first; without the clear, each
     * reload would add a second copy of every tile.
     */
    public void reloadBookmarks() {
        bookmarks.clear();
        bookmarkStore = new FreeVideoDao();
        String bookmarkString = readAsset(activity, AppConfig.bookmarksAsset).replaceAll("\r", "").replaceAll("\t", "");
        try {
            JSONObject obj = new JSONObject(bookmarkString);
            JSONArray jsonArray = obj.getJSONArray("bookmarks");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                try {
                    String title = jsonObject.getString("name");
                    String icon = jsonObject.getString("image");
                    String url = jsonObject.getString("url");
                    MediaItem bookmark = new MediaItem();
                    bookmark.title = title;
                    bookmark.duration = icon;
                    bookmark.date = url;
                    bookmarks.add(bookmark);
                } catch (Exception e1) {
                    // nothing
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayList<MediaItem> storeBook = bookmarkStore.getAllVideos(this.getContext());
        bookmarks.addAll(storeBook);
        adapter.notifyDataSetChanged();

    }


    private EventBus.EventHandler reloadListener = new EventBus.EventHandler() {
        @Override
        public void onEvent(final int what, Object... args) {
            // The event code and arguments are ignored, so any event in the group triggers a full
            // rebuild.
            reloadBookmarks();
        }
    };

    /**
     * The adapter creates these tiles and reuses them for other positions through convertView, so
     * bind must overwrite every per-item value.
     */
    private class BookmarkItemView extends LinearLayout {

        private ImageView icon;
        private TextView title;

        private MediaItem item;

        public BookmarkItemView(Context context) {
            super(context);
            setClickable(true);
            setLongClickable(true);
            // AbsListView layout params with -1, -1 (match parent), the type the grid uses for its
            // children.
            setLayoutParams(new AbsListView.LayoutParams(-1, -1));
            // All tiles share itemClickListener, which finds the tapped item through the tag that
            // bind sets.
            this.setOnClickListener(itemClickListener);
            setOrientation(LinearLayout.VERTICAL);
            icon = ViewFactory.createImageView(activity,
                    ScreenUtils.newLinearLayoutParams(-1, ScreenUtils.dpToPxInt(36)),
                    null, null);

            addView(icon);

            title = ViewFactory.createTextView(activity,
                    ScreenUtils.newWeightedLinearLayoutParams(-1, -2, 51), "", -1, 12, null);

            title.setMaxLines(1);
            title.setGravity(Gravity.CENTER);
            title.setPadding(ScreenUtils.dpToPxInt(3), ScreenUtils.dpToPxInt(3), ScreenUtils.dpToPxInt(3), ScreenUtils.dpToPxInt(3));
            addView(title);
        }

        public void bind(MediaItem item, int index) {

            this.item = item;
            this.title.setText(this.item.title);
            this.title.setTextColor(activity.getResources().getColor(R.color.font_txt_color));
            // The tag holds the adapter position; itemClickListener casts it back to Integer to
            // index the bookmarks list.
            this.setTag(Integer.valueOf(index));

            InputStream systemIconStream = null;
            try {

                // Only paths ending in ".png" are opened as given. Any other value is replaced by
                // AppConfig.defaultIconAsset on the item itself, so later binds of the same item
                // go straight to the default icon.
                if (item.duration.endsWith(".png")) {
                    systemIconStream = activity.getAssets().open(this.item.duration);
                } else {
                    this.item.duration = AppConfig.defaultIconAsset;
                    systemIconStream = activity.getAssets().open(this.item.duration);
                }

                // If opening or decoding fails, including for a null duration, the catch leaves
                // the image view as it was, which for a reused tile is the previous item's icon.
                Drawable d = Drawable.createFromStream(systemIconStream, null);
                this.icon.setImageDrawable(d);
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } catch (Exception e) {
                // do nothing
            } finally {
                if (systemIconStream != null) {
                    try {
                        systemIconStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    private class BookmarkAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reports zero for a null list, so the grid shows no tiles instead of failing.
            if (bookmarks == null) return 0;
            return bookmarks.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return placeholders; tiles reach their items through the tag
            // instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = new BookmarkItemView(activity);
            }
            BookmarkItemView itemView = (BookmarkItemView) convertView;
            // An out-of-range position falls back to binding the first item, while the requested
            // position is still stored as the tag. With an empty list the method returns null
            // instead of a view.
            try {
                itemView.bind(bookmarks.get(position), position);
            } catch (IndexOutOfBoundsException exc) {
                if (bookmarks.size() > 0) {
                    itemView.bind(bookmarks.get(0), position);
                } else {
                    return null;
                }
            }
            return convertView;
        }

    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // The tag comes from bind, and item.date holds the URL that is posted with code 20002.
            final Integer index = (Integer) view.getTag();
            MediaItem item = (MediaItem) bookmarks.get(index);
            EventBus.getInstance().post("group_open_url", 20002, item.date);
        }
    };

    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View view) {
            return true;
        }
    };


    private SwipeDeleteView.ItemActionListener onClickDelListener = new SwipeDeleteView.ItemActionListener() {
        @Override
        public void onOkClicked() {

        }

        @Override
        public void onCollapsedChanged(boolean open) {

        }

        @Override
        public void onCancelClicked() {

        }
    };

    private void loadAd(ViewGroup parent) {
        // The callback passed to createAdView hides the banner when it runs. It checks visibility
        // first, so repeated calls change nothing.
        adView = AppConfig.createAdView(activity, ScreenUtils.newLinearLayoutParams(-1, -2), new Callback() {
            public void call() {
                if (adView != null && adView.getVisibility() != View.GONE)
                    adView.setVisibility(View.GONE);
            }
        });

        // When createAdView returns null, the page is left without a banner.
        if (adView != null) parent.addView(adView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }


}
