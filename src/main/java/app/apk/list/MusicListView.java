/*
 * Shows the scanned music files as a list, with a playback bar at the bottom and a long-press menu
 * that renames an item or enters a selection mode for export and delete. setMusicList hands in the
 * FileScanResult, and the adapter and every action then read and change its items list in place,
 * using each item's selected flag as the selection state. Playback state comes from the music
 * manager through playbackListener, which is registered when the view attaches and removed when it
 * detaches. A handler ticks once a second to refresh the position text, and it also carries
 * results from the delete worker thread back to the UI thread. selectionMode, selectedCount, the
 * selected flags and selectedView are shared by the click listeners and are reset together on
 * cancel, export, delete, long-press and detach.
 */
package app.apk.list;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import app.prefs.AppSettings;
import app.prefs.FileScanResult;
import app.download.DownloadManager;
import app.download.MediaType;
import app.download.MediaType.DownloadItem;
import app.download.MusicManager;
import app.ui.Callback;
import app.ui.EventBus;
import app.ui.InputDialog;
import app.ui.PopupDialog;
import app.ui.PopupDialog2;
import app.ui.ScreenUtils;
import app.ui.ToastUtil;
import app.ui.ValueChecker;
import app.ui.ViewFactory;
import app.ui2.ExportDialog;
import app.ui2.ExportDialog.ExportItem;
import app.ui2.SwipeDeleteView;
import app.browser.SlideFlipper;
import app.widget.BackButton;
import app.config.AppConfig;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

import lion.CLActivity;
import lion.CLActivity.PermissionCallback;
import lion.MediaUtils;

import static app.ui.ScreenUtils.createPressedStateDrawableFromDrawables;
import static app.ui.ScreenUtils.dpToPxInt;
import static app.ui.ScreenUtils.logInfo;
import static app.ui.ScreenUtils.newFrameLayoutParams;
import static app.ui.ScreenUtils.newFrameLayoutParamsWithMargins;
import static app.ui.ScreenUtils.newLayoutParams;
import static app.ui.ScreenUtils.newLinearLayoutParams;
import static app.ui.ScreenUtils.newLinearLayoutParamsWithMargins;
import static app.ui.ScreenUtils.newWeightedLinearLayoutParams;
import static app.ui.ScreenUtils.newWeightedLinearLayoutParamsWithMargins;
import static app.ui.ScreenUtils.wrapContentLayoutParams;
import static app.ui.ViewFactory.createFrameLayout;
import static app.ui.ViewFactory.createImageView;
import static app.ui.ViewFactory.createLinearLayout;
import static app.ui.ViewFactory.createPaddedTextView;
import static app.ui.ViewFactory.createTextView;

/**
 * A page shown by a SlideFlipper. Pressing back, or the header's back button, pops it from that
 * controller.
 */
public class MusicListView extends LinearLayout implements SlideFlipper.FlipperPage {
    private CLActivity activity;
    private SlideFlipper controller;
    /**
     * Stays null until setMusicList is called. The adapter, selection, export and delete paths all
     * read and change its items list and counters directly.
     */
    private FileScanResult musicList;

    private ImageView playButton, nextButton;
    private TextView titleText, subtitleText;
    private LinearLayout bottomBar;
    private ListView listView;
    private ItemAdapter adapter;
    private SwipeDeleteView selectBar;
    private ImageView exportButton;
    private ScaleAnimation scaleAnimation;
    private PopupDialog menuDialog;
    private LinearLayout menuLayout;

    private boolean selectionMode = false; // 选择模式
    /**
     * Changes only when a row is tapped in selection mode. Every path that leaves selection mode
     * puts it back to zero.
     */
    private int selectedCount = 0;         // 选择数量
    /**
     * Set by onPlayStateChanged. While it is true, nextClickListener stops playback instead of
     * skipping to the next song.
     */
    private boolean isPaused = false;      // 未播放时，下一首按钮改为停止
    /**
     * Formatted once per song in onSongChanged, then reused by every ticker update, so the
     * duration is not fetched again each second.
     */
    private String durationText = "00:00";

    /**
     * Called on the UI thread after a delete batch finishes, once the server sync has run. It may
     * be null.
     */
    private Callback callback;

