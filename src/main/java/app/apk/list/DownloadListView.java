/*
 * Shows downloaded videos as a grid of thumbnail tiles, with opening, renaming, multi-select,
 * export and deletion. setTaskInfo turns each scanned download record into a VideoItem;
 * VideoListAdapter binds those items to recycled VideoItemView tiles, and each tile asks the
 * thumbnail loader for its image. Clicks and long clicks drive one shared selection state: the
 * selectionMode flag, selectedCount, the selected flag on each item, and the visibility of the
 * selection bar and export button. Every path out of selection mode resets all of these together.
 * Deletion runs on a worker thread and posts each list change back through the host's handler.
 */
package app.apk.list;

import androidx.documentfile.provider.DocumentFile;
import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import freevideo.video.downloader.videodownloaderforinstagram.R;
import freevideo.video.downloader.videodownloaderforinstagram.primary.LookVideo;

import app.browser.SlideFlipper;
import app.config.AppConfig;
import app.download.DownloadManager;
import app.download.MediaType;
import app.download.MusicManager;
import app.prefs.AppSettings;
import app.prefs.FileScanResult;
import app.ui.Callback;
import app.ui.EventBus;
import app.ui.InputDialog;
import app.ui.PopupDialog;
import app.ui.ScreenUtils;
import app.ui.ToastUtil;
import app.ui.ValueChecker;
import app.ui.ViewFactory;
import app.ui.VideoThumbLoader;
import app.ui2.CrashSafeGridView;
import app.ui2.ExportDialog;
import app.ui2.ExportProgressDialog;
import app.ui2.SwipeDeleteView;
import app.widget.BackButton;

import lion.CLActivity;
import lion.MediaUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * A page of the SlideFlipper. It builds all of its views in the constructor, loads thumbnails
 * while attached, and frees them all when detached.
 */
public class DownloadListView extends LinearLayout implements SlideFlipper.FlipperPage{
    private CLActivity activity;
    private SlideFlipper host;
    /**
     * Holds one VideoItem per entry of taskInfo.items, in the same order, and is what the tiles
     * bind to. It is cleared when the view is detached and rebuilt when it is attached again.
     */
    private ArrayList<VideoItem> items = new ArrayList<VideoItem>();
    /**
     * Set while the view is off the window, so that thumbnails that arrive late are dropped
     * instead of being stored.
     */
    private boolean detached = false;
    private CrashSafeGridView gridView;
    /**
     * Starts at 3, and onLayout sets it to 3 in landscape or 2 in portrait.
     */
    private int columnCount = 3;
    /**
     * Stays 0 until the first layout computes it; every tile's height is set to this value when it
     * is bound.
     */
    private int itemHeight = 0;
    private VideoThumbLoader imageLoader;
    /**
     * True while tiles show check marks; a click then toggles selection instead of opening the
     * file.
     */
    private boolean selectionMode = false;
    /**
     * Counts the items whose selected flag is set. Reaching zero through a click ends selection
     * mode.
     */
    private int selectedCount = 0;
    private ImageView exportButton;
    private FileScanResult taskInfo;
    private VideoListAdapter adapter;

    private ScaleAnimation scaleAnim;
    private SwipeDeleteView selectionBar;
    private PopupDialog popupMenu;
    private View selectedItemView;
    private LinearLayout popupLayout;
    private FrameLayout gridContainer;
    private Handler handler;

    Runnable showCheckTipRunnable;
    /**
     * The byte budget for cached thumbnails, scaled by screen density. At density 2.0 it is
     * 8*1024*1024*2 = 16,777,216 bytes.
     */
    private final int memoryLimit ;
    /**
     * The sum of getByteCount over the thumbnails currently held by items. It rises in
     * imageCallback and falls in recycleBitmap.
     */
    private int cachedBytes = 0;
    /**
     * Run on the handler thread once a delete batch has finished, whether or not it succeeded.
     */
    private Callback onDeleteDone;

    public DownloadListView(CLActivity activity, SlideFlipper host, Callback task) {
        super(activity);
        // The no-argument Handler binds to the looper of the constructing thread. It is used for
        // the delayed tip and for nothing else.
        this.handler = new Handler();
        this.showCheckTipRunnable = new Runnable() {
            @Override
            public void run() {
                DownloadListView.this.showCheckTip();
            }
        };
        // Cast to int after the multiply, so a fractional density gives a whole byte count.
        this.memoryLimit = (int)(8*1024*1024*ScreenUtils.density);
        this.activity = activity;
        this.host = host;
        this.onDeleteDone = task;
        this.initViews();
    }

    /**
     * Frees every thumbnail and then empties the list, so cachedBytes should log as zero unless a
     * bitmap was counted and never attached to an item.
     */
    private void recycleAllBitmaps() {
        if (this.items != null) {
            for (int i = 0; i < this.items.size(); i++) {
                this.recycleBitmap(this.items.get(i));
            }
            this.items.clear();
            ScreenUtils.logInfo("P_memory:" + this.cachedBytes);
        }

    }

