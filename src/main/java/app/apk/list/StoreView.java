/*
 * Shows downloaded files grouped by category as a grid of cells. Above the grid is a title bar,
 * and below it are the export folder row and a storage usage bar. Category data comes from
 * `DownloadManager.getStorage().getCategories()` into `items`, which `ItemAdapter` reads directly.
 * `dataListener` reloads `items` on the navigator's handler whenever `LocalMediaStore` reports a
 * change; it is registered at construction and on attach, and cleared on detach. Tapping a cell
 * picks a detail panel by the group's `type`, creates that panel on first use, loads the group
 * into it and pushes it onto the `SlideFlipper`. The folder row checks write-storage permission
 * before opening a folder picker, which saves the new export directory and reinitialises storage
 * and downloads.
 */
package app.apk.list;

import androidx.core.content.ContextCompat;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import app.browser.SlideFlipper;

import app.config.AppConfig;

import app.download.DownloadManager;
import app.download.LocalMediaStore;

import app.prefs.AppSettings;
import app.prefs.FileScanResult;

import app.ui.Callback;
import app.ui.CompletionCallback;
import app.ui.FolderPickerDialog;
import app.ui.PopupDialog;
import app.ui.ResultCallback;
import app.ui.ScreenUtils;
import app.ui.ToastUtil;
import app.ui.ViewFactory;

import app.ui2.CrashSafeGridView;
import app.ui2.PlaylistDialog;
import app.ui2.StorageUsageView;

import app.widget.BackButton;

import lion.CLActivity;
import lion.FileUtils;
import lion.MediaUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Vertical stack, top to bottom: title bar, weighted grid, weighted padding view, then the folder
 * and storage block. The fields below are shared between the constructor, the listeners and the
 * inner cell and adapter classes.
 */
public class StoreView extends LinearLayout {
    private CLActivity activity;
    /**
     * Read once from resources in the constructor and used for the folder row label.
     */
    private final int titleColor;
    private FrameLayout titleBar;
    /**
     * Assigned inside get_export_folder and rewritten by the folder picker callback, so
     * get_export_folder must run before any picker result can arrive.
     */
    private TextView folderPathText;
    
    /**
     * Category groups from the local media store. Stays null while no store exists, which makes
     * the adapter report zero cells. It is replaced as a whole list on each change, never edited
     * in place.
     */
    private ArrayList<FileScanResult> items;
    private SlideFlipper navigator;
    private CompletionCallback closeListener;
    /**
     * Both paints are created lazily on the first draw of their drawable and then reused for every
     * cell.
     */
    private Paint fillPaint;
    private Paint strokePaint;
    /**
     * Translucent fill that strokeDrawable paints under its outline.
     */
    private int backgroundColor;
    
