/*
 * Shows a scrollable list of other apps passed in through the launching intent and opens a Play
 * Store page when a row is tapped. onCreate stores the list and the activity in static fields.
 * AppAdapter and AppViewHolder read those fields instead of receiving them, so they need onCreate
 * to have run first. ListDividerDecoration draws a drawable strip under each row and reserves
 * matching space for it. The back control simply finishes the activity.
 */
package freevideo.video.downloader.videodownloaderforinstagram.primary;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.prefs.AppSettings.ConfigEntry;
import app.ui.ScreenUtils;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import java.util.ArrayList;

import lion.CLActivity;

public class MoreApps extends CLActivity {
    private AppAdapter appsAdapter;
    private RecyclerView appsRecycler;
    /**
     * Read by AppAdapter for both the item count and binding, so it must be set before the adapter
     * is attached; each onCreate that receives a list replaces it.
     */
    private static ArrayList<ConfigEntry> appList;
    /**
     * Serves as the context for the divider drawable, row inflation, Glide loads and Play Store
     * launches in the nested classes.
     */
    private static Context activityContext;

    private void onBackClicked(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Another MoreApps may have been created since and overwritten the field, so only the
        // activity that still owns it clears it.
        if (activityContext == this) {
            activityContext = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        int statusHeight = ScreenUtils.getStatusBarHeight(getWindow());
        setContentView(R.layout.back_layout);
        // Pushes the content down by the status bar height measured above, so the back bar starts
        // below the status bar.
        findViewById(R.id.root).setPadding(0, statusHeight, 0, 0);
        findViewById(R.id.root).setBackgroundColor(getResources().getColor(R.color.bg_main));
        findViewById(R.id.back).setOnClickListener(this::onBackClicked);

        // The list arrives as a serializable extra under "list"; when it is absent the recycler is
        // never set up and the screen shows only the back control.
        ArrayList<ConfigEntry> arr = (ArrayList<ConfigEntry>) getIntent().getSerializableExtra("list");
        if (arr != null) {
            appList = arr;
            appsRecycler = (RecyclerView) findViewById(R.id.apps_list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            // 1 is LinearLayoutManager.VERTICAL, so rows stack top to bottom.
            layoutManager.setOrientation(1);
            appsRecycler.setLayoutManager(layoutManager);
            // Orientation 0 is LinearLayoutManager.HORIZONTAL, which onDraw routes to
            // drawVertical, giving a horizontal strip under each row of this vertical list.
            appsRecycler.addItemDecoration(new ListDividerDecoration(activityContext, 0, R.drawable.divider));
            appsAdapter = new AppAdapter();
            appsRecycler.setAdapter(appsAdapter);
        }

    }

    /**
     * Draws a divider beside or under each visible child and reserves space for it through
     * getItemOffsets; the constructor rejects any orientation other than the two
     * LinearLayoutManager constants.
     */
    public static class ListDividerDecoration extends RecyclerView.ItemDecoration {
        private static final int[] ATTRS = new int[]{android.R.attr.listDivider};
        private int orientation;
        private Drawable divider;
        /**
         * Keeps the value 2 when only the theme's listDivider is used; the drawable-id constructor
         * replaces it with that drawable's own height.
         */
        private int dividerHeight = 2;
        private Paint paint;

        public ListDividerDecoration(Context context, int orientation) {
            if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
                throw new IllegalArgumentException("请输入正确的参数！");
            }
            this.orientation = orientation;
            final TypedArray a = context.obtainStyledAttributes(ATTRS);
            divider = a.getDrawable(0);
            a.recycle();
        }

        /**
         * Runs the two-argument constructor first so the orientation is validated, then swaps the
         * theme divider for the given drawable and uses its intrinsic height as the strip
         * thickness.
         */
        public ListDividerDecoration(Context context, int orientation, int drawableId) {
            this(context, orientation);
            divider = ContextCompat.getDrawable(context, drawableId);
            dividerHeight = divider.getIntrinsicHeight();
        }

        /**
         * Places a strip of dividerHeight just below each child's bottom margin, across the
         * parent's padded width. For example, a child with bottom 200, bottom margin 0 and height
         * 2 gets a strip from y=200 to y=202, which is the gap getItemOffsets reserved.
         */
        private void drawVertical(Canvas c, RecyclerView parent) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getMeasuredWidth() - parent.getPaddingRight();
            final int childSize = parent.getChildCount();
            for (int i = 0; i < childSize; i++) {
                final View child = parent.getChildAt(i);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int top = child.getBottom() + layoutParams.bottomMargin;
                final int bottom = top + dividerHeight;
                if (divider != null) {
                    // The drawable is inset 10 px from each side of the padded width.
                    divider.setBounds(left + 10, top, right - 10, bottom);
                    divider.draw(c);
                }
                if (paint != null) {
                    c.drawRect(left, top, right, bottom, paint);
                }
            }
        }

        /**
         * Places a vertical strip dividerHeight wide just right of each child's right margin,
         * spanning the parent's padded height.
         */
        private void drawHorizontal(Canvas c, RecyclerView parent) {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
            final int childSize = parent.getChildCount();
            for (int i = 0; i < childSize; i++) {
                final View child = parent.getChildAt(i);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int left = child.getRight() + layoutParams.rightMargin;
                final int right = left + dividerHeight;
                if (divider != null) {
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
                if (paint != null) {
                    c.drawRect(left, top, right, bottom, paint);
                }
            }
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);
            // VERTICAL selects the side-by-side strips and any other value selects the strips
            // under rows, so the orientation a caller passes picks the opposite drawing direction.
            if (orientation == LinearLayoutManager.VERTICAL) {
                drawHorizontal(c, parent);
            } else {
                drawVertical(c, parent);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Always reserves dividerHeight below each item, whatever the orientation, and never
            // to its right.
            outRect.set(0, 0, 0, dividerHeight);
        }
    }

    /**
     * Holds one row's views and the entry last bound to it; the click handler reads that entry, so
     * bind must run before the row can be tapped.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        ImageView icon;
        TextView label;
        ConfigEntry app;

        public AppViewHolder(View v) {
            super(v);
            layout = (LinearLayout) v;
            icon = (ImageView) layout.findViewById(R.id.left_img);
            label = (TextView) layout.findViewById(R.id.right_txt);
            layout.setOnClickListener((v_r) ->{
                openPlayStore(v_r);
            });
        }

        private void openPlayStore(View view) {
            // Appends the entry's first value as the id query parameter of the Play Store details
            // URL and starts a VIEW intent through the stored activity.
            activityContext.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + app.getFirst())));
        }

        /**
         * The label is set from the second value before the null check; the icon is loaded only
         * when a third value exists and is otherwise left untouched.
         */
        public void bind(ConfigEntry app) {
            this.app = app;
            label.setText(this.app.getSecond());
            if( this.app == null || this.app.getThird() == null)
                return;
            // Glide is tied to the stored activity context rather than this row's view.
            com.bumptech.glide.Glide.with(activityContext).load(this.app.getThird()).into(icon);
        }
    }

    static class AppAdapter extends RecyclerView.Adapter<AppViewHolder> {
        public AppAdapter() {
            super();
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            // Positions index straight into the shared static list, so it must not shrink while
            // the adapter is attached.
            holder.bind(appList.get(position));
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing parent with attachToRoot false applies the list's layout params without
            // adding the row now, since RecyclerView attaches it itself.
            LinearLayout layout = (LinearLayout) LayoutInflater.from(activityContext).inflate(R.layout.layout_app_item, parent, false);
            return new AppViewHolder(layout);
        }

        @Override
        public int getItemCount() {
            return appList.size();
        }
    }


}