    /**
     * Builds the title bar, the grid with its empty-state image, the long-press popup with Rename
     * and Check, the selection bar and the export button. It may also show an ad and, on the first
     * run only, a tip.
     */
    private void initViews() {
        this.setOrientation(VERTICAL);
        FrameLayout titleBar = ViewFactory.createFrameLayout(this.activity, ScreenUtils.newLayoutParams(-1, ScreenUtils.dpToPxInt(45.0F)), 0, null);
        this.addView(titleBar);
        BackButton backButton = new BackButton(this.activity, new Callback() {
            @Override
            public void call() {
                DownloadListView.this.onBackKey();
            }
        });
        // The back button sits at the left edge, centred vertically, and calls onBackKey just as
        // the hardware back key does.
        titleBar.addView(backButton, ScreenUtils.newFrameLayoutParams(-2, -2, 19));
        TextView titleView = ViewFactory.createTextView(this.activity, ScreenUtils.newFrameLayoutParams(-2, -2, 17), this.activity.getResources().getText(R.string.store_video).toString(), this.activity.getResources().getColor(R.color.colorPrimary3), 18.0F, null);
        titleBar.addView(titleView);
        View divider = ViewFactory.createPaddedTextView(this.activity, ScreenUtils.newLayoutParams(-1, 2), -12303292);
        this.addView(divider);
        this.gridContainer = new FrameLayout(this.activity);
        // Weight 1 lets the grid area take all the height left below the title bar.
        this.gridContainer.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParams(-1, -2, 1.0F));
        this.addView(this.gridContainer);
        ImageView emptyView = new ImageView(this.activity);
        emptyView.setLayoutParams(ScreenUtils.newFrameLayoutParams(-2, -2, 17));
        emptyView.setBackgroundResource(R.mipmap.no_data);
        this.gridContainer.addView(emptyView);
        this.gridView = new CrashSafeGridView(this.activity);
        gridView.setMotionEventSplittingEnabled(false);
        this.gridView.setLayoutParams(ScreenUtils.newFrameLayoutParams(-1, -1, 119));
        this.gridView.setCacheColorHint(0);
        // The grid shows the no-data image whenever the adapter count is 0.
        gridView.setEmptyView(emptyView);
        this.gridView.setSelector(new ColorDrawable(0));
        int spacing = ScreenUtils.dpToPxInt(4.0F);
        this.gridView.setHorizontalSpacing(spacing);
        this.gridView.setVerticalSpacing(spacing);
        this.gridView.setPadding(spacing, spacing, spacing, spacing);
        this.adapter = new VideoListAdapter();
        this.gridView.setAdapter(this.adapter);
        this.gridContainer.addView(this.gridView);
        // This popup content is shown by popupMenu on a long press. Both of its rows act on
        // selectedItemView, which the long-press listener sets.
        this.popupLayout = ViewFactory.createColoredLinearLayout(this.activity, null, 1, -1, null);
        this.popupLayout.setClickable(true);
        TextView renameView = ViewFactory.createTextView(this.activity, ScreenUtils.newLayoutParams(ScreenUtils.dpToPxInt(220.0F), ScreenUtils.dpToPxInt(50.0F)), this.activity.getResources().getString(R.string.rename), -16777216, 15.0F, this.renameClickListener);
        renameView.setGravity(19);
        renameView.setPadding(ScreenUtils.dpToPxInt(12.0F), 0, ScreenUtils.dpToPxInt(12.0F), 0);
        this.popupLayout.addView(renameView);
        View menuDivider = ViewFactory.createPaddedTextView(this.activity, ScreenUtils.newLayoutParams(-1, 1), -13553359);
        this.popupLayout.addView(menuDivider);
        TextView checkView = ViewFactory.createTextView(this.activity, ScreenUtils.newLayoutParams(ScreenUtils.dpToPxInt(220.0F), ScreenUtils.dpToPxInt(50.0F)), this.activity.getResources().getString(R.string.check), -16777216, 15.0F, this.checkClickListener);
        checkView.setGravity(19);
        checkView.setPadding(ScreenUtils.dpToPxInt(12.0F), 0, ScreenUtils.dpToPxInt(12.0F), 0);
        this.popupLayout.addView(checkView);
        this.popupMenu = PopupDialog.createViewDialog(this.activity, this.popupLayout);
        // Grows from 20% to full size around the view's own centre over 400 ms. It is shared by
        // the selection bar and the export button.
        this.scaleAnim = new ScaleAnimation(0.2F, 1.0F, 0.2F, 1.0F, 1, 0.5F, 1, 0.5F);
        this.scaleAnim.setDuration(400L);
        this.selectionBar = new SwipeDeleteView(this.activity, this.selectionListener);
        this.selectionBar.setLayoutParams(ScreenUtils.newFrameLayoutParamsWithMargins(-2, -2, 85, 0, 0, ScreenUtils.dpToPxInt(22.0F), ScreenUtils.dpToPxInt(22.0F)));
        // Both the bar and the export button start hidden and appear only in selection mode.
        this.selectionBar.setVisibility(8);
        this.gridContainer.addView(this.selectionBar);
        // Measured with unspecified size only to read its height, so the export button can be
        // placed just above it.
        this.selectionBar.measure(0, 0);
        int height = this.selectionBar.getMeasuredHeight();
        this.exportButton = new ImageView(this.activity);
        this.exportButton.setImageDrawable(ScreenUtils.createPressedStateDrawable(this.activity, R.mipmap.icon_export_normal, R.mipmap.icon_export_click));
        // A bottom margin of 36dp plus the bar's height keeps the export button above the
        // selection bar in the bottom-right corner.
        this.exportButton.setLayoutParams(ScreenUtils.newFrameLayoutParamsWithMargins(-2, -2, 85, 0, 0, ScreenUtils.dpToPxInt(22.0F), ScreenUtils.dpToPxInt(36.0F) + height));
        this.exportButton.setClickable(true);
        this.exportButton.setOnClickListener(this.exportClickListener);
        this.exportButton.setVisibility(8);
        this.gridContainer.addView(this.exportButton);
        int h = AppSettings.getInstance().getRunCount();
        // An ad is shown only when the threshold setting is non-zero and the run count has reached
        // it. For example, a threshold of 3 and a run count of 5 shows it, while a run count of 2
        // does not.
        if (AppSettings.getInstance().getPosVideoState() != 0) {
            if (h >= AppSettings.getInstance().getPosVideoState()) {
                int t = AppSettings.getInstance().getVideoAdsPos();
                int tp = AppSettings.getInstance().getBannerType2();
                AppConfig.showAd(this.activity, this, t, tp, null);
            }
        }
        // The flag is set before the tip is posted, so the tip is shown on a single run at most,
        // even if it never appears.
        if(!AppSettings.getInstance().getBooleanPref("type_video")){
            AppSettings.getInstance().setBooleanPref("type_video",true);
            this.handler.postDelayed(showCheckTipRunnable,300);
        }
    }


    /**
     * Subtracts the size before recycling, because getByteCount cannot be read reliably
     * afterwards. Clearing the field lets bind request a fresh load and keeps a second call from
     * subtracting twice.
     */
    private void recycleBitmap(DownloadListView.VideoItem item) {
        if (item != null && item.thumbnail != null && !item.thumbnail.isRecycled()) {
            this.cachedBytes -= item.thumbnail.getByteCount();
            item.thumbnail.recycle();
            item.thumbnail = null;
        }

    }

    /**
     * The flipper callbacks below need no work from this page.
     */
    @Override
    public void onCovered() {
    }

    @Override
    public void onRevealed() {
    }

    @Override
    public void onShown() {
    }

    /**
     * Exports the selected items in one of two ways. When the config asks for a document tree, the
     * user picks a folder and a progress dialog copies into it. Otherwise the code makes sure
     * write permission is granted first and then calls exportSelected.
     */
    private OnClickListener exportClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (AppConfig.useDocumentTree()) {
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                DownloadListView.this.activity.startActivityForResultWithCallback(intent, 666, new CLActivity.ActivityResultCallback() {
                    @Override
                    public void onResult(int resultCode, Intent data) {
                        // -1 is Activity.RESULT_OK. A cancelled picker or a missing result does
                        // nothing.
                        if (resultCode == -1) {
                            if (data != null) {
                                Uri treeUri = data.getData();
                                DocumentFile targetDir = DocumentFile.fromTreeUri(DownloadListView.this.activity, treeUri);
                                if (targetDir != null) {
                                    // The chosen folder must exist, be a directory and be
                                    // writable, or the export is dropped without a message.
                                    if (targetDir.exists() && targetDir.isDirectory() && targetDir.canWrite()) {
                                        ArrayList exportItems = new ArrayList();

                                        for (int i = 0; i < DownloadListView.this.items.size(); ++i) {
                                            DownloadListView.VideoItem video = DownloadListView.this.items.get(i);
                                            if (video.selected) {
                                                // Selected items whose file is gone are skipped.
                                                // Each target name is the item name plus its format,
                                                // for example "clip" and "MP4" give "clip.MP4".
                                                File file = new File(video.path);
                                                if (file.exists()) {
                                                    ExportDialog.ExportItem exportItem = new ExportDialog.ExportItem();
                                                    exportItem.sourcePath = video.path;
                                                    exportItem.targetName = video.name + "." + video.format;
                                                    exportItems.add(exportItem);
                                                }
                                            }
                                        }

                                        // Unlike exportSelected, this path shows no toast when
                                        // nothing is left, and it leaves selection mode as it is.
                                        if (exportItems.isEmpty()) {
                                            return;
                                        }

                                        ExportProgressDialog progressDialog = new ExportProgressDialog(DownloadListView.this.activity);
                                        progressDialog.setData(targetDir, exportItems);
                                        progressDialog.show();
                                    }
                                }
                            }
                        }
                    }
                });
            } else if (ContextCompat.checkSelfPermission(DownloadListView.this.activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                // Both branches make the same request with the same callback. grantResults[0]
                // refers to the single permission asked for, and 0 means granted.
                if (ActivityCompat.shouldShowRequestPermissionRationale(DownloadListView.this.activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    DownloadListView.this.activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new CLActivity.PermissionCallback() {
                        @Override
                        public void onResult(String[] permissions, int[] grantResults) {
                            if (grantResults[0] == 0) {
                                DownloadListView.this.exportSelected();
                            } else {
                                PopupDialog tipDialog = PopupDialog.createTipDialog(DownloadListView.this.activity, DownloadListView.this.activity.getResources().getString(R.string.tip_open_storage));
                                tipDialog.show();
                            }

                        }
                    });
                } else {
                    DownloadListView.this.activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new CLActivity.PermissionCallback() {
                        @Override
                        public void onResult(String[] permissions, int[] grantResults) {
                            if (grantResults[0] == 0) {
                                DownloadListView.this.exportSelected();
                            } else {
                                PopupDialog tipDialog = PopupDialog.createTipDialog(DownloadListView.this.activity, DownloadListView.this.activity.getResources().getString(R.string.tip_open_storage));
                                tipDialog.show();
                            }

                        }
                    });
                }
            } else {
                // Permission is already granted, so export starts at once.
                DownloadListView.this.exportSelected();
            }

        }
    };

    /**
     * Gathers the selected items whose files still exist and opens ExportDialog with them, or
     * shows a "file not exists" toast when there are none.
     */
    private void exportSelected() {
        ArrayList exportItems = new ArrayList<ExportDialog.ExportItem>();
        for (int j = 0; j < items.size(); j++) {
            DownloadListView.VideoItem video = items.get(j);
            if (video.selected) {
                File file = new File(video.path);
                if (file.exists()) {
                    ExportDialog.ExportItem e = new ExportDialog.ExportItem();
                    e.sourcePath = video.path;
                    e.targetName = video.name + "." + video.format;
                    exportItems.add(e);
                }
            }
        }
        if (exportItems.size() == 0) {
            ToastUtil.show(activity, activity.getResources().getString(R.string.tip_file_not_exists), true);
        } else {

            // The callback leaves selection mode and clears every selected flag. It runs
            // notifyDataSetChanged before clearing the flags, so the tiles are redrawn from the
            // flags as they stand at that moment.
            new ExportDialog(activity, exportItems, new Callback() {
                @Override
                public void call() {
                    selectionMode = false;
                    selectedCount = 0;
                    selectionBar.set_number(0);
                    selectionBar.snapExpanded(false);
                    selectionBar.setVisibility(View.GONE);
                    exportButton.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    for (int i = 0; i < items.size(); i++) {
                        VideoItem video = items.get(i);
                        video.selected = false;
                    }
                }
            }).show();
        }
    }

    /**
     * Maps grid positions straight to indices in items. getItem and getItemId are not used for
     * lookups here.
     */
    private class VideoListAdapter extends BaseAdapter {
        private VideoListAdapter() {
        }

        @Override
        public int getCount() {
            // The count comes from taskInfo.items, which setTaskInfo mirrors into items one to
            // one. A null taskInfo or null item list gives an empty grid.
            return taskInfo == null || taskInfo.items == null ? 0 : taskInfo.items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Tiles are reused by the grid, so bind must reset everything it shows, including the
            // thumbnail and the check mark.
            if (convertView == null) {
                convertView = new DownloadListView.VideoItemView(DownloadListView.this.activity);
            }

            DownloadListView.VideoItemView itemView = (DownloadListView.VideoItemView) convertView;

            // If the position is past the end of items, the tile is bound to the first item
            // instead. The null branch is reached only when items is empty.
            try {
                itemView.bind(DownloadListView.this.items.get(position));
            } catch (IndexOutOfBoundsException ex) {
                if (DownloadListView.this.items.size() > 0) {
                    itemView.bind(DownloadListView.this.items.get(0));
                } else {
                    convertView = null;
                }
            }

            return convertView;
        }
    }

    /**
     * Renames the item under the tile that was long-pressed, through a text dialog prefilled with
     * the current name.
     */
    private OnClickListener renameClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (popupMenu != null && popupMenu.isShowing()) {
                popupMenu.dismiss();
            }

            // selectedItemView was recorded by the long-press listener when it showed the popup.
            final VideoItem item = ((VideoItemView) selectedItemView).item;
            InputDialog inputDialog = InputDialog.showMultiLine(activity, new ValueChecker<String>() {
                @Override
                public boolean accept(String newName, String extra) {
                    // Entering the same name does nothing. A new name is passed to
                    // DownloadManager, written to the item and its task record, shown on the tile
                    // and posted on the event bus with the record's identMd5. accept returns false
                    // in both cases.
                    if (newName.equals(item.name)) {
                        return false;
                    } else {
                        DownloadManager.renameTask(item.taskItem, newName);
                        MediaType.DownloadItem taskItem = item.taskItem;
                        item.taskItem.name = newName;
                        taskItem.name = newName;
                        item.name = newName;
                        ((DownloadListView.VideoItemView) selectedItemView).nameView.setText(newName);
                        EventBus.getInstance().post("group_update_name", 40001, item.taskItem.identMd5, newName);
                        return false;
                    }
                }

                @Override
                public void onFailed(int code, String extra) {
                }
            });
            inputDialog.setButtonTexts(activity.getResources().getString(com.tapjoy.android.R.string.yes), activity.getResources().getString(com.tapjoy.android.R.string.cancel));
            inputDialog.showWithHint(activity.getResources().getString(R.string.rename), item.name, (String) null);
        }
    };

    /**
     * Turns on selection mode from the popup and animates the selection bar and the export button
     * in.
     */
    private OnClickListener checkClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (popupMenu != null && popupMenu.isShowing()) {
                popupMenu.dismiss();
            }

            selectionMode = true;
            selectionBar.setVisibility(VISIBLE);
            selectionBar.startAnimation(scaleAnim);
            exportButton.setVisibility(VISIBLE);
            exportButton.startAnimation(scaleAnim);
            // the long-pressed item becomes the first selected one
            itemClickListener.onClick(selectedItemView);
            // Rebinds every visible tile so that each one shows a check mark.
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * In selection mode a click toggles the tile's item and updates the count shown on the bar.
     * Otherwise a click opens the video, throttled by isClickAllowed.
     */
    private OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (selectionMode) {
                if (view instanceof VideoItemView) {
                    VideoItemView itemView = (VideoItemView) view;
                    // The mark is changed on this tile directly, so a full rebind is needed only
                    // when selection mode ends.
                    itemView.item.selected = !itemView.item.selected;
                    if (itemView.item.selected) {
                        itemView.selectMark.setBackgroundResource(R.mipmap.comm_select_2);
                        ++selectedCount;
                    } else {
                        itemView.selectMark.setBackgroundResource(R.mipmap.comm_select_1);
                        --selectedCount;
                        // Deselecting the last item ends selection mode. It clears the selected
                        // flags on taskInfo.items, not on items, and then rebinds to hide the
                        // marks.
                        if (selectedCount == 0) {
                            selectionMode = false;
                            selectionBar.setExpanded(false);
                            selectionBar.setVisibility(GONE);
                            exportButton.setVisibility(GONE);
                            for (int i = 0; i < taskInfo.items.size(); i++) {
                                taskInfo.items.get(i).selected = false;
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                    selectionBar.set_number(selectedCount);
                }
            } else if (view instanceof VideoItemView) {
                VideoItemView itemView = (VideoItemView) view;
                if (ScreenUtils.isClickAllowed()) {
                    if (itemView.item.format.equals("M3U8")) {
                        // M3U8 downloads are played through the local playlist server
                        Intent intent = new Intent();
                        intent.setClass(activity, LookVideo.class);
                        intent.putExtra("m3u8", true);
                        intent.putExtra("name", itemView.item.name);
                        intent.putExtra("path", "http://127.0.0.1:8200/m3u8/" + itemView.item.path.substring(itemView.item.path.lastIndexOf('/') + 1) + "/plist");
                        activity.startActivity(intent);
                    } else {
                        // Every format other than M3U8 is handed to MediaUtils.openFile.
                        MediaUtils.openFile(activity, itemView.item.path);
                    }
                }
            }
        }
    };

    /**
     * In selection mode a long press cancels the selection outright. Otherwise it opens the
     * Rename/Check popup and remembers the pressed tile for those two actions.
     */
    private OnLongClickListener itemLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (selectionMode) {
                selectionMode = false;
                selectedCount = 0;
                selectionBar.setExpanded(false);
                selectionBar.setVisibility(GONE);
                exportButton.setVisibility(GONE);
                for (VideoItem item : items) {
                    item.selected = false;
                }
                adapter.notifyDataSetChanged();
            } else {
                popupMenu.show();
                selectedItemView = view;
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    };

    /**
     * Handles the selection bar's delete (OK), cancel and collapse events.
     */
    private SwipeDeleteView.ItemActionListener selectionListener = new SwipeDeleteView.ItemActionListener() {
        @Override
        public void onOkClicked() {
            final PopupDialog loadingDialog = PopupDialog.createLoadingDialog(activity);
            loadingDialog.show();
            // The selection is copied on the UI thread, so the worker thread walks a fixed list
            // while items itself changes only on the handler thread.
            final ArrayList<VideoItem> toDelete = new ArrayList<VideoItem>();
            for (VideoItem candidate : items) {
                if (candidate.selected) {
                    toDelete.add(candidate);
                }
            }
            // Deletes every selected item on a worker thread behind a loading dialog. M3U8 items
            // are a directory: each segment's length is summed and the segment deleted, then the
            // directory itself. Other items are a single file, plus the thumbnail the loader cached
            // in AppConfig.thumbDir under the file's path with '/' turned into '_'.
            Thread deleteThread = new Thread() {
                @Override
                public void run() {
                    try {
                        try {
                            for (int idx = 0; idx < toDelete.size(); ++idx) {
                                VideoItem item = toDelete.get(idx);
                                // Checks the flag again, so an item deselected after the copy was
                                // taken is skipped.
                                if (item.selected) {
                                    long freedBytes = 0L;
                                    if (item.format.equals("M3U8")) {
                                        File dir = new File(item.path);
                                        if (dir.exists()) {
                                            File[] segments = dir.listFiles();

                                            for (int j = 0; j < segments.length; ++j) {
                                                File segment = segments[j];
                                                if (segment.exists()) {
                                                    freedBytes += segment.length();
                                                    segment.delete();
                                                }
                                            }

                                            dir.delete();
                                        }
                                    } else {
                                        File file = new File(item.path);
                                        // The length is read before the existence check.
                                        // File.length returns 0 for a missing file, so nothing is
                                        // subtracted for it.
                                        freedBytes = file.length();
                                        if (file.exists()) {
                                            if (file.delete()) {
                                                ScreenUtils.logInfo("delete file success");

                                                file = new File(AppConfig.thumbDir, item.path.replace('/', '_'));
                                                if (file.exists()) {
                                                    if (file.delete()) {
                                                        ScreenUtils.logInfo("delete thum success");
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    final VideoItem removed = item;
                                    final long freed = freedBytes;
                                    // List and bitmap changes run on host.handler's thread, where
                                    // the grid reads them.
                                    host.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            --taskInfo.count;
                                            taskInfo.size -= freed;
                                            // Clamps at zero. For example, a size of 100 after
                                            // freeing 150 becomes 0 instead of -50.
                                            if (taskInfo.size < 0L) {
                                                taskInfo.size = 0L;
                                            }

                                            // Recycled before the item is removed from the list,
                                            // so cachedBytes still accounts for its bitmap.
                                            recycleBitmap(removed);
                                            items.remove(removed);
                                            taskInfo.items.remove(removed.taskItem);
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                    DownloadManager.deleteTask(item.taskItem);
                                }
                            }
                            // Posted after every per-item removal, so the sync and the music
                            // refresh run after the list has been updated.
                            host.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DownloadManager.syncWithServer();

                                    MusicManager vm = DownloadManager.getMusicManager();
                                    if(vm != null) {
                                        vm.refresh();
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            ScreenUtils.logInfo("delete error:" + ex.toString());
                        }

                    } finally {
                        // Handler posts run in order, so this reset runs after all earlier
                        // removals, even when the loop stops early with an exception.
                        host.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (onDeleteDone != null) {
                                    onDeleteDone.call();
                                }

                                loadingDialog.dismiss();
                                selectionMode = false;
                                selectedCount = 0;
                                selectionBar.setVisibility(GONE);
                                selectionBar.setExpanded(false);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            };
            deleteThread.start();
        }

        @Override
        public void onCollapsedChanged(boolean collapsed) {
            if (collapsed) {
                selectionBar.setExpanded(false);
                exportButton.setVisibility(VISIBLE);
            } else {
                exportButton.setVisibility(GONE);
            }

        }

        @Override
        public void onCancelClicked() {
            selectionMode = false;
            selectedCount = 0;
            selectionBar.setExpanded(false);
            selectionBar.setVisibility(View.GONE);
            exportButton.setVisibility(View.GONE);

            for (int i = 0; i < items.size(); i++) {
                VideoItem item = items.get(i);
                item.selected = false;
            }

            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Shows the "can check" tip as a countdown dialog lasting 10000 ms in 1000 ms steps. Any
     * exception from showing it is caught and printed.
     */
    protected void showCheckTip() {
        try{
            PopupDialog dialog = PopupDialog.createCountdownDialog(activity, activity.getResources().getString(R.string.tip_can_check),10000,1000,null);
            dialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stores the scan result and adds one VideoItem per record to items. It appends without
     * clearing, and onAttachedToWindow calls it only when items is empty.
     */
    public void setTaskInfo(FileScanResult result) {
        this.taskInfo = result;
        if(result == null || result.items == null){
            return;
        }
        MediaType.DownloadItem info;
        for(int j = 0;j < taskInfo.items.size();j++){
            info = taskInfo.items.get(j);
            // A major type of 8000 is labelled "M3U8". Every other record gets the suffix for its
            // minor type code.
            String fileType = info.typeMajor == 8000 ? "M3U8" : MediaType.suffixFromCode(info.typeMinor);
            // The display name falls back to the title when the record has no name. The size is
            // formatted from the byte length.
            items.add(new VideoItem(info.name == null ? info.title : info.name, info.path, fileType, MediaUtils.formatFileSize(info.length  ), info.duration, info));
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackKey() {
        // Removes a tip that is still pending, so it cannot pop up over the page that comes back
        // into view.
        this.handler.removeCallbacks(this.showCheckTipRunnable);
        this.host.popView(this);
    }

    /**
     * Creates a new thumbnail loader on each attach, because detaching stops the old one. The list
     * is rebuilt if detaching emptied it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Thumbnails are requested at 118dp square.
        this.imageLoader = new VideoThumbLoader(ScreenUtils.dpToPxInt(118.0F), ScreenUtils.dpToPxInt(118.0F));
        this.detached = false;
        if (this.items != null) {
            int count = this.items.size();
            if (count == 0 && this.taskInfo != null) {
                this.setTaskInfo(this.taskInfo);
            }
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.imageLoader.clearQueue();
        this.imageLoader.stop();
        this.detached = true;
        this.recycleAllBitmaps();

        // The tiles stop referencing the bitmaps that were just recycled, so they cannot be drawn.
        for (int j = 0; j < this.gridView.getChildCount(); ++j) {
            View child = this.gridView.getChildAt(j);
            if (child instanceof VideoItemView) {
                ((VideoItemView) child).thumbView.setImageBitmap((Bitmap) null);
            }
        }

        selectionMode = false;
        selectedCount = 0;
        selectionBar.set_number(0);
        selectionBar.snapExpanded(false);
        selectionBar.setVisibility(View.GONE);
        exportButton.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            if (this.getWidth() > this.getHeight()) {
                this.columnCount = 3;
                this.gridView.setNumColumns(3);
            } else {
                this.columnCount = 2;
                this.gridView.setNumColumns(2);
            }

            // The width minus the 4dp gaps, divided by the number of columns, then scaled to 70%.
            // For example, at 1080 px wide and 3 px/dp in portrait: (1080 - 12*3)/2 = 522, and
            // 522*70/100 = 365 px.
            this.itemHeight = (this.getWidth() - ScreenUtils.dpToPxInt(4.0F) * (this.columnCount + 1)) / this.columnCount;
            this.itemHeight = this.itemHeight * 70 / 100;
        }

    }

    /**
     * Receives loaded thumbnails. It stores each one on the item whose tile still shows it and
     * keeps cachedBytes under memoryLimit.
     */
    private VideoThumbLoader.VideoThumbListener imageCallback = new VideoThumbLoader.VideoThumbListener() {
        @Override
        public void onFail(String path, Object tag) {
        }

        @Override
        public void onLoaded(final String path, final String dir, final Bitmap bitmap, final Object tag) {
            if (!DownloadListView.this.detached) {
                host.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean used = false;

                        int i;
                        View child;
                        for (i = 0; i < gridView.getChildCount(); ++i) {
                            child = gridView.getChildAt(i);
                            if (child instanceof VideoItemView) {
                                VideoItemView itemView = (VideoItemView) child;
                                // The tag is the VideoItem passed by bind, compared by identity. A
                                // tile already rebound to another item, or an item that already
                                // has a thumbnail, does not take the bitmap.
                                if (itemView.item == tag && itemView.item.path.equals(path)) {
                                    if (itemView.item.thumbnail == null) {
                                        itemView.item.thumbnail = bitmap;
                                        itemView.thumbView.setImageBitmap(itemView.item.thumbnail);
                                        cachedBytes += bitmap.getByteCount();
                                        ScreenUtils.logInfo("P_memory:" + cachedBytes);
                                        used = true;
                                        break;
                                    }
                                }
                            }
                        }

                        // over the limit: free thumbnails of items that are off screen
                        if (cachedBytes > memoryLimit) {
                            // The variable i is reused here to hold the first visible position.
                            i = gridView.getFirstVisiblePosition();
                            int last = gridView.getLastVisiblePosition();

                            // Walks from the end of the list, skipping visible positions and
                            // freeing the rest until the total drops below the limit. For example,
                            // with positions 4 to 9 visible, indices above 9 are freed first, then
                            // 3 down to 0.
                            for (int k = items.size() - 1; k >= 0; --k) {
                                if (k < i || k > last) {
                                    DownloadListView.VideoItem item = items.get(k);
                                    recycleBitmap(item);
                                    if (cachedBytes < memoryLimit) {
                                        break;
                                    }
                                }
                            }
                        }

                        // A bitmap that no tile took is recycled at once, since nothing else holds
                        // it.
                        if (!used) {
                            bitmap.recycle();
                        }

                    }
                });
            }

        }
    };

    /**
     * One grid tile: a centre-cropped thumbnail, the name at the top clipped to two lines, an info
     * bar at the bottom and a check mark in the bottom-right corner.
     */
    private class VideoItemView extends FrameLayout {
        private DownloadListView.VideoItem item;
        private TextView nameView;
        private TextView sizeView;
        private TextView timeView;
        private TextView extraView;
        private ImageView thumbView;
        private ImageView selectMark;

        public VideoItemView(Context context) {
            super(context);
            this.setClickable(true);
            this.setLongClickable(true);
            this.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
            // Every tile shares the page's click and long-click listeners, which find the item
            // through the tile's item field.
            this.setOnClickListener(itemClickListener);
            this.setOnLongClickListener(DownloadListView.this.itemLongClickListener);
            this.thumbView = ViewFactory.createImageView(DownloadListView.this.activity, ScreenUtils.newFrameLayoutParams(-1, -1, 119), null, null);
            this.thumbView.setBackgroundColor(-7829368);
            this.thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            this.addView(this.thumbView);
            this.nameView = ViewFactory.createTextView(DownloadListView.this.activity, ScreenUtils.newFrameLayoutParams(-1, -2, 51), "", -1, 12.0F, null);
            this.nameView.setMaxLines(2);
            this.nameView.setEllipsize(TextUtils.TruncateAt.END);
            this.nameView.setBackgroundColor(-1442840576);
            this.nameView.setPadding(ScreenUtils.dpToPxInt(3.0F), ScreenUtils.dpToPxInt(3.0F), ScreenUtils.dpToPxInt(3.0F), ScreenUtils.dpToPxInt(3.0F));
            this.addView(this.nameView);
            LinearLayout infoBar = ViewFactory.createLinearLayout(DownloadListView.this.activity, ScreenUtils.newFrameLayoutParams(-1, -2, 80), 0, null);
            infoBar.setPadding(ScreenUtils.dpToPxInt(4.0F), ScreenUtils.dpToPxInt(3.0F), ScreenUtils.dpToPxInt(4.0F), ScreenUtils.dpToPxInt(3.0F));
            infoBar.setGravity(16);
            infoBar.setBackgroundColor(-1157627904);
            this.addView(infoBar);
            this.sizeView = ViewFactory.createTextView(DownloadListView.this.activity, ScreenUtils.newLayoutParams(-2, -2), "", -1, 12.0F, null);
            infoBar.addView(this.sizeView);
            // The 2px-wide separators with 6dp side margins divide the three info texts.
            View firstSeparator = ViewFactory.createPaddedTextView(DownloadListView.this.activity, ScreenUtils.newLinearLayoutParamsWithMargins(2, -1, ScreenUtils.dpToPxInt(6.0F), 0, ScreenUtils.dpToPxInt(6.0F), 0), -16777216);
            infoBar.addView(firstSeparator);
            this.timeView = ViewFactory.createTextView(DownloadListView.this.activity, ScreenUtils.newLinearLayoutParams(-2, -2), "", -1, 12.0F, null);
            infoBar.addView(this.timeView);
            View secondSeparator = ViewFactory.createPaddedTextView(DownloadListView.this.activity, ScreenUtils.newLinearLayoutParamsWithMargins(2, -1, ScreenUtils.dpToPxInt(6.0F), 0, ScreenUtils.dpToPxInt(6.0F), 0), -16777216);
            infoBar.addView(secondSeparator);
            this.extraView = ViewFactory.createTextView(DownloadListView.this.activity, ScreenUtils.newLinearLayoutParams(-2, -2), "", -1, 12.0F, null);
            infoBar.addView(this.extraView);
            this.selectMark = new ImageView(context);
            this.selectMark.setLayoutParams(ScreenUtils.newFrameLayoutParamsWithMargins(ScreenUtils.dpToPxInt(30.0F), ScreenUtils.dpToPxInt(30.0F), 85, 0, 0, ScreenUtils.dpToPxInt(8.0F), ScreenUtils.dpToPxInt(8.0F)));
            this.addView(this.selectMark);
        }

        /**
         * Points the tile at an item and refreshes every part of it. The height comes from
         * itemHeight, and the check mark appears only in selection mode, showing the item's
         * selected state.
         */
        public void bind(DownloadListView.VideoItem videoItem) {
            this.item = videoItem;
            AbsListView.LayoutParams params = (AbsListView.LayoutParams) this.getLayoutParams();
            params.width = -1;
            params.height = DownloadListView.this.itemHeight;
            this.setLayoutParams(params);
            if (selectionMode) {
                this.selectMark.setVisibility(VISIBLE);
                if (this.item.selected) {
                    this.selectMark.setBackgroundResource(R.mipmap.comm_select_2);
                } else {
                    this.selectMark.setBackgroundResource(R.mipmap.comm_select_1);
                }

            } else {
                this.selectMark.setVisibility(GONE);
            }
            this.nameView.setText(this.item.name);
            // The three info texts show, in order, the format, the size text and the duration
            // text.
            this.sizeView.setText(this.item.format);
            this.timeView.setText(this.item.sizeText);
            this.extraView.setText(this.item.timeText);
            // Cleared first, so a reused tile never shows the previous item's thumbnail while a
            // new one loads.
            this.thumbView.setImageBitmap((Bitmap) null);
            if (this.item.thumbnail != null) {
                this.thumbView.setImageBitmap(this.item.thumbnail);
            } else if (this.item.path != null && this.item.name != null && AppConfig.thumbDir != null) {
                DownloadListView.this.imageLoader.load(this.item.path, AppConfig.thumbDir.getAbsolutePath(), this.item, DownloadListView.this.imageCallback);
            }

        }
    }

    /**
     * The display state for one download. It holds the text shown on the tile, the selection flag,
     * the cached thumbnail counted in cachedBytes, and the task record used for renaming and
     * deletion.
     */
    private class VideoItem {
        public String name;
        public String path;
        public boolean selected = false;
        public String format;
        public String sizeText;
        public String timeText;
        public Bitmap thumbnail;
        public MediaType.DownloadItem taskItem;
        /**
         * The thumbnail and selected flag start empty and false and are filled in later by the
         * loader and by clicks.
         */
        public VideoItem(String name, String path, String format, String sizeText, String timeText, MediaType.DownloadItem taskItem) {
            this.name = name;
            this.path = path;
            this.format = format;
            this.sizeText = sizeText;
            this.timeText = timeText;
            this.taskItem = taskItem;
        }
    }
}