    /**
     * Export needs write-external-storage. If it is already granted, export runs at once;
     * otherwise the permission is requested and export runs only if it is granted, and a tip
     * dialog explains a refusal.
     */
    private OnClickListener exportClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Whichever way the rationale check goes, the request and the handling of its
                // result are the same.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    activity.requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            new PermissionCallback() {
                                @Override
                                public void onResult(String[] permissions, int[] grantResults) {
                                    // PackageManager.PERMISSION_GRANTED is 0, so this tests
                                    // whether the single requested permission was granted.
                                    if (grantResults[0] == 0) {
                                        exportSelected();
                                    }
                                    else {
                                        PopupDialog.createTipDialog(activity,
                                                activity.getResources().getString(R.string.tip_open_storage)).show();
                                    }
                                }
                            });
                } else {
                    activity.requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            new PermissionCallback() {
                                @Override
                                public void onResult(String[] permissions, int[] grantResults) {
                                    if (grantResults[0] == 0) {
                                        exportSelected();
                                    }
                                    else {
                                        PopupDialog.createTipDialog(activity,
                                                activity.getResources().getString(R.string.tip_open_storage)).show();
                                    }
                                }
                            });
                }
            } else {
                logInfo("write external storage is granted");
                exportSelected();
            }
        }
    };

    /**
     * Keeps the activity for permission requests, resources and dialogs, and the controller for
     * popping this page. The whole view tree is built here, before any music list is set.
     */
    public MusicListView(CLActivity context,
                         SlideFlipper controller, Callback callback) {
        super(context);
        this.activity = context;
        this.controller = controller;
        this.callback = callback;

        initViews();
    }

    /**
     * Children are added top to bottom in order: header, divider, optional top ad, list area
     * (list, empty image, floating select bar and export button), divider, then the playback bar.
     * The optional bottom ad comes last. The long-press menu dialog and the shared scale animation
     * are built here but not added to the view.
     */
    private void initViews(){
        setOrientation(LinearLayout.VERTICAL);

        FrameLayout frameLayout = createFrameLayout(activity,
                newLayoutParams(-1, dpToPxInt(45)), 0, null);
        addView(frameLayout);

        BackButton backButton = new BackButton(activity, new Callback() {
            @Override
            public void call() {
                onBackKey();
            }
        });
        frameLayout.addView(backButton,
                newFrameLayoutParams(-2, -2, Gravity.LEFT | Gravity.CENTER_VERTICAL));

        frameLayout.addView(createTextView(activity, newFrameLayoutParams(-2, -2, Gravity.CENTER),
                activity.getResources().getText(R.string.store_music).toString(),
                activity.getResources().getColor(R.color.colorPrimary3), 18f, null));

        addView(createPaddedTextView(activity, newLayoutParams(-1, 2),
                activity.getResources().getColor(R.color.colorPrimary3)));

        // The ad setting decides where the banner goes: 0 adds it here, between the header divider
        // and the list, and 1 adds it at the very end.
        int posAds = AppSettings.getInstance().getAdsPos();
        if(posAds == 0) {
            int runCount = AppSettings.getInstance().getRunCount();
            // A state of 0 disables the ad. Otherwise the app must have run at least that many
            // times: with a state of 3, a run count of 2 shows nothing and a run count of 3 shows
            // the banner.
            if(AppSettings.getInstance().getPosMusicState() != 0
                    && runCount >= AppSettings.getInstance().getPosMusicState()) {
                int bannerType = AppSettings.getInstance().getBannerType();
                AppConfig.showAd(activity, this, 1, bannerType, null);
            }
        }

        FrameLayout layout = new FrameLayout(activity);
        // A weight of 1 lets the list area fill whatever height the header, dividers and playback
        // bar leave over.
        layout.setLayoutParams(newWeightedLinearLayoutParams(-1, -2, 1));
        addView(layout);

        ImageView view = new ImageView(activity);
        view.setLayoutParams(newFrameLayoutParams(-2, -2, Gravity.CENTER));
        view.setBackgroundResource(R.mipmap.no_data);
        layout.addView(view);

        listView = new ListView(activity);
        listView.setLayoutParams(ScreenUtils.matchParentLayoutParams());
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setDivider(new ColorDrawable(activity.getResources()
                .getColor(R.color.colorDivide)));
        listView.setDividerHeight(1);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The ListView shows this image while the adapter count is 0, which includes the time
        // before setMusicList is called.
        listView.setEmptyView(view);
        adapter = new ItemAdapter();
        listView.setAdapter(adapter);
        layout.addView(listView);

        // Field initializers run before the constructor body, so selectBarListener and the other
        // listener fields are already set when this runs.
        selectBar = new SwipeDeleteView(activity, selectBarListener);
        selectBar.setLayoutParams(newFrameLayoutParamsWithMargins(
                -2, -2, Gravity.RIGHT | Gravity.BOTTOM,
                0, 0, dpToPxInt(22), dpToPxInt(22)));
        selectBar.setVisibility(GONE);
        layout.addView(selectBar);
        // A measure spec of 0 means UNSPECIFIED, so this yields the bar's natural height even
        // though it is GONE and not yet laid out.
        selectBar.measure(0, 0);
        int selectBarHeight = selectBar.getMeasuredHeight();

        exportButton = new ImageView(activity);
        Drawable stateDrawable = ScreenUtils.createPressedStateDrawable(activity,
                R.mipmap.icon_export_normal, R.mipmap.icon_export_click);
        exportButton.setImageDrawable(stateDrawable);
        // The bottom margin is 36dp plus the select bar's height, which puts the export button
        // 14dp above the bar, whose own bottom margin is 22dp. For example, at 2px per dp and a
        // bar 120px tall, the margin is 72 + 120 = 192px.
        exportButton.setLayoutParams(newFrameLayoutParamsWithMargins(
                -2, -2, Gravity.RIGHT | Gravity.BOTTOM,
                0, 0, dpToPxInt(22), dpToPxInt(22 + 14) + selectBarHeight));
        exportButton.setClickable(true);
        exportButton.setOnClickListener(exportClickListener);
        exportButton.setVisibility(GONE);
        layout.addView(exportButton);

        addView(createPaddedTextView(activity, newLinearLayoutParams(-1, 1), -13553359));


        // Its visibility follows the current song: onSongChanged hides it when there is no song
        // and shows it when there is one.
        bottomBar = createLinearLayout(activity, newLayoutParams(-1, -2),
                0, null);
        bottomBar.setBackgroundColor(-15394789);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        addView(bottomBar);

        LinearLayout linear1 = createLinearLayout(activity, newWeightedLinearLayoutParamsWithMargins(
                        -2, -2, 1, dpToPxInt(12), dpToPxInt(8),
                        dpToPxInt(8), dpToPxInt(8)),
                LinearLayout.VERTICAL, null);
        bottomBar.addView(linear1);

        // The title is held to one line and cut with an ellipsis. The subtitle below it shows
        // "position - duration".
        titleText = createTextView(activity, newLinearLayoutParams(-1, -2),
                "", -6184543, 14f, null);
        titleText.setSingleLine();
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        subtitleText = createTextView(activity, newLinearLayoutParams(-1, -2),
                "", -6184543, 12f, null);
        linear1.addView(titleText);
        linear1.addView(subtitleText);

        // No image is set here. onPlayStateChanged picks the play or pause icon when the view
        // attaches.
        playButton = createImageView(activity,
                newLinearLayoutParamsWithMargins(-2, -2,
                        dpToPxInt(16), 0, dpToPxInt(16), 0), null, playClickListener);
        bottomBar.addView(playButton);

        // Its icon switches between next and stop with the play state, matching what
        // nextClickListener does.
        nextButton = createImageView(activity,
                newLinearLayoutParamsWithMargins(-2, -2,
                        0, 0, dpToPxInt(22), 0), activity.getResources().getDrawable(R.mipmap.icon_music_next),
                nextClickListener);
        bottomBar.addView(nextButton);

        // The long-press menu has two rows, rename and check, split by a divider. Both row
        // listeners act on selectedView, which the long-press records.
        menuLayout = ViewFactory.createColoredLinearLayout(activity,
                null, LinearLayout.VERTICAL, -1, null);
        menuLayout.setClickable(true);

        TextView textView = createTextView(activity, newLayoutParams(dpToPxInt(220), dpToPxInt(50)),
                activity.getResources().getString(R.string.rename), Color.BLACK, 15f,
                renameClickListener);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textView.setPadding(dpToPxInt(12), 0, dpToPxInt(12), 0);
        menuLayout.addView(textView);

        menuLayout.addView(ViewFactory.createPaddedTextView(
                activity, newLayoutParams(-1, 1), -13553359));

        textView = createTextView(activity, newLayoutParams(dpToPxInt(220), dpToPxInt(50)),
                activity.getResources().getString(R.string.check), Color.BLACK, 15f,
                checkClickListener);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textView.setPadding(dpToPxInt(12), 0, dpToPxInt(12), 0);
        menuLayout.addView(textView);

        menuDialog = PopupDialog.createViewDialog(activity, menuLayout);

        // One animation is shared by the select bar and the export button. It grows each from 20%
        // to full size about its own centre over 400 ms.
        scaleAnimation =new ScaleAnimation(0.2f, 1f, 0.2f, 1f,
                Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
        scaleAnimation.setDuration(400);

        // The bottom banner position, appended after the playback bar, with the same run-count
        // gate as the top one.
        if(posAds == 1) {
            int runCount = AppSettings.getInstance().getRunCount();
            if(AppSettings.getInstance().getPosMusicState() != 0
                    && runCount >= AppSettings.getInstance().getPosMusicState()) {
                int bannerType = AppSettings.getInstance().getBannerType();
                AppConfig.showAd(activity, this, 0, bannerType, null);
            }
        }
    }


    // 导出到外部
    private void exportSelected() {
        // Only items that are selected and whose file still exists become export entries. Selected
        // items with missing files are skipped without notice unless none are left.
        ArrayList<ExportItem> items = new ArrayList<>();
        for (int i = 0; i < musicList.items.size(); ++i) {
            DownloadItem item = musicList.items.get(i);
            if (!item.selected) {
                continue;
            }

            if (new File(item.path).exists()) {
                ExportItem exportItem = new ExportItem();
                exportItem.sourcePath = item.path;
                exportItem.targetName = item.name;
                // A missing custom name falls back to the title; the extension from the item's
                // format code is added unless the name already ends with it.
                if (exportItem.targetName == null) {
                    exportItem.targetName = item.title;
                }
                String suffix = "." + MediaType.suffixFromCode(item.typeMinor);
                // For example, if the suffix were ".mp3", the name "song" becomes "song.mp3" and
                // "song.mp3" stays as it is.
                if (!exportItem.targetName.endsWith(suffix)) {
                    exportItem.targetName += suffix;
                }
                items.add(exportItem);
            }
        }

        // Nothing exportable is left, so a toast is shown and selection mode stays on.
        if (items.size() == 0) {
            ToastUtil.show(activity,
                    activity.getResources().getString(R.string.tip_file_not_exists), true);
            return;
        }

        // Selection is cleared only from the dialog's completion callback. While the dialog is
        // open, the selection and the bar stay as they are.
        new ExportDialog(activity, items, new Callback() {
            @Override
            public void call() {
                // 导出完成后，清除选择
                selectionMode = false;
                // Everything that represents the selection is reset together: mode, count, the
                // bar's number and expansion, both floating controls, and every item flag.
                selectedCount = 0;
                selectBar.set_number(0);
                selectBar.snapExpanded(false);
                selectBar.setVisibility(GONE);
                exportButton.setVisibility(GONE);

                adapter.notifyDataSetChanged();

                for (int i = 0; i < musicList.items.size(); ++i) {
                    DownloadItem item = musicList.items.get(i);
                    item.selected = false;
                }
            }
        }).show();
    }

    /**
     * Only swaps the reference and does not notify the adapter. The list is refreshed on the next
     * attach, which calls notifyDataSetChanged, or on any later change notice.
     */
    public void setMusicList(FileScanResult result) {
        musicList = result;
    }

    /**
     * Toggles playback and does nothing when no music manager exists.
     */
    private OnClickListener playClickListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            MusicManager manager = DownloadManager.getMusicManager();
            if(manager == null) {
                return;
            }
            manager.togglePlayback();
        }
    };

    /**
     * Stops playback while paused and skips to the next song while playing. It does nothing when
     * no music manager exists.
     */
    private OnClickListener nextClickListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            MusicManager manager = DownloadManager.getMusicManager();
            if(manager == null) {
                return;
            }
            if(isPaused) {
                manager.stopPlayback();
                return;
            }

            manager.playNext();
        }
    };

    /**
     * Message 1000 is a self-repeating one-second ticker that writes the current position and the
     * cached duration into the subtitle. Removing message 1000 stops it, which happens on pause,
     * on detach and just before a song change restarts it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    MusicManager manager = DownloadManager.getMusicManager();
                    int pos = manager.getCurrentPosition();
                    subtitleText.setText(MediaUtils.formatClock(pos)
                            + " - " + durationText);
                    // Queues the next tick, so the chain runs until something removes message
                    // 1000.
                    handler.sendEmptyMessageDelayed(1000, 1000);
                    break;
            }
        }
    };
    // 重命名
    private OnClickListener renameClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The menu is closed first, then the rename acts on the row recorded by the last
            // long-press.
            if (menuDialog != null && menuDialog.isShowing()) {
                menuDialog.dismiss();
            }

            // Rows are recycled, so the item is read from selectedView's current binding at the
            // moment of the click.
            final DownloadItem item = ((ItemView) selectedView).item;
            String initialName = item.name;
            // An item with no custom name, null or empty, offers its title as the starting text.
            if (initialName == null || initialName.isEmpty()) {
                initialName = ((ItemView) selectedView).item.title;
            }

            final String defaultName = initialName;
            InputDialog.showMultiLine(activity, new ValueChecker<String>() {
                @Override
                public boolean accept(String value, String errInfo) {
                    // Confirming the unchanged name does nothing.
                    if (value.equals(defaultName)) {
                        return false;
                    }

                    // The download task, the in-memory item and the visible row are all updated
                    // with the new name, so the list shows it without a rebind.
                    DownloadManager.renameTask(item, value);
                    item.name = value;
                    ((ItemView) selectedView).titleText.setText(value);

                    // Other parts of the app receive the new name along with the item's identMd5,
                    // which tells them which item changed.
                    EventBus.getInstance().post("group_update_name",
                            40001,
                            item.identMd5,
                            value);
                    // The result is false on both paths, whether the rename happened or was
                    // skipped.
                    return false;
                }

                @Override
                public void onFailed(int errId, String errInfo) {

                }
            }).setButtonTexts(activity.getResources().getString(com.tapjoy.android.R.string.yes),
                    activity.getResources().getString(com.tapjoy.android.R.string.cancel))
                    .showWithHint(activity.getResources().getString(R.string.rename),
                            initialName, null);
        }
    };
    // 选择
    private OnClickListener checkClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (menuDialog != null && menuDialog.isShowing()) {
                menuDialog.dismiss();
            }

            // selectionMode has to be true before the click below is forwarded. Otherwise
            // itemClickListener would start playing the row instead of selecting it.
            selectionMode = true;
            selectBar.setVisibility(VISIBLE);
            selectBar.startAnimation(scaleAnimation);
            exportButton.setVisibility(VISIBLE);
            exportButton.startAnimation(scaleAnimation);

            // Sends the long-pressed row through the normal tap handling, so it becomes the first
            // selected item and the count becomes 1.
            itemClickListener.onClick(selectedView);

            // Rebinds every row so each one shows its check icon in the new mode.
            adapter.notifyDataSetChanged();
        }
    };

    private MusicManager.MusicCallback playbackListener = new MusicManager.MusicCallback() {
        @Override
        public void onSongChanged(DownloadItem song) {
            // The list is refreshed on every song change, including a change to no song.
            adapter.notifyDataSetChanged();

            // With no current song the bar is hidden and the ticker is not restarted.
            if(song == null) {
                bottomBar.setVisibility(GONE);
                return;
            }

            bottomBar.setVisibility(VISIBLE);

            String name = song.name;
            // The displayed name falls back to the title when the custom name is null or empty.
            if(name == null || name.isEmpty()) {
                name = song.title;
            }
            titleText.setText(name);

            MusicManager manager = DownloadManager.getMusicManager();
            // The duration is read once for the new song and cached for the ticker.
            durationText = MediaUtils.formatClock(manager.getDuration());
            subtitleText.setText("00:00" + " - " + durationText);

            // Clearing pending ticks before sending one keeps a single self-repeating chain. Two
            // chains would each re-post and refresh twice per second.
            handler.removeMessages(1000);
            handler.sendEmptyMessage(1000);
        }

        @Override
        public void onPlayStateChanged(int state) {
            // 2：播放中；0、1：未播放
            switch (state) {
                // State 2 means playing: the ticker starts, the pause icon shows, and next means
                // skip.
                case 2:
                    handler.sendEmptyMessage(1000);

                    playButton.setImageDrawable(
                            activity.getResources().getDrawable(R.mipmap.icon_music_pause));
                    nextButton.setImageDrawable(
                            activity.getResources().getDrawable(R.mipmap.icon_music_next));
                    isPaused = false;
                    break;

                // States 0 and 1 mean not playing: the ticker stops, the play icon shows, and the
                // next button becomes a stop button.
                case 0:
                case 1:
                    handler.removeMessages(1000);
                    playButton.setImageDrawable(
                            activity.getResources().getDrawable(R.mipmap.icon_music_play));
                    nextButton.setImageDrawable(
                            activity.getResources().getDrawable(R.mipmap.icon_music_stop));
                    isPaused = true;
                    break;
            }
        }

        // Playlist changes need no work here, because the list is driven by musicList and not by
        // the manager's playlist.
        @Override
        public void onPlaylistChanged() {
        }
    };

    // 选择模式工具条回调
    private SwipeDeleteView.ItemActionListener selectBarListener = new SwipeDeleteView.ItemActionListener() {
        // 取消
        @Override
        public void onCancelClicked() {
            // Cancelling leaves selection mode and clears every item flag, then rebinds so the
            // check icons disappear.
            selectionMode = false;
            selectedCount = 0;
            selectBar.setVisibility(GONE);
            exportButton.setVisibility(GONE);
            selectBar.setExpanded(false);
            for (int i = 0; i < musicList.items.size(); ++i) {
                DownloadItem item = musicList.items.get(i);
                item.selected = false;
            }
            adapter.notifyDataSetChanged();
        }

        // 删除选中项
        @Override
        public void onOkClicked() {
            // A loading dialog covers the work, which runs on a separate thread. The dialog is
            // dismissed in the finally block, so it closes even if the deletion throws.
            final PopupDialog dialog = PopupDialog.createLoadingDialog(activity);
            dialog.show();

            // 使用独立线程来删除选择
            final ArrayList<DownloadItem> pending = new ArrayList<>(musicList.items);
            // The worker walks a copy of the list. musicList.items itself changes only on the UI
            // thread, through the posted runnables.
            new Thread() {
                @Override
                public void run() {
                    // Each selected item is handled in turn: stop it if it is playing, delete its
                    // file and thumbnail, delete its task, then remove it from the list on the UI
                    // thread.
                    try {
                        // 遍历所有项目，删除选择的项目
                        for (int i = 0; i < pending.size(); ++i) {
                            DownloadItem item = pending.get(i);
                            // 不是选中的
                            if (!item.selected) {
                                // Items that are not selected stay in the copy and are stepped
                                // over.
                                continue;
                            }
                            // 当前正在播放
                            MusicManager manager = DownloadManager.getMusicManager();
                            // The manager is queried from the worker thread. If the item is the
                            // current song, stopping is posted to the UI thread and the worker
                            // waits 200 ms before touching the file.
                            DownloadItem info = manager.getCurrentMusic();
                            if(info != null
                                    && info.identMd5.equals(item.identMd5)) {
                                // 停止播放
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MusicManager manager = DownloadManager.getMusicManager();
                                        manager.stopPlayback();
                                    }
                                });
                                // 线程要等待一下
                                Thread.sleep(200);
                            }
                            // 文件存在则删除
                            File file = new File(item.path);
                            // A missing file is not an error; the task and the list entry are
                            // removed either way.
                            if (file.exists()) {
                                if(file.delete()) {
                                    logInfo("delete file success");
                                }
                            }
                            // 缩略图
                            file = new File(AppConfig.thumbDir, item.path.replace('/', '_'));
                            // The thumbnail is looked up in AppConfig.thumbDir under the item path
                            // with every '/' turned into '_', so "/sdcard/a.mp3" maps to
                            // "_sdcard_a.mp3".
                            if (file.exists()) {
                                if(file.delete()) {
                                    logInfo("delete thum success");
                                }
                            }
                            // 任务删除
                            DownloadManager.deleteTask(item);
                            // 清除列表(注意下标)
                            pending.remove(item);
                            // A final copy is needed to capture the item in the runnable. On the
                            // UI thread the item leaves the list, and the list's count and total
                            // size drop by one item and by its length.
                            final DownloadItem removed = item;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    musicList.items.remove(removed);
                                    musicList.count--;
                                    musicList.size -= removed.length;
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            // Removing the item shifts the next one into slot i, so i is stepped
                            // back. With [A selected, B], removing A at i=0 leaves [B]; i becomes
                            // -1 and then 0, so B is checked.
                            i--;
                        }

                        // Runs only if the loop finishes without an exception. It syncs with the
                        // server, then calls the owner's callback and refreshes the music manager
                        // if one exists.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DownloadManager.syncWithServer();

                                if (callback != null) {
                                    callback.call();
                                }
                                MusicManager manager = DownloadManager.getMusicManager();
                                if (manager != null) {
                                    manager.refresh();
                                }
                            }
                        });
                    }
                    catch (Exception e) {
                        // An exception ends the loop early. The items already processed stay
                        // deleted, and the finally block still resets the UI.
                        logInfo("delete error:" + e.toString());
                    }
                    finally {
                        // Posted last, so on the handler's queue it runs after the removal
                        // runnables the loop posted before it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();

                                // 清除选择
                                selectionMode = false;
                                // Selection mode, count and bar are reset here. The item flags are
                                // not cleared in this block.
                                selectedCount = 0;
                                selectBar.setVisibility(GONE);
                                selectBar.setExpanded(false);
                                exportButton.setVisibility(GONE);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }.start();
        }

        // When the bar collapses it is explicitly marked not expanded and the export button comes
        // back. When it expands, the export button is hidden.
        @Override
        public void onCollapsedChanged(boolean collapsed) {
            if (collapsed) {
                selectBar.setExpanded(false);
                exportButton.setVisibility(VISIBLE);
            } else {
                exportButton.setVisibility(GONE);
            }
        }
    };

    /**
     * In selection mode a tap toggles the row's selection. Otherwise a tap plays the row's item.
     */
    private OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // 选择模式
            if (selectionMode) {
                if (v instanceof ItemView) {
                    ItemView itemView = (ItemView) v;
                    // The flag, the check icon and selectedCount change together. For example,
                    // deselecting one of two selected items leaves the count at 1.
                    itemView.item.selected = !itemView.item.selected;
                    if (itemView.item.selected) {
                        itemView.checkIcon.setBackgroundResource(R.mipmap.comm_select_2);
                        selectedCount++;
                    } else {
                        itemView.checkIcon.setBackgroundResource(R.mipmap.comm_select_1);
                        selectedCount--;

                        // 选择项为0，退出选择模式
                        if (selectedCount == 0) {
                            // Deselecting the last selected item leaves selection mode completely,
                            // clearing all flags and rebinding the rows.
                            selectionMode = false;
                            selectBar.setExpanded(false);
                            selectBar.setVisibility(GONE);
                            exportButton.setVisibility(GONE);

                            for (int i = 0; i < musicList.items.size(); ++i) {
                                DownloadItem item = musicList.items.get(i);
                                item.selected = false;
                            }

                            adapter.notifyDataSetChanged();
                        }
                    }

                    // Runs after every toggle, including the one that leaves the mode, in which
                    // case it shows 0.
                    selectBar.set_number(selectedCount);
                }
            }
            // 正常模式
            else {
                if (v instanceof ItemView) {
                    ItemView itemView = (ItemView) v;

                    // The manager is used without a null check on this path.
                    MusicManager manager = DownloadManager.getMusicManager();
                    manager.playMusic(itemView.item);
                }
            }
        }
    };

    private OnLongClickListener itemLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long-press in selection mode leaves the mode and clears every flag instead of
            // opening the menu.
            if (selectionMode) {
                // 退出选择模式
                selectionMode = false;
                selectedCount = 0;
                selectBar.setExpanded(false);
                selectBar.setVisibility(GONE);
                exportButton.setVisibility(GONE);

                for (int i = 0; i < musicList.items.size(); ++i) {
                    DownloadItem item = musicList.items.get(i);
                    item.selected = false;
                }

                adapter.notifyDataSetChanged();
            } else {
                // 弹出选择菜单
                menuDialog.show();
                // Records the pressed row for the rename and check actions, which read it once the
                // user picks a menu entry.
                selectedView = v;
            }
            // Returning true consumes the long-press, so no ordinary click follows it.
            return true;
        }
    };

    /**
     * Holds the last long-pressed row view. It is set only when the menu opens and is read by
     * renameClickListener and checkClickListener.
     */
    private View selectedView;

    // 音乐列表项
    private class ItemView extends LinearLayout {
        private ImageView checkIcon;
        private TextView titleText;
        private TextView formatText;
        private TextView sizeText;
        private TextView dateText;
        /**
         * Set by bind and read by the click, long-press and rename handlers to find the item
         * behind a recycled row.
         */
        private DownloadItem item;

        /**
         * Builds one row: a check icon that appears only in selection mode, a title, and a line
         * with format, size and duration. Every row shares the view's click and long-press
         * listeners.
         */
        public ItemView(Context context) {
            super(context);
            // The background stays transparent normally and takes the primary colour while
            // pressed.
            setBackground(createPressedStateDrawableFromDrawables(
                    new ColorDrawable(Color.TRANSPARENT),
                    new ColorDrawable(activity.getResources().getColor(R.color.colorPrimary2))));
            setPadding(dpToPxInt(15), dpToPxInt(6), dpToPxInt(8), dpToPxInt(6));
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setClickable(true);
            setLongClickable(true);
            setOnClickListener(itemClickListener);
            setOnLongClickListener(itemLongClickListener);

            checkIcon = new ImageView(context);
            checkIcon.setLayoutParams(newLinearLayoutParamsWithMargins(dpToPxInt(30),
                    dpToPxInt(30), 0, 0, dpToPxInt(15), 0));
            // Hidden by default; bind shows it only while selectionMode is on.
            checkIcon.setVisibility(View.GONE);
            addView(checkIcon);

            // A weight of 1 lets the text column take the width left after the check icon.
            LinearLayout layout = createLinearLayout(activity, newWeightedLinearLayoutParamsWithMargins(
                            -2, -2, 1, 0, dpToPxInt(6),
                            0, dpToPxInt(6)), LinearLayout.VERTICAL,
                            null);
            addView(layout);

            titleText = createTextView(activity, wrapContentLayoutParams(),
                    "", context.getResources().getColor(R.color.font_txt_color),
                    15f, null);
            titleText.setSingleLine();
            titleText.setEllipsize(TextUtils.TruncateAt.END);
            layout.addView(titleText);

            LinearLayout layout1 = createLinearLayout(activity, newLinearLayoutParamsWithMargins(
                            -1, -2, 0, dpToPxInt(4),
                            dpToPxInt(8), 0), 0,
                    null);
            layout.addView(layout1);

            formatText = createTextView(activity,
                    newLayoutParams(dpToPxInt(60), -2),
                    "", context.getResources().getColor(R.color.font_txt_color),
                    14f, null);
            layout1.addView(formatText);

            sizeText = createTextView(activity,
                    newWeightedLinearLayoutParams(-2, -2, 1f),
                    "", context.getResources().getColor(R.color.font_txt_color),
                    14f, null);
            layout1.addView(sizeText);

            dateText = createTextView(activity,
                    newLinearLayoutParams(-2, -2),
                    "", context.getResources().getColor(R.color.font_txt_color),
                    14f, null);
            layout1.addView(dateText);
        }

        /**
         * Reads selectionMode on every bind, so a notifyDataSetChanged is what carries a mode
         * change to all visible rows.
         */
        public void bind(DownloadItem item) {
            this.item = item;

            if (selectionMode) {
                checkIcon.setVisibility(View.VISIBLE);
                if (item.selected) {
                    checkIcon.setBackgroundResource(R.mipmap.comm_select_2);
                } else {
                    checkIcon.setBackgroundResource(R.mipmap.comm_select_1);
                }
            } else {
                checkIcon.setVisibility(View.GONE);
            }

            String name = item.name;
            // Unlike the rename path and the playback bar, this falls back to the title only when
            // the name is null; an empty name is shown as it is.
            titleText.setText(name != null ? name : item.title);

            // Format codes 3001 to 3005 map to the labels below, and any other code shows "???".
            if (item.typeMinor == 3001) {
                formatText.setText("MP3");
            }
            else if (item.typeMinor == 3003) {
                formatText.setText("OGG");
            }
            else if (item.typeMinor == 3005) {
                formatText.setText("FLAC");
            }
            else if (item.typeMinor == 3004) {
                formatText.setText("WAV");
            }
            else if (item.typeMinor == 3002) {
                formatText.setText("M4A");
            }
            else {
                formatText.setText("???");
            }
            sizeText.setText(MediaUtils.formatFileSize(item.length));
            // The last column shows the item's duration field as stored.
            dateText.setText(item.duration);
        }
    }

    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 until a list with items is set, which makes the empty image appear.
            return (musicList != null && musicList.items != null) ? musicList.items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // getView reads the items by position directly, so these two methods return fixed
            // placeholders.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemView itemView;
            // A recycled row is reused and rebound; a new ItemView is made only when there is
            // nothing to recycle.
            if (convertView == null) {
                itemView = new ItemView(activity);
                convertView = itemView;
            }
            itemView = (ItemView) convertView;

            // Bound straight from musicList.items, so the position must be in range of the current
            // list size.
            itemView.bind(musicList.items.get(position));
            return convertView;
        }
    }


    /**
     * Refreshes the list, registers for playback events, and replays the current play state and
     * then the current song, so the bar is correct at once. It may also schedule the first-run
     * tip.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        logInfo("on attach window");

        adapter.notifyDataSetChanged();

        // Removed again in onDetachedFromWindow, so the listener stays registered only while the
        // view is attached.
        MusicManager.addListener(playbackListener);
        // The state is replayed before the song, so the icons and isPaused are set before
        // onSongChanged fills the title and starts the ticker.
        playbackListener.onPlayStateChanged(DownloadManager.getMusicManager().getPlayState());
        playbackListener.onSongChanged(DownloadManager.getMusicManager().getCurrentMusic());

        // The tip appears only for a non-empty list, and only while the "type_item" preference is
        // unset.
        ArrayList<DownloadItem> items = musicList != null ? musicList.items : null;
        // 首次显示提示
        if (items != null
                && items.size() != 0
                && !AppSettings.getInstance().getBooleanPref("type_item")) {
            // Posted on the controller's handler 500 ms after attaching.
            controller.handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    LinearLayout layout = new LinearLayout(activity);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setGravity(Gravity.RIGHT);

                    // The eight values are the outer corner radii, an x and y pair for each of the
                    // four corners, in pixels.
                    float[] outPadding = {
                            32, 32,
                            32, 32,
                            32, 32,
                            32, 32
                    };
                    RoundRectShape rect = new RoundRectShape(outPadding, null, null);
                    ShapeDrawable drawable = new ShapeDrawable(rect);
                    drawable.getPaint().setColor(
                            activity.getResources().getColor(R.color.colorPrimary2));
                    drawable.getPaint().setStyle(Paint.Style.FILL);
                    // This padding gives the text 12dp of space inside the rounded background.
                    drawable.setPadding(
                            ScreenUtils.dpToPxInt(12),
                            ScreenUtils.dpToPxInt(12),
                            ScreenUtils.dpToPxInt(12),
                            ScreenUtils.dpToPxInt(12));
                    TextView txtView = ViewFactory.createTextView(activity,
                            ScreenUtils.newLinearLayoutParams(-2, -2),
                            activity.getResources().getString(R.string.tip_can_check),
                            -1, 14f, null);
                    txtView.setBackground(drawable);
                    layout.addView(txtView);

                    PopupDialog2.show(layout, ScreenUtils.newFrameLayoutParams(-2,
                            -2, Gravity.CENTER), new Callback() {
                        @Override
                        public void call() {
                            // The flag is written only when the popup calls back, so until then
                            // the tip can appear again on a later attach.
                            AppSettings.getInstance().setBooleanPref("type_item", true);
                        }
                    }).show();
                }
            }, 500);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Unregistering and stopping the ticker keep the manager and the handler from updating a
        // detached view.
        MusicManager.removeListener(playbackListener);
        handler.removeMessages(1000);

        // 恢复状态
        selectionMode = false;
        // The rest of the selection state is reset so that the next attach starts in normal mode
        // with nothing selected.
        selectedCount = 0;

        selectBar.set_number(0);
        selectBar.snapExpanded(false);
        selectBar.setVisibility(GONE);

        exportButton.setVisibility(GONE);
        adapter.notifyDataSetChanged();

        // The view may be detached before a list was ever set, so the flags are cleared only when
        // items exist.
        if (musicList != null && musicList.items != null) {
            for (int i = 0; i < musicList.items.size(); ++i) {
                DownloadItem item = musicList.items.get(i);
                item.selected = false;
            }
        }

        logInfo("on detached window");
    }

    /**
     * The page leaves by asking its controller to pop it; the header's back button comes here too.
     */
    @Override
    public void onBackKey() {
        controller.popView(this);
    }

    /**
     * Shown, covered and revealed events need no work on this page.
     */
    @Override
    public void onShown() {

    }

    /**
     * Nothing changes on this page when another page covers it.
     */
    @Override
    public void onCovered() {

    }

    /**
     * Nothing is refreshed when the page is revealed again; onAttachedToWindow handles resyncing
     * instead.
     */
    @Override
    public void onRevealed() {

    }


}