    /**
     * popupMenu is only assigned near the end of the constructor, but this listener can only fire
     * once the view is on screen, so it is set by then.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            popupMenu.show();
        }
    };
    /**
     * Detail panels are created on first tap and reused afterwards. Each one is given fresh group
     * data before every push.
     */
    private ItemAdapter adapter;
    private FileListView docPanel;
    private FileListView otherPanel;
    private ApkListView apkPanel;
    private GalleryGridView picturePanel;
    private GifGalleryView gifPanel;
    private MusicListView musicPanel;
    private DownloadListView videoPanel;
    private PlaylistDialog popupMenu;
    /**
     * Each change re-reads the categories from the store instead of using any payload. The reload
     * is posted to the navigator's handler so that the list swap and the adapter notify happen
     * together on that handler's thread.
     */
    private LocalMediaStore.StoreListener dataListener = new LocalMediaStore.StoreListener() {
        @Override
        public void onChanged() {
            navigator.handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalMediaStore store = DownloadManager.getStorage();
                    if (store != null) {
                        items = store.getCategories();
                        adapter.notifyDataSetChanged();
                        // Logs the new size, with a null list counted as zero.
                        ScreenUtils.logInfo("rstorage data size:"+(items == null ? 0 : items.size()));
                    }
                }
            });
        }

        @Override
        public void onError(int status) {
            // Shows the raw status code in a toast.
            ToastUtil.show(activity, "error:" + status, true);
        }
    };
    /**
     * Handed to every detail panel so it can make the grid redraw. It only re-notifies the adapter
     * and does not re-fetch `items`.
     */
    private Callback refreshListener = new Callback() {
        @Override
        public void call() {
            adapter.notifyDataSetChanged();
        }
    };
    private StorageUsageView storageBar;
    private CrashSafeGridView gridView;

    /**
     * Order matters: the adapter is set before any data exists, `folderPathText` is built by
     * get_export_folder, and storageBar exists before updateStorageInfo writes to it. Items are
     * loaded last, which is still before the grid's first layout, so no notify is needed here.
     */
    public StoreView(CLActivity activity, SlideFlipper roomNavigator, CompletionCallback onCloseListener) {
        super(activity);
        this.activity = activity;
        this.navigator = roomNavigator;
        this.closeListener = onCloseListener;
        setOrientation(VERTICAL);
        titleColor = activity.getResources().getColor(R.color.font_txt_color);
        // fill color of a pressed grid item
        backgroundColor = 0x22FFBB33;

        // Full-width title bar 45dp high. In the layout parameter helpers, -1 and -2 are
        // MATCH_PARENT and WRAP_CONTENT.
        titleBar = ViewFactory.createFrameLayout(activity, ScreenUtils.newLayoutParams(-1, ScreenUtils.dpToPxInt(45)), 0, null);
        this.addView(titleBar);
        //返回按钮
        BackButton backBtn = new BackButton(activity, new Callback() {
            @Override
            public void call() {
                // The back button only reports completion; closing the view is left to whoever
                // owns closeListener.
                closeListener.onComplete();
            }
        });
        FrameLayout.LayoutParams params1 = ScreenUtils.newFrameLayoutParams(-2, -2,
                Gravity.LEFT | Gravity.CENTER_VERTICAL);
        titleBar.addView(backBtn, params1);
        //标题
        TextView tv = ViewFactory.createTextView(activity,
                ScreenUtils.newFrameLayoutParams(-2, -2, Gravity.CENTER),
                activity.getResources().getText(R.string.store_title).toString(),getResources().getColor(R.color.font_txt_color), 18, null);
        titleBar.addView(tv);
        //菜单
        ImageView v = ViewFactory.createImageView(activity,
                ScreenUtils.newFrameLayoutParamsWithMargins(
                        ScreenUtils.dpToPxInt(32), ScreenUtils.dpToPxInt(32), Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                        0,0,ScreenUtils.dpToPxInt(20),0), null
                        , menuClickListener);
        Drawable more = ScreenUtils.createPressedStateDrawable(activity, R.mipmap.icon_music_click, R.mipmap.icon_music_normal);
        v.setImageDrawable(more);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        titleBar.addView(v);

        //中间内容

        gridView = new CrashSafeGridView(activity);
        // Height is weighted 1, so the grid shares the leftover height with the padding view
        // below, which has the same weight.
        gridView.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParams(-1,-1,1));
        gridView.setCacheColorHint(0);
        gridView.setVerticalSpacing(0);
        gridView.setHorizontalSpacing(0);
        // A transparent selector leaves press feedback entirely to each cell's own state drawable.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        adapter = new ItemAdapter();
        gridView.setAdapter(adapter);
        addView(gridView);

        FrameLayout paddingView = new FrameLayout(activity);//占位view
        paddingView.setBackgroundColor(activity.getResources().getColor(R.color.bg_main_title));
        // The padding view has a 10dp top margin separating it from the grid.
        paddingView.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParamsWithMargins(-1,-1,1,0, (int) ScreenUtils.dpToPx(10),0,0));
        addView(paddingView);
        AppConfig.applyTheme(activity, paddingView);

        //下载目录
        LinearLayout layout = new LinearLayout(activity);
        layout.setLayoutParams(ScreenUtils.newLinearLayoutParams(-1,-2));
        layout.setOrientation(VERTICAL);
        layout.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary2));
        addView(layout);
        // Must run before showFolderPicker can be reached, because it is what assigns
        // folderPathText.
        layout.addView(get_export_folder());
        //存储容量条
        storageBar = new StorageUsageView(activity);
        storageBar.setLayoutParams(ScreenUtils.newLinearLayoutParams(-1,ScreenUtils.dpToPxInt(36)));
        layout.addView(storageBar);
        // This is the only place this class fills the storage bar.
        updateStorageInfo();
        popupMenu = new PlaylistDialog(activity);
        // Registered here and again on every attach, because onDetachedFromWindow clears the
        // listener with null.
        LocalMediaStore.setListener(dataListener);
        // When no store exists yet, `items` stays null and the grid stays empty until onChanged
        // fires.
        LocalMediaStore store = DownloadManager.getStorage();
        if(store != null){
            items = store.getCategories();
        }
    }

    /**
     * Does nothing beyond a tip dialog when external storage is not mounted. Otherwise it offers
     * two roots: the app folder under external storage, and the external storage root itself.
     */
    private void showFolderPicker() {
        if (!FileUtils.isExternalStorageMounted()) {
            PopupDialog.createTipDialog(activity, activity.getResources().getString(R.string.not_found_SD)).show();
            return;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), AppConfig.appFolderName);
        ArrayList<String> tempDirs = new ArrayList<>(2);
        tempDirs.add(dir.getAbsolutePath());
        tempDirs.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        String[] paths = new String[tempDirs.size()];
        tempDirs.toArray(paths);
        FolderPickerDialog picker = new FolderPickerDialog(activity, true, paths, new ResultCallback<String>() {
            @Override
            public void onResult(String path) {
                File newDir = new File(path);
                // A chosen path that does not exist is ignored without any message.
                if(newDir.exists()){
                    // The new directory is saved and shown first; storage and the download manager
                    // are then rebuilt with the application context.
                    AppSettings.getInstance().setExportDir(newDir.getAbsolutePath());
                    folderPathText.setText(newDir.getAbsolutePath());
                    //刷新下载目录和任务管理
                    AppConfig.reinitStorage(AppConfig.appContext.getApplicationContext());
                    DownloadManager.reset(AppConfig.appContext.getApplicationContext());
                }
            }
        });
        picker.setAppearance(R.style.pop_from_bottom, R.mipmap.icon_folder, R.mipmap.icon_folder_add_normal, R.mipmap.icon_folder_add_click);
        picker.show();
    }

    private void updateStorageInfo() {
        // The first two entries of the returned array are passed to the bar in order.
        long[] sizes = FileUtils.getStorageSpace(activity);
        storageBar.setUsage(sizes[0], sizes[1]);
    }

    /**
     * Builds the clickable export folder row: a label above the current path, plus a forward arrow
     * that is invisible but still takes up space, since INVISIBLE keeps its layout.
     */
    private LinearLayout get_export_folder() {
        LinearLayout folderItem = ViewFactory.createLinearLayout(activity,
                ScreenUtils.newLayoutParams(-1, -2), 0, null);
        folderItem.setClickable(true);
        folderItem.setGravity(Gravity.CENTER_VERTICAL);
        folderItem.setBackgroundColor(activity.getResources().getColor(R.color.bg_main));
        LinearLayout pathContainer = ViewFactory.createLinearLayout(activity,
                ScreenUtils.newWeightedLinearLayoutParams(-2, -2, 1), LinearLayout.VERTICAL, null);
        folderItem.addView(pathContainer);
        pathContainer.addView(ViewFactory.createTextView(activity,
                ScreenUtils.newWeightedLinearLayoutParamsWithMargins(-2, -2,1, ScreenUtils.dpToPxInt(15), ScreenUtils.dpToPxInt(10), 0, 0),
                activity.getResources().getString(R.string.str_new_download_name), titleColor, 14, null));
        // The initial text is the saved setting; AppConfig.exportDir replaces it below when that
        // is non-null.
        String downloadDir = AppSettings.getInstance().getExportDir();
        folderPathText = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(-1, -2,
                        ScreenUtils.dpToPxInt(15), ScreenUtils.dpToPxInt(3), 0,
                        ScreenUtils.dpToPxInt(10)),
                downloadDir, activity.getResources().getColor(R.color.setting_gray_font_color), 12, null);
        pathContainer.addView(folderPathText);

        ImageView more = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(-2, -2,
                0,
                0,
                ScreenUtils.dpToPxInt(15), 0
        ),
                ScreenUtils.createPressedStateDrawable(activity,
                        R.mipmap.toolbar_forward,
                        R.mipmap.toolbar_forward2), null);
        more.setTouchDelegate(folderItem.getTouchDelegate());
        more.setVisibility(INVISIBLE);
        folderItem.addView(more);
        if (AppConfig.exportDir != null) {
            folderPathText.setText(AppConfig.exportDir.getAbsolutePath());
        }
        folderItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the rationale branch and the direct branch request the same single
                // permission and handle the result the same way. `results[0]` is therefore the
                // result for WRITE_EXTERNAL_STORAGE.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        activity.requestPermissions(new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new CLActivity.PermissionCallback() {
                            @Override
                            public void onResult(String[] permissions, int[] results) {
                                if(results[0] == PackageManager.PERMISSION_GRANTED){
                                    showFolderPicker();
                                }else {
                                    // A denial shows a tip dialog and does not open the picker.
                                    PopupDialog.createTipDialog(activity, activity.getResources().getString(R.string.tip_open_storage)).show();
                                }
                            }
                        });
                    } else {
                        // 无需说明,直接请求权限
                        activity.requestPermissions(new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new CLActivity.PermissionCallback() {
                            @Override
                            public void onResult(String[] permissions, int[] results) {
                                if(results[0] == PackageManager.PERMISSION_GRANTED){
                                    showFolderPicker();
                                }else {
                                    PopupDialog.createTipDialog(activity, activity.getResources().getString(R.string.tip_open_storage)).show();
                                }
                            }
                        });
                    }
                } else {
                    // With permission already granted, the picker opens without any request.
                    ScreenUtils.logInfo("write external storage is granted");
                    showFolderPicker();
                }
            }
        });
        return folderItem;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Calls AppConfig.onWindowAttached with a null second argument, then re-registers the data
        // listener so changes resume after a detach and re-attach.
        AppConfig.onWindowAttached(activity, null);
        LocalMediaStore.setListener(dataListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters so the store stops posting reloads into a view that is off screen.
        LocalMediaStore.setListener(null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only runs when the bounds changed. Both branches set five columns, so the
        // width-versus-height check does not change the count.
        if (changed) {
            if (getWidth() > getHeight()) {
                gridView.setNumColumns(5);
            } else {
                gridView.setNumColumns(5);
            }
        }
    }

    /**
     * Fills the canvas clip with bg_main. The single instance is shared by every cell's
     * background, and drawing to the clip bounds covers whichever cell is being drawn.
     */
    private ColorDrawable backgroundDrawable = new ColorDrawable() {
        @Override
        public void draw(Canvas canvas) {
            // The paint is created here rather than at field init so the resource color is read on
            // first use.
            if (fillPaint == null) {
                fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(getResources().getColor(R.color.bg_main));
            }
            Rect rect = canvas.getClipBounds();
            canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, fillPaint);
        }
    };
    /**
     * Floods the clip with the translucent backgroundColor, then outlines the same rectangle with
     * a 2px colorPrimary2 stroke. Like backgroundDrawable, it is one instance shared by all cells.
     */
    private ColorDrawable strokeDrawable = new ColorDrawable() {
        @Override
        public void draw(Canvas canvas) {
            if (strokePaint == null) {
                strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(2);
                strokePaint.setColor(getResources().getColor(R.color.colorPrimary2));
            }
            canvas.drawColor(backgroundColor);
            Rect rect = canvas.getClipBounds();
            canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, strokePaint);
        }
    };
    /**
     * Dispatches on the tapped cell's stored group type, from 1 to 7. Any other type, including
     * 100, does nothing on tap. Types 5 and 7 both use FileListView, but as separate instances
     * with different titles.
     */
    private View.OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the group from the cell itself, because the adapter's getItem returns nothing
            // useful.
            if (v instanceof GridItemView) {
                FileScanResult item = ((GridItemView) v).item;
                if(item.type == 1)//video
                {
                    if(videoPanel == null){
                        videoPanel = new DownloadListView(activity, navigator, refreshListener);
                    }
                    videoPanel.setTaskInfo(item);
                    navigator.pushView(videoPanel);
                }else if(item.type == 2){//music
                    if(musicPanel == null){
                        musicPanel = new MusicListView(activity, navigator, refreshListener);
                    }
                    musicPanel.setMusicList(item);
                    navigator.pushView(musicPanel);
                }else if(item.type == 3){//picture
                    if(picturePanel == null){
                        picturePanel = new GalleryGridView(activity, navigator,refreshListener);
                    }
                    picturePanel.loadFiles(item);
                    navigator.pushView(picturePanel);
                }else if(item.type == 4){//gif
                    if(gifPanel == null){
                        gifPanel = new GifGalleryView(activity, navigator,refreshListener);
                    }
                    gifPanel.setData(item);
                    navigator.pushView(gifPanel);
                }else if(item.type == 5){//document
                    if(docPanel == null){
                        docPanel = new FileListView(activity, navigator, activity.getResources().getString(R.string.store_doc), refreshListener);
                    }
                    docPanel.loadGroup(item);
                    navigator.pushView(docPanel);
                }else if(item.type == 6){//apk
                    if(apkPanel == null){
                        apkPanel = new ApkListView(activity, navigator,refreshListener);
                    }
                    apkPanel.setDownloadList(item);
                    navigator.pushView(apkPanel);
                }else if(item.type == 7){//other
                    if(otherPanel == null){
                        otherPanel = new FileListView(activity, navigator,activity.getResources().getString(R.string.store_other), refreshListener);
                    }
                    otherPanel.loadGroup(item);
                    navigator.pushView(otherPanel);
                }
            }
        }
    };

    /**
     * Counts and binds straight from `items`. getItem and getItemId return fixed values, so clicks
     * rely on each cell's stored group rather than on adapter positions.
     */
    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is built only when no recycled one is supplied. Recycled cells are
            // re-bound to the group at this position.
            if (convertView == null) {
                convertView = new GridItemView(activity);
            }
            ((GridItemView) convertView).bind(items.get(position));
            return convertView;
        }
    }

    /**
     * Each cell keeps the group it was last bound to, which the shared itemClickListener reads on
     * tap.
     */
    private class GridItemView extends FrameLayout {

        private FileScanResult item;
        private ImageView iconView;
        private TextView nameView, sizeView;

        public GridItemView(Context context) {
            super(context);
            // The cell background is built from the two shared drawables above.
            setBackground(ScreenUtils.createPressedStateDrawableFromDrawables(backgroundDrawable, strokeDrawable));
            setClickable(true);
            setOnClickListener(itemClickListener);
            LinearLayout iconContainer = new LinearLayout(context);
            iconContainer.setOrientation(LinearLayout.VERTICAL);
            iconContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            // The content fills the cell with 8dp margins on the sides and top and 6dp at the
            // bottom.
            iconContainer.setLayoutParams(ScreenUtils.newFrameLayoutParamsWithMargins(-1,-1,
                    Gravity.FILL,
                    ScreenUtils.dpToPxInt(8),ScreenUtils.dpToPxInt(8),ScreenUtils.dpToPxInt(8),ScreenUtils.dpToPxInt(6)));
            addView(iconContainer);
            iconView = ViewFactory.createImageView(activity,
                    ScreenUtils.wrapContentLayoutParams(),
                    null, null);
            iconContainer.addView(iconView);
            // The text color set here is replaced by font_txt_color on every bind.
            nameView = ViewFactory.createTextView(activity,
                    ScreenUtils.newLinearLayoutParamsWithMargins(-2,-2, 0, ScreenUtils.dpToPxInt(5), 0, ScreenUtils.dpToPxInt(2)),
                    "", 0xFFF1F1F1, 14, null);
            nameView.setSingleLine();
            iconContainer.addView(nameView);
            sizeView = ViewFactory.createTextView(activity,
                    ScreenUtils.wrapContentLayoutParams(),
                    "", 0xFFF1F1F1, 12, null);
            iconContainer.addView(sizeView);
        }

        /**
         * Chooses the icon by type, with type 100 reusing the video icon. The size line shows the
         * file count, then the formatted total size in brackets; for example, a count of 12 gives
         * "12 (" + formatted size + ")".
         */
        public void bind(FileScanResult result) {
            item = result;
            if(result.type == 1){//video
                iconView.setBackgroundResource(R.mipmap.res_icon_video);
            }else if(result.type == 2){//music
                iconView.setBackgroundResource(R.mipmap.res_icon_music);
            }else if(result.type == 3){//picture
                iconView.setBackgroundResource(R.mipmap.res_icon_picture);
            }else if(result.type == 4){//gif
                iconView.setBackgroundResource(R.mipmap.res_icon_gif);
            }else if(result.type == 5){//document
                iconView.setBackgroundResource(R.mipmap.res_icon_doc);
            }else if(result.type == 6){//APK
                iconView.setBackgroundResource(R.mipmap.res_icon_apk);
            }else if(result.type == 7){//other
                iconView.setBackgroundResource(R.mipmap.res_icon_other);
            }else if(result.type == 100){
                iconView.setBackgroundResource(R.mipmap.res_icon_video);
            }
            nameView.setText(item.name);
            nameView.setTextColor(getResources().getColor(R.color.font_txt_color));
            sizeView.setText(item.count + " (" + MediaUtils.formatFileSize(item.size) + ")");
            sizeView.setTextColor(getResources().getColor(R.color.font_txt_color));
        }
    }
}
