/*
 * Builds a horizontal browser address bar with an icon button, an auto-completing text field and
 * an action button whose icon follows a four-value loading state. Typing runs SuggestionFilter,
 * which asks SuggestionSource for MediaItem matches on the filter's worker thread. On the UI
 * thread it then swaps the results into the shared suggestions list, recycles the previous
 * thumbnails through bitmapCache and notifies SuggestionAdapter, whose SuggestionItemView rows
 * load cached icon files when bound. Focus changes, text edits and outside callers all write
 * loadingState through set_loading_state, and the action button reads it to pick which listener
 * method to fire. The second constructor builds only a tappable search placeholder that forwards
 * taps to a Callback.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.config.AppConfig;
import app.prefs.MediaItem;
import app.prefs.SuggestionSource;
import app.ui.BitmapTracker;
import app.ui.Callback;
import app.ui.ScreenUtils;
import app.ui.ViewFactory;
import app.ui.UrlUtils;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import java.io.File;
import java.util.ArrayList;

public class AddressBar extends LinearLayout {

    /**
     * One 40 dp suggestion row: a 24 dp icon on the left, with a title line and a subtitle line
     * stacked to its right. The RIGHT_OF and BELOW rules find their anchors through the ids 101
     * and 102, so each setId must keep the same value its rule refers to.
     */
    private class SuggestionItemView extends RelativeLayout {

        private ImageView iconView;
        private TextView titleView;
        private TextView subtitleView;
        private MediaItem item;

        public SuggestionItemView(Context context) {
            super(context);

            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(40));
            setLayoutParams(lp);

            // Pressed rows show hintColor over white. The constructor assigns hintColor before the
            // adapter exists, and rows are only built by the adapter, so hintColor is always set
            // here.
            setBackground(ScreenUtils.createPressedStateDrawableFromDrawables(new ColorDrawable(0xFFFFFFFF), new ColorDrawable(hintColor)));

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ScreenUtils.dpToPxInt(24), ScreenUtils.dpToPxInt(24));
            rlp.setMargins(ScreenUtils.dpToPxInt(8), ScreenUtils.dpToPxInt(7), ScreenUtils.dpToPxInt(6), ScreenUtils.dpToPxInt(6));
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            iconView = ViewFactory.createImageView(activity, rlp, null, null);
            iconView.setId(101);
            addView(iconView);

            rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.setMargins(0, ScreenUtils.dpToPxInt(3), 0, 0);
            rlp.addRule(RelativeLayout.RIGHT_OF, 101);
            titleView = ViewFactory.createTextView(activity, rlp, null, 0xFF000000, 12, null);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setId(102);
            addView(titleView);

            rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.setMargins(0, 0, 0, 0);
            rlp.addRule(RelativeLayout.RIGHT_OF, 101);
            rlp.addRule(RelativeLayout.BELOW, 102);
            subtitleView = ViewFactory.createTextView(activity, rlp, null, 0xFF333333, 12, null);
            subtitleView.setSingleLine();
            subtitleView.setEllipsize(TextUtils.TruncateAt.END);
            subtitleView.setId(103);
            addView(subtitleView);

        }

        /**
         * Rebinds a possibly recycled row to a new item. The icon is cleared first so a reused
         * view never shows the previous row's bitmap. A null item returns with only the icon
         * cleared.
         */
        private void bind(MediaItem item) {
            this.item = item;
            iconView.setImageBitmap(null);

            if(item == null) {
                return;
            }

            titleView.setText(item.title);
            subtitleView.setText(item.date);

            // load the icon from its cached file, named after the last path segment
            if(item.duration != null && item.thumbnail == null) {
                File thumbFile = null;
                String s = item.duration;
                // Keeps only the text after the last '/', so a value ending in "/a/b.png" gives
                // "b.png". With no '/', lastIndexOf returns -1 and the whole string is kept.
                s = s.substring(s.lastIndexOf('/') + 1);
                if(s == null) return;
                thumbFile = new File(AppConfig.iconDir, s);
                if(thumbFile.exists()) {
                    // The decoded bitmap is stored on the item, so later binds of the same item
                    // skip the file read until publishResults recycles it and resets the field.
                    item.thumbnail = bitmapCache.decodeTracked(thumbFile.getAbsolutePath(), ScreenUtils.dpToPxInt(48), ScreenUtils.dpToPxInt(48));
                }
            }

            if(item.thumbnail != null) {
                iconView.setImageBitmap(item.thumbnail);
            } else {
                // Items with no cached icon file share the adapter's single default drawable.
                iconView.setImageDrawable(adapter.defaultIcon);
            }
        }
    }

    /**
     * Serves rows from the outer suggestions list, which publishResults alone replaces. A null
     * list counts as zero rows.
     */
    private class SuggestionAdapter extends BaseAdapter implements Filterable {

        private SuggestionFilter filter;
        private Drawable defaultIcon;

        private SuggestionAdapter() {
            defaultIcon = activity.getResources().getDrawable(R.mipmap.toolbar_fav);
        }

        @Override
        public int getCount() {
            if(suggestions == null) return 0;
            return suggestions.size();
        }

        @Override
        public Object getItem(int i) {
            // The index must be within the current list. The list only changes in publishResults,
            // which calls notifyDataSetChanged so the dropdown re-reads the count.
            return suggestions.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled view is reused as is. Every view this adapter returns is a
            // SuggestionItemView, so the cast below holds.
            if(view == null) {
                view = new SuggestionItemView(activity);
            }
            SuggestionItemView siv = (SuggestionItemView) view;
            siv.bind(suggestions.get(i));
            return view;
        }

        @Override
        public Filter getFilter() {
            // Created on first request and then kept, so the text field reuses one filter for
            // every query.
            if(filter == null) {
                filter = new SuggestionFilter();
            }
            return filter;
        }

    }

    /**
     * Android runs performFiltering on a worker thread and publishResults on the UI thread. Only
     * publishResults replaces suggestions and notifies the adapter.
     */
    private class SuggestionFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Empty input, and input that arrives after the field has lost focus, both return
            // null. publishResults treats null as clearing the list, so the dropdown does not
            // refill a field the user has left.
            if(charSequence == null || charSequence.length() == 0) {
                return null;
            }
            if(!addressField.hasFocus()) {
                return null;
            }
            FilterResults fr = new FilterResults();
            // The result's size is read immediately, so getSuggestions has to return a list and
            // not null.
            ArrayList<MediaItem> newSuggestions = suggestionSource.getSuggestions(activity, charSequence.toString());
            fr.values = newSuggestions;
            fr.count = newSuggestions.size();
            return fr;
        }


        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // release the icons of the previous suggestions
            if(suggestions != null) {
                for(int i = 0; i < suggestions.size(); i++) {
                    MediaItem item = suggestions.get(i);
                    // The isRecycled check skips bitmaps already freed. Clearing the field makes a
                    // later bind of the same item decode a fresh bitmap instead of using a
                    // recycled one.
                    if(item.thumbnail != null && !item.thumbnail.isRecycled()) {
                        bitmapCache.recycleBitmap(item.thumbnail);
                        item.thumbnail = null;
                    }
                }
            }
            if(filterResults == null) {
                suggestions = null;
            } else {
                // The unchecked cast relies on performFiltering storing an ArrayList of MediaItem
                // in values.
                suggestions = (ArrayList<MediaItem>) filterResults.values;
            }
            adapter.notifyDataSetChanged();
        }

    }

    private Activity activity;
    private Callback callback;
    private Paint paint;
    private ImageView favButton;
    private AutoCompleteTextView addressField;
    private ImageView actionButton;
    private AddressBarListener listener;
    private SuggestionSource suggestionSource = new SuggestionSource();
    private SuggestionAdapter adapter;
    private ArrayList<MediaItem> suggestions;
    /**
     * Holds one of the LOADING_ constants. It is written only through set_loading_state and read
     * by the focus, text and action-button handlers.
     */
    private int loadingState = 0;

    /**
     * Receives typed navigation and search requests, plus the action-button events chosen from
     * loadingState.
     */
    public interface AddressBarListener {
        void onBackClicked();
        void onForwardClicked();
        void onRefreshClicked();
        void onClearClicked();
        void onNavigate(String url);
        void onSearch(String query);
    }

    /**
     * Losing focus hides the keyboard and sets state 0 (no action icon) for an empty field, or 3
     * (refresh icon) otherwise. Gaining focus switches to state 1 unless a load is in progress, so
     * the stop icon survives a tap into the field.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            if(!b) {
                ScreenUtils.hideSoftInput(activity, view);
                if(addressField.getText().toString().isEmpty()) {
                    set_loading_state(0);
                } else {
                    set_loading_state(3);
                }
            } else {
                if(loadingState != LOADING_PROGRESS) {
                    set_loading_state(1);
                }
            }
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the Go key is handled. Returning true consumes it, even for empty input, while
            // any other action returns false so the default handling runs.
            if(actionId == EditorInfo.IME_ACTION_GO) {
                String s = addressField.getText().toString();

                if(s == null) {
                    return true;
                }

                if(s.equals("")) {
                    return true;
                }

                // input that forms a URL is opened, anything else is searched
                String u = UrlUtils.resolveUrlOrSearch(s, false, null);
                // onNavigate receives the value returned by resolveUrlOrSearch, whereas onSearch
                // receives the raw typed text.
                if(u != null) {
                    if(listener != null) {
                        listener.onNavigate(u);
                    }
                } else {
                    if(listener != null) {
                        listener.onSearch(s);
                    }
                }

                return true;
            }
            return false;
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // navigate to the selected suggestion
            ScreenUtils.hideSoftInput(activity, addressField);
            // The position indexes the current suggestions list, which is the same list the
            // adapter showed. The item's date field is what is passed as the address.
            MediaItem item = suggestions.get(i);
            if(listener != null) {
                listener.onNavigate(item.date);
            }
        }
    };

    private View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The listener is used without a null check, so this handler depends on the first
            // constructor having been given a non-null listener.
            listener.onClearClicked();
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Clearing the text resets to state 0. Other edits move to state 1 only from state 0
            // or 1, so typing during or after a load keeps the stop or refresh icon.
            if(s.toString().isEmpty()) {
                set_loading_state(0);
            } else {
                if(loadingState != LOADING_PROGRESS && loadingState != LOADING_DONE) {
                    set_loading_state(1);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Each state pairs the icon set by set_loading_state with one listener call: stop (2) fires
     * onBackClicked, refresh (3) fires onForwardClicked and delete (1) fires onRefreshClicked.
     * Idle (0) shows no icon and ignores taps.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(listener == null) {
                return;
            }
            if(loadingState == LOADING_PROGRESS) {
                listener.onBackClicked();
            } else if(loadingState == LOADING_DONE) {
                listener.onForwardClicked();
            } else if(loadingState == LOADING_SUGGEST) {
                listener.onRefreshClicked();
            }
        }
    };

    /**
     * Tracks the thumbnails decoded for suggestion rows, so publishResults can recycle them
     * through the same tracker that created them.
     */
    private BitmapTracker bitmapCache = new BitmapTracker(1, "auto");

    private int hintColor;

    /**
     * Lays out left to right: favButton, then addressField with weight 1 taking the remaining
     * width, then actionButton.
     */
    public AddressBar(Activity c, AddressBarListener addressBarListener) {
        super(c);

        hintColor = 0xFFFFBB33;
        activity = c;
        listener = addressBarListener;

        // Turning off touch splitting sends each multi-touch gesture to a single child, so two
        // buttons cannot be pressed at once.
        setMotionEventSplittingEnabled(false);
        setGravity(Gravity.CENTER);
        setOrientation(HORIZONTAL);

        setBackgroundColor(0);
        // The same id 11 is given to setDropDownAnchor below, so the suggestion list is aligned to
        // the whole bar rather than only the text field.
        setId(11);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        RectF rf = new RectF();
        PorterDuffXfermode xfremoder = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

        favButton = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(
                ScreenUtils.dpToPxInt(24), ScreenUtils.dpToPxInt(24), ScreenUtils.dpToPxInt(14), 0, ScreenUtils.dpToPxInt(6), 0
        ), null, null);
        favButton.setImageDrawable(activity.getResources().getDrawable(R.mipmap.toolbar_fav));
        favButton.setOnClickListener(clearClickListener);
        addView(favButton);

        addressField = new AutoCompleteTextView(activity);
        addressField.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        addressField.setFocusable(true);
        addressField.setFocusableInTouchMode(true);
        // Selecting all text on focus makes the first keystroke replace the shown address.
        addressField.setSelectAllOnFocus(true);
        addressField.setBackgroundColor(0);
        addressField.setPadding(0, 0, 0, 0);
        addressField.setGravity(Gravity.CENTER_VERTICAL);
        addressField.setTextSize(13);
        addressField.setSingleLine();
        addressField.setImeOptions(EditorInfo.IME_ACTION_GO);
        addressField.setOnEditorActionListener(editorActionListener);
        addressField.setOnFocusChangeListener(focusListener);
        addressField.setHintTextColor(0xFF888888);
        addressField.setHint(activity.getResources().getString(R.string.address_hint));
        // Turns off the keyboard's own word suggestions so they do not compete with this dropdown.
        addressField.setInputType(EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Filtering starts from two typed characters. performFiltering also rejects empty text on
        // its own.
        addressField.setThreshold(2);
        addressField.setDropDownAnchor(11);
        addressField.setOnItemClickListener(itemClickListener);
        addressField.addTextChangedListener(textWatcher);
        // Created after activity and hintColor are assigned, because the adapter's constructor and
        // its rows read both.
        adapter = new SuggestionAdapter();
        addressField.setAdapter(adapter);
        addView(addressField);

        actionButton = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(
                ScreenUtils.dpToPxInt(24), ScreenUtils.dpToPxInt(24), ScreenUtils.dpToPxInt(4), 0, ScreenUtils.dpToPxInt(14), 0
        ), null, actionClickListener);
        // Starts blank, which matches the initial loadingState of 0 (LOADING_IDLE).
        actionButton.setImageDrawable(null);
        addView(actionButton);

    }

    /**
     * Compact variant made of an empty focusable spacer and a search icon, with taps anywhere on
     * the bar forwarded to callback. addressField, favButton and listener are not created or set
     * here, so the methods that read them only apply to bars built by the first constructor.
     */
    public AddressBar(Activity c, Callback cb) {
        super(c);

        hintColor = 0xFFFFBB33;
        activity = c;
        callback = cb;

        setMotionEventSplittingEnabled(false);
        setGravity(Gravity.CENTER);
        setOrientation(HORIZONTAL);

        setBackgroundColor(0);
        setId(110);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        RectF rf = new RectF();
        PorterDuffXfermode xfremoder = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

        LinearLayout editWrap = new LinearLayout(c);
        editWrap.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        editWrap.setFocusable(true);
        editWrap.setFocusableInTouchMode(true);
        editWrap.setBackgroundColor(0);
        editWrap.setPadding(0, 0, 0, 0);
        editWrap.setGravity(Gravity.CENTER_VERTICAL);
        addView(editWrap);

        actionButton = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(
                ScreenUtils.dpToPxInt(24), ScreenUtils.dpToPxInt(24), ScreenUtils.dpToPxInt(0), 0, ScreenUtils.dpToPxInt(30), 0
        ), null, null);
        actionButton.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icon_search));
        addView(actionButton);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callback != null) {
                    callback.call();
                }
            }
        });

    }

    /**
     * Returns the field's current text exactly as shown, whether typed, set or selected.
     */
    public String get_address() {
        return addressField.getText().toString();
    }

    /**
     * A null bitmap restores the default favorite icon. Otherwise the given bitmap replaces
     * whatever icon is shown.
     */
    public void setFavicon(Bitmap bmp) {
        if(bmp == null) {
            favButton.setImageBitmap(null);
            favButton.setImageDrawable(activity.getResources().getDrawable(R.mipmap.toolbar_fav));
        } else {
            favButton.setImageBitmap(bmp);
        }
    }

    public void set_address(String addr) {
        addressField.setText(addr);
    }

    /**
     * Overwrites whatever setFavicon last showed, choosing toolbar_fav2 for true and toolbar_fav
     * for false.
     */
    public void set_fav_state(boolean b) {
        if(b) {
            favButton.setImageDrawable(activity.getResources().getDrawable(R.mipmap.toolbar_fav2));
        } else {
            favButton.setImageDrawable(activity.getResources().getDrawable(R.mipmap.toolbar_fav));
        }
    }

    /**
     * Action-button states: idle shows no icon, suggest shows a delete icon, progress shows a stop
     * icon and done shows a refresh icon.
     */
    public static final int LOADING_IDLE = 0;
    public static final int LOADING_SUGGEST = 1;
    public static final int LOADING_PROGRESS = 2;
    public static final int LOADING_DONE = 3;

    /**
     * Any value is stored, but values outside 0 to 3 leave the current icon unchanged.
     */
    public void set_loading_state(int state) {
        loadingState = state;
        if(state == LOADING_PROGRESS) {
            actionButton.setImageDrawable(activity.getResources().getDrawable(R.mipmap.address_stop));
        } else if(state == LOADING_DONE) {
            actionButton.setImageDrawable(activity.getResources().getDrawable(R.mipmap.address_refresh));
        } else if(state == LOADING_SUGGEST) {
            actionButton.setImageDrawable(activity.getResources().getDrawable(R.mipmap.delete_back));
        } else if(state == LOADING_IDLE) {
            actionButton.setImageDrawable(null);
        }
    }

    /**
     * postInvalidate schedules a redraw and may be called from a thread other than the UI thread.
     */
    public void set_progress(int p) {
        postInvalidate();
    }

}
