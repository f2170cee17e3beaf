/*
 * Shows the saved bookmarks in a list with a floating add button and a multi-select delete bar,
 * loading them from FreeVideoDao each time the view is attached to a window and dropping them when
 * it is detached. Each row shows a default icon and asks ImageDownloader for a favicon; the
 * download callback decodes the icon into a size-limited BitmapTracker and frees off-screen icons
 * when the limit is exceeded. A long press enters selection mode, taps then toggle rows, and
 * SwipeDeleteView confirms or cancels the deletion. AddBookmarkDialog, held in a static field,
 * validates a title and URL, saves the item, puts it at the top of the list and posts EventBus
 * events.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.config.AppConfig;
import app.prefs.FreeVideoDao;
import app.prefs.MediaItem;
import app.ui.BitmapTracker;
import app.ui.EventBus;
import app.ui.ImageDownloader;
import app.ui.ScreenUtils;
import app.ui.ValueChecker;
import app.ui.ViewFactory;
import app.ui.UrlUtils;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import java.io.File;
import java.util.ArrayList;

public class BookmarkListView  extends FrameLayout {
    /**
     * Static, so openDialogWith and onAddClicked can reach it without an instance; each new
     * BookmarkListView replaces it, and until one is constructed both static entry points do
     * nothing.
     */
    private static AddBookmarkDialog bookmarkDialog;
    private Context context;
    private ScaleAnimation scaleAnimation;

    private ListView listView;
    private BookmarkAdapter adapter;
    /**
     * Goes through the static onAddClicked, which opens the shared dialog with empty title, URL
     * and callback.
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BookmarkListView.onAddClicked();
        }
    };
    /**
     * Callbacks from the selection bar; OK deletes every selected bookmark and Cancel clears the
     * selection, and both leave selection mode, hide the bar and bring the add button back with
     * the scale animation.
     */
    private SwipeDeleteView.ItemActionListener selectionListener = new SwipeDeleteView.ItemActionListener() {
        @Override
        public void onOkClicked() {
            // Collects the type of each selected item and removes it in place, freeing its icon;
            // i-- keeps the index on the element that shifted into the removed slot. Example: [A
            // selected, B selected, C] removes A at i=0, i becomes -1 then 0, so B is checked and
            // removed next, leaving [C].
            ArrayList<Integer> list = new ArrayList<>();
            for (int i = 0; i < bookmarks.size(); i++) {
                if(bookmarks.get(i).selected){
                    list.add(bookmarks.get(i).type);
                    recycleIcon(bookmarks.remove(i));
                    i--;
                }
            }
            // The collected types identify the rows to delete in the store; the in-memory list has
            // already been pruned above.
            bookmarkStore.deleteVideos(context, list);
            selectionMode = false;
            selectedCount = 0;
            selectionBar.snapExpanded(false);
            selectionBar.setVisibility(GONE);
            addButton.setVisibility(VISIBLE);
            addButton.startAnimation(scaleAnimation);
            adapter.notifyDataSetChanged();

            // Notifies other listeners that favorites changed and the main menu should refresh, by
            // group name and event code.
            EventBus.getInstance().post("group_favorite", 10002);
            EventBus.getInstance().post("group_main_menu", 60001);
        }

        @Override
        public void onCollapsedChanged(boolean b) {
            // When the bar reports true, it is set to not expanded.
            if(b)
                selectionBar.setExpanded(false);
        }

        @Override
        public void onCancelClicked() {
            // Mirrors the OK path but keeps every bookmark, only clearing the selected flag so
            // rebinding shows no ticked rows.
            selectionMode = false;
            selectedCount = 0;
            selectionBar.snapExpanded(false);
            selectionBar.setVisibility(GONE);
            addButton.setVisibility(VISIBLE);
            addButton.startAnimation(scaleAnimation);
            for (int i = 0; i < bookmarks.size(); i++) {
                bookmarks.get(i).selected = false;
            }
            adapter.notifyDataSetChanged();
        } // end for onCancelClicked();
    };
    private ImageView addButton;
    private SwipeDeleteView selectionBar;
    private BitmapTracker imageCache;

    {
        // Runs before the constructor body; the tracker is created with a limit of 6 * 1024 * 1024
        // and the tag "fav", and isMemoryExceeded is checked against it after each icon load.
        imageCache = new BitmapTracker(6 * 1024 * 1024, "fav");
    }
    private Drawable defaultIcon;
    private ArrayList<MediaItem> bookmarks;
    /**
     * Set in onDetachedFromWindow and cleared in onAttachedToWindow; posted icon callbacks check
     * it because bookmarks is null while detached.
     */
    private boolean detached = false;
    /**
     * Receives finished favicon downloads; the Object passed back is the MediaItem given as the
     * tag in BookmarkItemView.bind.
     */
    private ImageDownloader.DownloadListener2 iconListener = new ImageDownloader.DownloadListener2() {
        @Override
        public void onSuccess(String s, Object o) {
            final Object item = o;
            // The callback may come from a download thread, so list and bitmap work is posted to
            // the list view's thread.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (detached)
                        return;
                    // Matches by identity, so an item that was reloaded or removed since the
                    // request is not updated; an item that already has a thumbnail is not decoded
                    // again. The icon is decoded from the item's duration string at 50 dp square.
                    for (int i = 0; i < bookmarks.size(); i++) {
                        final MediaItem bm = bookmarks.get(i);
                        if (bm == item && bm.thumbnail == null) {
                            bm.thumbnail =  imageCache.decodeTracked(bm.duration, ScreenUtils.dpToPxInt(50), ScreenUtils.dpToPxInt(50));
                            break;
                        }
                    }

                    // Rebinds only the on-screen rows bound to this item, showing the new bitmap
                    // or the default icon if decoding gave null.
                    for (int i = 0; !detached && i < listView.getChildCount(); i++) {
                        View view = listView.getChildAt(i);
                        if(!(view instanceof BookmarkItemView))
                            continue;
                        BookmarkItemView v = (BookmarkItemView) view;
                        if(v.bookmark != null && v.bookmark == item){
                            if (v.bookmark.thumbnail != null) {
                                v.iconView.setImageBitmap(v.bookmark.thumbnail);
                            } else {
                                v.iconView.setImageDrawable(defaultIcon);
                            }
                        }
                    }

                    // The remaining steps run only when the cache is over its limit.
                    if(detached || !imageCache.isMemoryExceeded())
                        return;

                    // Free icons of rows outside the visible range until the cache is back under its limit
                    int top = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
                    int end = listView.getLastVisiblePosition();
                    // Walks from the end of the list and skips the visible range. Example: first
                    // visible 10 with no headers and last visible 17 keeps rows 10 to 17 and frees
                    // icons from the last row downward, stopping as soon as the cache is back
                    // under its limit.
                    for (int i = bookmarks.size() - 1; i >= 0; i--) {
                        if(i >= top && i <= end)
                            continue;
                        MediaItem bookmark = bookmarks.get(i);
                        recycleIcon(bookmark);
                        if(!imageCache.isMemoryExceeded())
                            break;
                    }
                }
            });
        }

        @Override
        public void onFail(String s, Object o) {

        }
    };
    /**
     * selectedCount is kept equal to the number of bookmarks whose selected flag is set; every
     * path that leaves selection mode clears both.
     */
    private boolean selectionMode = false;
    private int selectedCount = 0;
    private FreeVideoDao bookmarkStore;
    /**
     * In selection mode a tap toggles the row; otherwise it posts an open-URL event carrying the
     * item's date string, ignoring rows with no item or no date.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(selectionMode){
                if(!(view instanceof BookmarkItemView))
                    return;
                BookmarkItemView bookmarkItemView = (BookmarkItemView) view;
                bookmarkItemView.bookmark.selected = !bookmarkItemView.bookmark.selected;
                if(bookmarkItemView.bookmark.selected ){
                    bookmarkItemView.selectIcon.setBackgroundResource(R.mipmap.comm_select_2);
                    selectedCount++;
                }else{
                    bookmarkItemView.selectIcon.setBackgroundResource(R.mipmap.comm_select_1);
                    selectedCount--;
                    // Deselecting the last ticked row leaves selection mode, just as Cancel on the
                    // bar does.
                    if(selectedCount == 0){
                        selectionMode = false;
                        selectionBar.setVisibility(GONE);
                        addButton.setVisibility(VISIBLE);
                        addButton.startAnimation(scaleAnimation);
                        for (int i = 0; i < bookmarks.size(); i++) {
                            bookmarks.get(i).selected = false;
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                // Also runs after leaving selection mode above, so the bar shows 0.
                selectionBar.set_number(selectedCount);
                return;
            }
            if(!(view instanceof BookmarkItemView))
                return;
            BookmarkItemView v = (BookmarkItemView) view;
            if(v.bookmark == null || v.bookmark.date == null)
                return;
            EventBus.getInstance().post("group_open_url", 20001, v.bookmark.date);
        }
    };
    /**
     * Toggles selection mode. Entering it shows the bar and forwards the press to the click
     * listener so the pressed row becomes the first selected one; leaving it clears every
     * selection. Returning true stops a normal click from also firing.
     */
    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            selectionMode = !selectionMode;
            adapter.notifyDataSetChanged();
            if(selectionMode){
                selectionBar.setVisibility(VISIBLE);
                addButton.setVisibility(GONE);
                selectionBar.startAnimation(scaleAnimation);
                // selectionMode is already true here, so this takes the toggle branch and sets
                // selectedCount to 1 for a fresh selection.
                itemClickListener.onClick(view);
            }else{
                selectedCount = 0;
                selectionBar.setVisibility(GONE);
                addButton.setVisibility(VISIBLE);
                addButton.startAnimation(scaleAnimation);
                for (int i = 0; i < bookmarks.size(); i++) {
                    bookmarks.get(i).selected = false;
                }
            }
            return true;
        }
    };

    /**
     * Builds the layers in add order: empty-state image, list, add button, then the hidden
     * selection bar on top in the same bottom-right spot as the button.
     */
    public BookmarkListView(Context context){
        super(context);
        this.context = context;
        setFocusable(true);
        setFocusableInTouchMode(true);
        defaultIcon = this.context.getResources().getDrawable(R.mipmap.address_web);

        // Any touch that reaches the list collapses the selection bar if it is showing, before
        // normal interception.
        listView = new ListView(this.context){
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                if(selectionBar.getVisibility() == VISIBLE)
                    selectionBar.setExpanded(false);
                return super.onInterceptTouchEvent(ev);
            };
        };
        ImageView empty = new ImageView(context);
        empty.setLayoutParams(ScreenUtils.newFrameLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        empty.setBackgroundResource(R.mipmap.no_data);
        addView(empty);

        listView.setLayoutParams(ScreenUtils.matchParentLayoutParams());
        listView.setCacheColorHint(0x00000000);
        listView.setDivider(((LayerDrawable) getResources().getDrawable(R.drawable.main_list_divider_line)));
        listView.setDividerHeight(1);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setOverScrollMode(OVER_SCROLL_NEVER);
        // The list shows the no-data image while the adapter count is 0, which includes the
        // detached state.
        listView.setEmptyView(empty);

        adapter = new BookmarkAdapter();
        listView.setAdapter(adapter);
        addView(listView);

        addButton = new ImageView(this.context);
        addButton.setImageDrawable(this.context.getResources().getDrawable(R.mipmap.fh_icon_add));
        addButton.setLayoutParams(ScreenUtils.newFrameLayoutParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, ScreenUtils.dpToPxInt(22), ScreenUtils.dpToPxInt(22)));
        addButton.setClickable(true);
        addButton.setOnClickListener(addClickListener);
        addView(addButton);

        selectionBar = new SwipeDeleteView(this.context, selectionListener);
        selectionBar.setLayoutParams(ScreenUtils.newFrameLayoutParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, ScreenUtils.dpToPxInt(22), ScreenUtils.dpToPxInt(22)));
        selectionBar.setVisibility(GONE);
        addView(selectionBar);

        bookmarkStore = new FreeVideoDao();
        // Overwrites the static dialog, so the static openers always use the most recently built
        // view's dialog.
        bookmarkDialog = new AddBookmarkDialog(this.context);

        // Scales from 20% to full size around the view's centre over 400 ms; shared by the add
        // button and the selection bar.
        scaleAnimation = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(400);
    }

    private static void openEmptyDialog(){
        // Returns silently if no BookmarkListView has been constructed yet.
        if(bookmarkDialog == null)
            return;
        bookmarkDialog.showForEdit(null, null, null);
    }

    /**
     * Opens the shared dialog prefilled with title and URL; the handler receives the saved item, a
     * null item when the URL cannot be resolved, or onFailed on cancel. Does nothing before any
     * instance exists.
     */
    public static void openDialogWith(String title, String url, ValueChecker<MediaItem> handler){
        if(bookmarkDialog == null)
            return;
        bookmarkDialog.showForEdit(title,url,handler);
    }

    static void onAddClicked(){
        openEmptyDialog();
    }


    /**
     * Frees every loaded icon; a null or empty list is a no-op.
     */
    private void releaseIcons() {
        if(bookmarks == null || bookmarks.size() == 0)
            return;
        for (int i = 0; i < bookmarks.size(); i++) {
            recycleIcon(bookmarks.get(i));
        }
    }

    /**
     * Returns the bitmap to the tracker unless it is already recycled, and always clears the
     * reference so bind falls back to the default icon or a new download.
     */
    private void recycleIcon(MediaItem bookmark) {
        if(bookmark.thumbnail != null && !bookmark.thumbnail.isRecycled()){
            imageCache.recycleBitmap(bookmark.thumbnail);
        }
        bookmark.thumbnail = null;
    }

    @Override
    protected void onAttachedToWindow() {
        // Reloads the full bookmark list from the store on every attach, so changes made while
        // detached show up here.
        super.onAttachedToWindow();
        ScreenUtils.logInfo("Fav on attached");
        detached = false;
        bookmarks = bookmarkStore.getAllVideos(getContext());
        // Setting the adapter again makes the list rebuild its rows against the freshly loaded
        // list.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        if(selectionBar.getVisibility() == VISIBLE){
            selectionBar.set_number(0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Frees icons before dropping the list so no bitmaps stay held by the cleared items; the
        // adapter then reports 0 rows.
        super.onDetachedFromWindow();
        ScreenUtils.logInfo("Fav on detached");
        detached = true;
        releaseIcons();
        bookmarks.clear();
        bookmarks = null;
        adapter.notifyDataSetChanged();
        // Leaves selection mode silently, without the animation, so the view starts in normal mode
        // when attached again.
        if(selectionMode){
            selectionMode = false;
            selectedCount = 0;
            selectionBar.setVisibility(GONE);
            addButton.setVisibility(VISIBLE);
            selectionBar.set_number(0);
        }
    }

    /**
     * One list row: a selection tick shown only in selection mode, a 24 dp icon, and a title line
     * above a smaller date line, both cut with an ellipsis.
     */
    private class BookmarkItemView extends LinearLayout {
        private MediaItem bookmark;
        private ImageView iconView;
        private TextView titleView;
        private TextView urlView;
        private ImageView selectIcon ;

        /**
         * Every row shares the outer click and long-click listeners, which find the row's item
         * through the bookmark field.
         */
        public BookmarkItemView(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setPadding(ScreenUtils.dpToPxInt(30), ScreenUtils.dpToPxInt(6), ScreenUtils.dpToPxInt(30), ScreenUtils.dpToPxInt(6));
            setGravity(Gravity.CENTER_VERTICAL);
            setClickable(true);
            setLongClickable(true);
            setOnClickListener(itemClickListener);
            setOnLongClickListener(itemLongClickListener);

            selectIcon = new ImageView(context);
            selectIcon.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(ScreenUtils.dpToPxInt(30), ScreenUtils.dpToPxInt(30), 0, 0,ScreenUtils.dpToPxInt(15), 0));
            selectIcon.setVisibility(GONE);
            addView(selectIcon);

            iconView = new ImageView(context);
            iconView.setLayoutParams(ScreenUtils.newLinearLayoutParams(ScreenUtils.dpToPxInt(24),ScreenUtils.dpToPxInt(24)));
            addView(iconView);

            LinearLayout container = new LinearLayout(context);
            container.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, ScreenUtils.dpToPxInt(12), 0, 0, 0));
            container.setOrientation(VERTICAL);
            addView(container);

            titleView = ViewFactory.createTextView(context, ScreenUtils.newLinearLayoutParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0), null, 0xffaaaaaa, 16, null);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            container.addView(titleView);

            urlView = ViewFactory.createTextView(context, ScreenUtils.newLinearLayoutParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0), null, 0xff888888, 13, null);
            urlView.setSingleLine();
            urlView.setEllipsize(TextUtils.TruncateAt.END);
            container.addView(urlView);
        }

        /**
         * Called for both new and recycled rows, so every visible state is reset from the item and
         * from selectionMode.
         */
        public void bind(MediaItem bookmark){
            this.bookmark = bookmark;

            if(selectionMode){
                selectIcon.setVisibility(VISIBLE);
                if(this.bookmark.selected){
                    selectIcon.setBackgroundResource(R.mipmap.comm_select_2);
                }else{
                    selectIcon.setBackgroundResource(R.mipmap.comm_select_1);
                }
            }else{
                selectIcon.setVisibility(GONE);
            }

            titleView.setTextColor(context.getResources().getColor(R.color.font_txt_color));
            titleView.setText(this.bookmark.title);
            urlView.setText(this.bookmark.date);
            // Clears whatever icon the recycled row showed before setting the default.
            iconView.setImageBitmap(null);
            iconView.setImageDrawable(defaultIcon);

            if (bookmark != null) {
                // A recycled bitmap is not reused; the item then falls through to a new favicon
                // request if it has a duration string.
                if (bookmark.thumbnail != null && !bookmark.thumbnail.isRecycled()) {
                    iconView.setImageBitmap(bookmark.thumbnail);
                } else if (bookmark.duration != null) {
                    String host = bookmark.duration.substring(bookmark.duration.lastIndexOf('/') + 1);
                    AppConfig.imageDownloader.request("http://" + host + "/favicon.ico", AppConfig.iconDir.getAbsolutePath(), host, iconListener, bookmark);
                }
            }
        }
    }

    /**
     * Rows are read straight from the bookmarks list; getItem and getItemId are not used by this
     * view, and a null list counts as empty.
     */
    private class BookmarkAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if(bookmarks == null)
                return 0;
            return bookmarks.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Builds a row only when the list offers no view to recycle.
            if(view == null)
                view = new BookmarkItemView(context);
            ((BookmarkItemView)view).bind(bookmarks.get(i));
            return view;
        }
    }

    /**
     * Modal form for a title and URL; on save it stores the item through its own FreeVideoDao,
     * updates the outer list and adapter, and reports to the callback or posts events.
     */
    class AddBookmarkDialog extends Dialog{
        private TextView       titleView;
        private EditText       titleInput;
        private EditText       urlInput;
        private ViewFactory.PressableTextView cancelButton;
        private ViewFactory.PressableTextView okButton;
        private TranslateAnimation shakeAnimation;
        private LinearLayout container;
        private FreeVideoDao      bookmarkStore = new FreeVideoDao();
        private String initialTitle;
        private String initialUrl;

        /**
         * Cancel closes the dialog and, when a callback was given, reports failure with code 0 and
         * "cancel".
         */
        private View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if(callback!=null)
                    callback.onFailed(0,"cancel");
            }
        };
        /**
         * Validates in order: empty title, then empty URL, each shaking its field and keeping the
         * dialog open.
         */
        private View.OnClickListener saveListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = titleInput.getText().toString().trim();
                if(title == null || title.equals("")){
                    titleInput.startAnimation(shakeAnimation);
                    return;
                }

                String url =  urlInput.getText().toString().trim();
                if(url == null || url.equals("")){
                    urlInput.startAnimation(shakeAnimation);
                    return;
                }

                // When the text cannot be resolved to a URL, a caller with a callback gets
                // accept(null, "") and the dialog closes; without a callback the field shakes and
                // the dialog stays open.
                url = UrlUtils.resolveUrlOrSearch(url, false, null);
                if(url == null && callback!=null){
                    callback.accept(null,"");
                    dismiss();
                    return;
                }
                if(url == null){
                    urlInput.startAnimation(shakeAnimation);
                    return;
                }
                // The file name taken from the URL, or "default", is joined to iconDir and passed
                // as the fourth argument to saveVideo.
                String fileName = UrlUtils.getFileNameFromUrl(url);
                if(fileName == null)
                    fileName = "default";

                MediaItem videoItem = bookmarkStore.saveVideo(getContext(),title,url,new File(AppConfig.iconDir, fileName).getAbsolutePath());
                // Removes any existing entry with the same type, then inserts the saved item at
                // the top. Example: [A type 3, B type 5] and a saved item of type 5 give [new item
                // type 5, A type 3]. Skipped if saving returned null or the view is detached.
                if(videoItem != null && bookmarks!= null){
                    for (int i = 0; i < bookmarks.size(); i++) {
                        if(bookmarks.get(i).type == videoItem.type) {
                            bookmarks.remove(i);
                            break;
                        }
                    }
                    bookmarks.add(0, videoItem);
                }
                adapter.notifyDataSetChanged();
                dismiss();

                // A caller with a callback gets the item directly; otherwise a favorites event
                // carrying the item is posted. Both paths also post the main-menu event.
                if(callback!=null){
                    callback.accept(videoItem,"");
                    EventBus.getInstance().post("group_main_menu", 60001);
                }else{
                    EventBus.getInstance().post("group_favorite", 10001, videoItem);
                    EventBus.getInstance().post("group_main_menu", 60001);
                }
            }
        };//end for clickListener
        private ValueChecker<MediaItem> callback;

        public AddBookmarkDialog(Context context) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
        }

        /**
         * Dialog.show() builds the content through onCreate on the first call, so the inputs
         * normally exist here; otherwise the values are kept for onCreate to put into the fields.
         * The callback from the previous opening is always replaced.
         */
        public void showForEdit(String title,String url,ValueChecker<MediaItem> callback){
            super.show();
            if(titleInput!= null && urlInput != null){
                titleInput.setText(title);
                urlInput.setText(url);
            }else{
                this.initialTitle = title;
                this.initialUrl = url;
            }
            this.callback = callback;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Dims the content behind the translucent dialog to 80%.
            WindowManager.LayoutParams windowParams = getWindow().getAttributes();
            windowParams.dimAmount = 0.8f;
            getWindow().setAttributes(windowParams);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            // The top padding equals the status bar height so the content starts below it.
            int padding = ScreenUtils.getStatusBarHeight(getWindow());
            FrameLayout baseView = new DialogLayout(this,getContext());
            baseView.setPadding(0, padding, 0, 0);
            baseView.setFocusable(true);
            baseView.setClickable(true);
            baseView.setFocusableInTouchMode(true);
            baseView.requestFocus();
            // A tap on the dimmed area outside the card closes the dialog without calling the
            // callback.
            baseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            setContentView(baseView);
            container = new LinearLayout(getContext());
            container.setLayoutParams(ScreenUtils.newFrameLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            container.setOrientation(LinearLayout.VERTICAL);

            float[] outerRounds = new float[] { 8, 8, 8, 8, 8, 8, 8, 8 };
            RoundRectShape rr = new RoundRectShape(outerRounds, null, null);
            // 创建ShapeDrawable，并传入RoundRectShape
            ShapeDrawable drawable = new ShapeDrawable(rr);
            drawable.getPaint().setColor(0xffa0a0a0);
            drawable.getPaint().setStyle(Paint.Style.FILL);
            container.setBackground(drawable);
            // Clickable so taps inside the card are consumed there and do not reach the dismissing
            // base view.
            container.setClickable(true);

            baseView.addView(container);

            titleView = new TextView(getContext());
            titleView.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPxInt(15), ScreenUtils.dpToPxInt(15), 0, ScreenUtils.dpToPxInt(15)));
            titleView.setText(R.string.add_bookmark);
            titleView.setTextColor(0xff252525);
            titleView.setTextSize(18);
            container.addView(titleView);

            titleInput = new EditText(getContext());
            titleInput.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPxInt(15), 0, ScreenUtils.dpToPxInt(15), ScreenUtils.dpToPxInt(20)));
            titleInput.setBackgroundResource(R.mipmap.editor_bg1);
            titleInput.setPadding(ScreenUtils.dpToPxInt(6), titleInput.getPaddingTop(), ScreenUtils.dpToPxInt(6), titleInput.getPaddingBottom());
            titleInput.setHint(R.string.tip_bookmark_title);
            titleInput.setHintTextColor(context.getResources().getColor(R.color.font_txt_color));
            titleInput.setTextColor(context.getResources().getColor(R.color.font_txt_color));
            titleInput.setTextSize(14);
            titleInput.setSingleLine();
            titleInput.setText(initialTitle);
            container.addView(titleInput);

            urlInput = new EditText(getContext());
            urlInput.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPxInt(15), 0, ScreenUtils.dpToPxInt(15), ScreenUtils.dpToPxInt(15)));
            urlInput.setBackgroundResource(R.mipmap.editor_bg1);
            urlInput.setPadding(ScreenUtils.dpToPxInt(6), urlInput.getPaddingTop(), ScreenUtils.dpToPxInt(6), urlInput.getPaddingBottom());
            urlInput.setHint(R.string.tip_bookmark_website);
            urlInput.setHintTextColor(context.getResources().getColor(R.color.font_txt_color));
            urlInput.setTextColor(context.getResources().getColor(R.color.font_txt_color));
            urlInput.setTextSize(14);
            urlInput.setSingleLine();
            urlInput.setText(initialUrl);
            container.addView(urlInput);

                LinearLayout buttonRow = new LinearLayout(getContext());
                buttonRow.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, ScreenUtils.dpToPxInt(15), ScreenUtils.dpToPxInt(12)));
                buttonRow.setOrientation(LinearLayout.HORIZONTAL);
                buttonRow.setGravity(Gravity.RIGHT);
                container.addView(buttonRow);

                final int textColor = context.getResources().getColor(R.color.colorPrimary2);
                final int highlightedColor = context.getResources().getColor(R.color.colorPrimary3);
                // Both buttons get the same colours, size and 80 dp minimum width and sit
                // right-aligned in one row, Cancel first.
                cancelButton = ViewFactory.createTextButton(context, ScreenUtils.newLinearLayoutParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPxInt(35), 0, 0, ScreenUtils.dpToPxInt(8), 0), getContext().getString(com.tapjoy.android.R.string.cancel), 16, highlightedColor, textColor, this.cancelListener);
                cancelButton.setBackgroundColors(0xffffff, 0xffd2d2d2);
                cancelButton.setMinimumWidth(ScreenUtils.dpToPxInt(80));
                buttonRow.addView(cancelButton);
                okButton = ViewFactory.createTextButton(context, ScreenUtils.newLinearLayoutParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPxInt(35), 0, 0, 0, 0), getContext().getString(com.tapjoy.android.R.string.yes), 16, highlightedColor, textColor, this.saveListener);
                okButton.setBackgroundColors(0xffffff, 0xffd2d2d2);
                okButton.setMinimumWidth(ScreenUtils.dpToPxInt(80));
                buttonRow.addView(okButton);

            // Moves the field up to 8 dp sideways; CycleInterpolator(5) repeats that motion five
            // times within 500 ms.
            shakeAnimation = new TranslateAnimation(0f, ScreenUtils.dpToPx(8), 0f, 0f);
            shakeAnimation.setDuration(500);
            shakeAnimation.setInterpolator(new CycleInterpolator(5));
        }

        /**
         * Base layout that sets its horizontal padding from its own size, so the card's width
         * follows the orientation.
         */
        class DialogLayout extends FrameLayout {
            DialogLayout(BookmarkListView.AddBookmarkDialog dialog, Context context) {
                super(context);
            }

            @Override
            protected void onLayout(boolean b, int left, int top, int right, int bottom) {
                super.onLayout(b, left, top, right, bottom);
                // Runs only when the layout's size or position changed. Portrait 1080 x 1920 pads
                // each side by 108; landscape 1920 x 1080 pads by (int)(1080 x 0.26) = 280. The
                // top padding is kept and the bottom padding is set to 0.
                if(b) {
                    final int width = getWidth();
                    final int height = getHeight();
                    if(width < height){
                        int padding = (int)(width * 0.1f);
                        setPadding(padding,getPaddingTop(),padding,0);
                    }else{
                        int padding = (int)(height*0.26f);
                        setPadding(padding,getPaddingTop(),padding,0);
                    }
                    // Hides the layout after each changed pass and shows it again 100 ms later
                    // through ShowLayoutTask.
                    setVisibility(GONE);
                    postDelayed(new ShowLayoutTask(this),100);
                }
            }

            /**
             * Makes the DialogLayout visible again after the delay set in onLayout.
             */
            class ShowLayoutTask implements Runnable{
                final DialogLayout layout;
                ShowLayoutTask(DialogLayout layout){
                    this.layout = layout;
                }
                @Override
                public void run() {
                    this.layout.setVisibility(VISIBLE);
                }
            }
        }//end for DialogLayout
    }
}
