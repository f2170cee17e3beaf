/*
 * Shows the files of one scanned group as a list page inside a SlideFlipper. Tapping a row opens
 * the file in a player, and long-pressing opens a rename/select menu. Selection mode lets the user
 * export or delete several files at once. loadGroup wraps each DownloadItem of a FileScanResult in
 * a FileEntry, and FileAdapter binds those entries to recycled FileItemView rows. Selection state
 * lives in three places that the handlers update together: the selectionMode flag, the
 * selectedCount counter and each DownloadItem's selected flag, with the selection bar and export
 * button shown or hidden to match. Deletion runs on a worker thread and posts its view changes
 * through host.handler; detaching empties the list, so loadGroup must run again before rows
 * reappear.
 */
package app.apk.list;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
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
import app.ui2.SwipeDeleteView;
import app.browser.SlideFlipper;
import app.config.AppConfig;
import lion.CLActivity;
import lion.MediaUtils;
import app.widget.BackButton;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as a flipper page: the top bar's back button and the back key both pop it from the host
 * SlideFlipper, and the other page callbacks do nothing.
 */
public class FileListView extends LinearLayout implements SlideFlipper.FlipperPage {

    private CLActivity activity;
    private SlideFlipper host;
    private String folderName;
    /**
     * Scan result whose items back the list; the delete and cancel handlers iterate and modify
     * group.items directly, so loadGroup must have set it before those handlers run.
     */
    private FileScanResult group;
    /**
     * Rows shown by the adapter, one per group item in group order; each entry holds the same
     * DownloadItem object as group, so its selected flag is the very flag the delete loop reads.
     */
    private ArrayList<FileEntry> entries = new ArrayList<>();

    private ListView listView;
    private FileAdapter adapter;

    private PopupDialog menuDialog;
    /**
     * Row that was last long-pressed; the rename and select menu actions cast it to FileItemView,
     * so they depend on itemLongClick having stored it first.
     */
    private View pendingView;
    private boolean selectionMode = false;
    /**
     * Number of rows toggled on in the current selection; when taps bring it back to zero,
     * selection mode ends.
     */
    private int selectedCount = 0;

    /**
     * Run on the main thread after a delete pass finishes without an exception, before the
     * selection is reset.
     */
    private Callback onDone;
    private ScaleAnimation scaleAnim;
    private LinearLayout bottomMenu;
    private SwipeDeleteView selectionBar;
    private ImageView exportButton;

    /**
     * Checks write-storage permission before exporting; 0 is PackageManager.PERMISSION_GRANTED, so
     * any other value means the permission still has to be requested.
     */
    private View.OnClickListener exportClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int perm = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (perm != 0) {
                String[] perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The rationale check only picks the branch; both branches make the same request
                // with the same callback. That callback exports on grant and otherwise shows a tip
                // asking the user to enable storage access themselves.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perms[0])) {
                    // request permission
                    activity.requestPermissions(perms, new CLActivity.PermissionCallback() {
                        @Override
                        public void onResult(String[] strings, int[] results) {
                            // Only one permission is requested, so results[0] is its outcome.
                            if (results[0] == 0) {
                                // granted
                                exportSelected();
                            } else {
                                // request user to open manually
                                PopupDialog dialog = PopupDialog.createTipDialog(activity,
                                        activity.getResources().getString(R.string.tip_open_storage));
                                dialog.show();
                            }
                        }
                    });
                } else {
                    activity.requestPermissions(perms, new CLActivity.PermissionCallback() {
                        @Override
                        public void onResult(String[] strings, int[] results) {
                            if (results[0] == 0) {
                                // granted
                                exportSelected();
                            } else {
                                // request user to open manually
                                PopupDialog dialog = PopupDialog.createTipDialog(activity,
                                        activity.getResources().getString(R.string.tip_open_storage));
                                dialog.show();
                            }
                        }
                    });
                }
            } else {
                ScreenUtils.logInfo("write external storage is granted");
                // already granted
                exportSelected();
            }
        }
    };

    /**
     * Collects every selected entry whose file still exists into export items, keeping the entry's
     * display name as the target name. Example: three rows selected, one of whose files was
     * removed from disk, gives two items; if none remain, a toast is shown and no dialog opens.
     */
    private void exportSelected() {
        ArrayList<ExportDialog.ExportItem> items = new ArrayList<>();
        for (int i = 0; i < entries.size(); ++i) {
            FileEntry entry = entries.get(i);
            if (entry.item.selected) {
                File file = new File(entry.path);
                if (file.exists()) {
                    ExportDialog.ExportItem item = new ExportDialog.ExportItem();
                    item.sourcePath = entry.path;
                    item.targetName = entry.name;
                    items.add(item);
                }
            }
        }
        if (items.size() == 0) {
            ToastUtil.show(activity, activity.getResources().getString(R.string.tip_file_not_exists), true);
            return;
        }
        // When the export dialog reports completion, this callback leaves selection mode, zeroes
        // the counter and bar number, collapses and hides the bar, hides the export button and
        // clears every entry's selected flag.
        ExportDialog exportDlg = new ExportDialog(activity, items, new Callback() {
            @Override
            public void call() {
                // set selection mode off
                // reset all content
                selectionMode = false;
                selectedCount = 0;
                selectionBar.set_number(selectedCount);
                selectionBar.snapExpanded(false);
                selectionBar.setVisibility(View.GONE);
                exportButton.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                for (int i = 0; i < entries.size(); ++i) {
                    FileEntry entry = entries.get(i);
                    entry.item.selected = false;
                }
            }
        });
        exportDlg.show();

    }

    /**
     * category becomes the title text in the top bar, and onDone is kept for the delete pass. All
     * views are built here, but rows appear only after loadGroup fills entries.
     */
    public FileListView(CLActivity act, SlideFlipper host, String category, Callback onDone) {
        super(act);
        this.activity = act;
        this.host = host;
        this.folderName = category;
        this.onDone = onDone;
        initViews();
    }

    /**
     * Builds the long-press menu: a 220x50 dp rename row, a 1 px divider and a select row, wired
     * to renameClick and checkClick.
     */
    private LinearLayout createDialogMenu() {
        LinearLayout menu = ViewFactory.createColoredLinearLayout(activity, null, LinearLayout.VERTICAL, 0xffffffff, null);
        menu.setClickable(true);
        {
            TextView but = ViewFactory.createTextView(activity,
                    ScreenUtils.newLayoutParams(ScreenUtils.dpToPxInt(220), ScreenUtils.dpToPxInt(50)),
                    activity.getResources().getString(R.string.rename),
                    0xff000000, 15, renameClick);
            but.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            but.setPadding(ScreenUtils.dpToPxInt(12), 0, ScreenUtils.dpToPxInt(12), 0);
            menu.addView(but);
            // divide
            menu.addView(ViewFactory.createPaddedTextView(activity,
                    ScreenUtils.newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1),
                    0xFF313131));
        }
         {
            TextView but = ViewFactory.createTextView(activity,
                     ScreenUtils.newLayoutParams(ScreenUtils.dpToPxInt(220), ScreenUtils.dpToPxInt(50)),
                     activity.getResources().getString(R.string.check),
                     0xff000000, 15, checkClick);
             but.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
             but.setPadding(ScreenUtils.dpToPxInt(12), 0, ScreenUtils.dpToPxInt(12), 0);
             menu.addView(but);
        }
        return menu;
    }


    /**
     * Dismisses the menu, then opens a multi-line text dialog prefilled with the long-pressed
     * row's current name.
     */
    private View.OnClickListener renameClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if ((menuDialog != null) && menuDialog.isShowing()) {
                menuDialog.dismiss();
            }
            FileEntry entry = ((FileItemView)pendingView).entry;
            InputDialog.showMultiLine(activity, new ValueChecker<String>() {
                @Override
                public void onFailed(int code, String msg) {

                }

                @Override
                public boolean accept(String name, String msg) {
                    // Entering the unchanged name changes nothing; both paths return false.
                    if (name.equals(entry.name)) {
                        return false;
                    }
                    // A new name is applied in order: the download record, the entry, the visible
                    // row's text, and then an event carrying the item's identMd5 and the new name.
                    DownloadManager.renameTask(entry.item, name);
                    entry.name = name;
                    ((FileItemView)pendingView).nameText.setText(name);
                    EventBus.getInstance().post("group_update_name", 40001,
                            entry.item.identMd5, name);
                    return false;
                }
            }).setButtonTexts(activity.getResources().getString(com.tapjoy.android.R.string.yes),
                    activity.getResources().getString(com.tapjoy.android.R.string.cancel))
                    .showWithHint(activity.getResources().getString(R.string.rename), entry.name, null);
        }
    };

    /**
     * Enters selection mode and shows the bar and export button with the grow animation. It then
     * marks the long-pressed row by passing it to itemClick; with selectedCount at 0 that toggle
     * raises it to 1 and the bar shows 1. notifyDataSetChanged then rebinds every row so all
     * select icons become visible.
     */
    private View.OnClickListener checkClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if ((menuDialog != null) && menuDialog.isShowing()) {
                menuDialog.dismiss();
            }
            selectionMode = true;
            selectionBar.setVisibility(View.VISIBLE);
            selectionBar.startAnimation(scaleAnim);
            exportButton.setVisibility(View.VISIBLE);
            exportButton.startAnimation(scaleAnim);
            itemClick.onClick(pendingView);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Handles the selection bar's actions: delete the selected files, collapse or expand, and
     * cancel the selection.
     */
    private SwipeDeleteView.ItemActionListener selectionListener
            = new SwipeDeleteView.ItemActionListener() {
        @Override
        public void onOkClicked() {
            // delete selected
            final PopupDialog dialog = PopupDialog.createLoadingDialog(activity);
            dialog.show();
            // Deletion runs on a worker thread while the loading dialog stays up; every view
            // change is posted to host.handler instead of being made here.
            Thread str = new Thread() {
                @Override
                public void run() {
                    final ArrayList<MediaType.DownloadItem> removed = new ArrayList<>();
                    try {
                        for (int i = 0; i < group.items.size(); ++i) {
                            MediaType.DownloadItem item = group.items.get(i);
                            // Deletion goes by the item's selected flag, which taps toggle.
                            if (item.selected) {
                                // delete file
                                File file = new File(item.path);
                                if (file.exists()) {
                                    boolean ret = file.delete();
                                    if (ret) {
                                        ScreenUtils.logInfo("delete file success");
                                    }
                                }
                                // Each item's thumbnail is the loader's file in AppConfig.thumbDir,
                                // named by its path; it is removed along with the media file.
                                file = new File(AppConfig.thumbDir, item.path.replace('/', '_'));
                                // The thumbnail name replaces each slash of the media path with an
                                // underscore, so /sdcard/a/b.mp4 becomes _sdcard_a_b.mp4 inside
                                // thumbDir.
                                if (file.exists()) {
                                    boolean ret = file.delete();
                                    if (ret) {
                                        ScreenUtils.logInfo("delete thum success");
                                    }
                                }
                                // The download record is deleted, and the group's count and total
                                // byte size are reduced by this item, keeping the totals in step
                                // with group.items.
                                DownloadManager.deleteTask(item);
                                group.items.remove(item);
                                // Deleted items are gathered so the main-thread runnable can drop
                                // their rows from entries afterwards.
                                removed.add(item);
                                group.count--;
                                group.size -= item.length;
                                // Steps back because remove shifts the list: after the item at
                                // index 2 is removed, the next item moves to index 2 and would be
                                // skipped without this.
                                --i;
                            }
                        }
                        // Posted only when the loop ends without an exception. It goes to the same
                        // handler before the finally block's runnable, so the server sync and
                        // onDone run before the selection reset.
                        host.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DownloadManager.syncWithServer();
                                if (onDone != null) {
                                    onDone.call();
                                }
                            }
                        });
                    } catch (Exception e) {
                        ScreenUtils.logInfo("delete error:" + e.toString());
                    } finally {
                        // Posted whether or not deletion failed. It closes the loading dialog and
                        // leaves selection mode. Rows whose item was deleted are dropped from
                        // entries, matched through removed.contains; j-- re-checks the same index
                        // after each removal.
                        host.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                selectionMode = false;
                                selectedCount = 0;
                                selectionBar.setVisibility(View.GONE);
                                selectionBar.setExpanded(false);
                                for (int j = 0; j < entries.size(); j++) if (removed.contains(entries.get(j).item)) entries.remove(j--);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            };
            str.start();
        }

        // When the bar reports expanded it is set back to not expanded and the export button is
        // shown; otherwise the export button is hidden.
        @Override
        public void onCollapsedChanged(boolean expanded) {
            if (expanded) {
                selectionBar.setExpanded(false);
                exportButton.setVisibility(View.VISIBLE);
            } else {
                exportButton.setVisibility(View.GONE);
            }
        }

        // Leaves selection mode and clears the selected flag on every group item, so no earlier
        // choice carries into the next selection.
        @Override
        public void onCancelClicked() {
            selectionMode = false;
            selectedCount = 0;
            selectionBar.setVisibility(View.GONE);
            selectionBar.setExpanded(false);
            // update all entries to unselect
            for (int i = 0; i < group.items.size(); ++i) {
                group.items.get(i).selected = false;
            }
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * In selection mode a tap toggles the row's item flag, swaps its select icon and adjusts
     * selectedCount. Outside it, a tap opens the file in a player after checking that the file
     * still exists.
     */
    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (selectionMode) {
                if (view instanceof FileItemView) {
                    FileItemView dlView = (FileItemView)view;
                    dlView.entry.item.selected = !dlView.entry.item.selected;
                    if (dlView.entry.item.selected) {
                        dlView.selectIcon.setBackgroundResource(R.mipmap.comm_select_2);
                        selectedCount++;
                    } else {
                        dlView.selectIcon.setBackgroundResource(R.mipmap.comm_select_1);
                        selectedCount--;
                        // Example: with two rows selected, untapping both takes the count from 2
                        // to 1 to 0. At 0, selection mode ends, the bar and export button hide and
                        // every flag is cleared.
                        if (selectedCount == 0) {
                            selectionMode = false;
                            selectionBar.setExpanded(false);
                            selectionBar.setVisibility(View.GONE);
                            exportButton.setVisibility(View.GONE);

                            // clear all selection flag
                            for (int i = 0; i < group.items.size(); ++i) {
                                group.items.get(i).selected = false;
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // Runs on every toggle so the bar's number always matches the count.
                    selectionBar.set_number(selectedCount);
                }
                // Returns here so a tap in selection mode never opens the player.
                return;
            }
            if (view instanceof FileItemView) {
                FileItemView dlView = (FileItemView)view;
                File check = new File(dlView.entry.path);
                if (!check.exists()) {
                    ToastUtil.show(activity, activity.getResources().getString(R.string.tip_file_not_exists2), true);
                    return;
                }
                MediaUtils.openPlayer(activity, dlView.entry.path);
            }
        }
    };

    /**
     * A long press while selecting cancels the whole selection; otherwise it opens the
     * rename/select menu for that row.
     */
    private View.OnLongClickListener itemLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (selectionMode) {
                // turn off selection mode
                selectionMode = false;
                selectedCount = 0;
                selectionBar.setExpanded(false);
                selectionBar.setVisibility(View.GONE);
                exportButton.setVisibility(View.GONE);
                // clear all selection flag
                for (int i = 0; i < group.items.size(); ++i) {
                    group.items.get(i).selected = false;
                }
                adapter.notifyDataSetChanged();
            } else {
                // The menu is shown before pendingView is stored; its click handlers read
                // pendingView only later, when a menu row is tapped.
                menuDialog.show();
                pendingView = view; // remember the long-pressed item for the menu actions
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    };

    /**
     * Builds the page top to bottom: a 45 dp bar with the back button and centred title, a 2 px
     * divider, then a weighted frame holding the list and its floating controls. It also creates
     * the menu dialog and the shared grow animation.
     */
    private void initViews() {
        this.setOrientation(LinearLayout.VERTICAL);
        FrameLayout topBar = ViewFactory.createFrameLayout(activity,
                ScreenUtils.newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(45)),
                Color.TRANSPARENT, null);
        this.addView(topBar);

        {
            BackButton backButton = new BackButton(activity, new Callback() {
                @Override
                public void call() {
                    onBackKey();
                }
            });
            topBar.addView(backButton,
                    ScreenUtils.newFrameLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        }

        {
            TextView text = ViewFactory.createTextView(activity,
                    ScreenUtils.newFrameLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER),
                    folderName,
                    activity.getResources().getColor(R.color.colorPrimary3),
                    18, null);
            topBar.addView(text);
        }

        {
            // divider
            TextView line = ViewFactory.createPaddedTextView(activity,
                    ScreenUtils.newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2),
                    Color.DKGRAY);
            this.addView(line);
        }

        // The frame takes weight 1 so it fills the space below the bar and divider. The empty
        // image, the list, the selection bar and the export button are stacked in it.
        FrameLayout listLayout = new FrameLayout(activity);
        listLayout.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        this.addView(listLayout);

        // image shown while the list is empty
        ImageView noDataView = new ImageView(activity);
        noDataView.setLayoutParams(ScreenUtils.newFrameLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        noDataView.setBackgroundResource(R.mipmap.no_data);
        listLayout.addView(noDataView);

        listView = new ListView(activity);
        listView.setLayoutParams(ScreenUtils.matchParentLayoutParams());
        listView.setCacheColorHint(0);
        listView.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.colorDivide)));
        listView.setDividerHeight(1);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        // ListView shows noDataView whenever the adapter count is 0, as after detach clears
        // entries.
        listView.setEmptyView(noDataView);
        adapter = new FileAdapter();
        listView.setAdapter(adapter);
        listLayout.addView(listView);

        selectionBar = new SwipeDeleteView(activity, selectionListener);
        selectionBar.setLayoutParams(ScreenUtils.newFrameLayoutParamsWithMargins(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT,
                0, 0, ScreenUtils.dpToPxInt(22), ScreenUtils.dpToPxInt(22)
        ));
        selectionBar.setVisibility(View.GONE);
        listLayout.addView(selectionBar);

        // measure(0, 0) passes UNSPECIFIED specs, so the bar reports its natural height even while
        // GONE and not laid out. That height places the export button above it.
        selectionBar.measure(0, 0);
        int barHeight = selectionBar.getMeasuredHeight();

        exportButton = new ImageView(activity);
        exportButton.setImageDrawable(ScreenUtils.createPressedStateDrawable(
                activity, R.mipmap.icon_export_normal, R.mipmap.icon_export_click));
        // The bottom margin is 36 dp plus the bar's height. On a 3x screen with a 150 px bar, the
        // button sits 108 + 150 = 258 px above the frame's bottom.
        exportButton.setLayoutParams(ScreenUtils.newFrameLayoutParamsWithMargins(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT,
                0, 0,
                ScreenUtils.dpToPxInt(22),
                ScreenUtils.dpToPxInt(36) + barHeight
        ));
        exportButton.setClickable(true);
        exportButton.setOnClickListener(exportClick);
        exportButton.setVisibility(View.GONE);
        listLayout.addView(exportButton);

        bottomMenu = createDialogMenu();
        menuDialog = PopupDialog.createViewDialog(activity, bottomMenu);

        // Grows from 20% to full size around the view's centre over 400 ms. The selection bar and
        // export button both use this one animation when selection starts.
        scaleAnim = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(400);
    }

    /**
     * Appends one entry per group item, using name when set and title otherwise; a null group adds
     * nothing. Entries are appended, not replaced, and onDetachedFromWindow is the only place that
     * clears them.
     */
    public void loadGroup(FileScanResult gp) {
        this.group = gp;
        if (gp != null) {
            for (int i = 0; i < group.items.size(); ++i) {
                MediaType.DownloadItem item = group.items.get(i);
                FileEntry entry = new FileEntry();
                entry.item = item;
                entry.name = item.name != null ? item.name : item.title;
                entry.type = item.typeMajor;
                entry.typeName = item.suffix;
                entry.size = item.length;
                entry.path = item.path;
                entries.add(entry);
            }
        }
    }

    // SlideFlipper.FlipperPage interface
    @Override
    public void onRevealed() {

    }

    @Override
    public void onShown() {

    }

    @Override
    public void onCovered() {

    }

    /**
     * Pops this page from the host flipper.
     */
    @Override
    public void onBackKey() {
        host.popView(this);
    }

    /**
     * Refreshes the rows on attach. For a non-empty list, it shows a hint 500 ms later unless the
     * type_item preference is already true; the hint dialog's callback sets that preference, so
     * the hint stops appearing once that callback runs.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        adapter.notifyDataSetChanged();
        if (entries != null && entries.size() != 0) {
            boolean done = AppSettings.getInstance().getBooleanPref("type_item");
            if (!done) {
                // post a tip dialog here after a while
                host.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout tipView = new LinearLayout(activity);
                        tipView.setOrientation(LinearLayout.VERTICAL);
                        tipView.setGravity(Gravity.RIGHT);
                        // RoundRectShape takes eight outer radii, an x and y pair for each corner,
                        // so every corner is rounded by 32 px.
                        float[] cornerRadius = new float[] {32, 32, 32, 32, 32, 32, 32, 32};
                        RoundRectShape cornerShape = new RoundRectShape(
                                cornerRadius, null, null);
                        ShapeDrawable shapeDrawable = new ShapeDrawable(cornerShape);
                        shapeDrawable.getPaint().setColor(activity.getResources().getColor(R.color.colorPrimary2));
                        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
                        shapeDrawable.setPadding(ScreenUtils.dpToPxInt(12),
                                ScreenUtils.dpToPxInt(12),
                                ScreenUtils.dpToPxInt(12),
                                ScreenUtils.dpToPxInt(12));
                        TextView line = ViewFactory.createTextView(activity,
                                ScreenUtils.newLinearLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT),
                                activity.getResources().getString(R.string.tip_can_check),
                                Color.WHITE, 14, null);
                        line.setBackground(shapeDrawable);
                        tipView.addView(line);
                        PopupDialog2.show(tipView,
                                ScreenUtils.newFrameLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER),
                                new Callback() {
                                    @Override
                                    public void call() {
                                        AppSettings.getInstance().setBooleanPref("type_item", true);
                                    }
                                }).show();
                    }
                }, 500);
            }
        }
    }

    /**
     * Resets all selection state and the bar, hides the export button and empties entries, so the
     * list shows the empty image until loadGroup runs again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        selectionMode = false;
        selectedCount = 0;
        selectionBar.set_number(selectedCount);
        selectionBar.snapExpanded(false);
        selectionBar.setVisibility(View.GONE);
        exportButton.setVisibility(View.GONE);
        entries.clear();
        adapter.notifyDataSetChanged();
        ScreenUtils.logInfo("on detached window");
    }

    /**
     * Display copy of a DownloadItem's fields. Rename changes name here, while item carries the
     * shared selection flag.
     */
    private class FileEntry {
        public boolean checked = false;
        public MediaType.DownloadItem item;
        public String name;
        public int type;
        public String typeName;
        public long size;
        public String path;
    }

    /**
     * Feeds entries to the ListView by position; the count is 0 while entries is empty.
     */
    private class FileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return entries == null ? 0 : entries.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Reuses the recycled row when ListView passes one and rebinds it to the entry at this
         * position.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = new FileItemView(activity);
            }
            ((FileItemView)view).bind(entries.get(i));
            return view;
        }
    }

    /**
     * One list row: a select icon hidden outside selection mode, a type icon, a 40 dp type label,
     * and a weighted column holding the single-line ellipsized name above the size.
     */
    private class FileItemView extends LinearLayout {

        private ImageView selectIcon;
        private ImageView typeIcon;
        private TextView typeLabel;
        private TextView nameText;
        private TextView sizeText;
        private FileEntry entry;

        public FileItemView(Context ctx) {
            super(ctx);
            this.setBackground(
                    ScreenUtils.createPressedStateDrawableFromDrawables(
                            new ColorDrawable(Color.TRANSPARENT),
                            new ColorDrawable(activity.getResources().getColor(R.color.colorPrimary2))
                    ));
            this.setPadding(ScreenUtils.dpToPxInt(8), ScreenUtils.dpToPxInt(3),
                    ScreenUtils.dpToPxInt(3), ScreenUtils.dpToPxInt(3));
            this.setOrientation(LinearLayout.HORIZONTAL);
            this.setGravity(Gravity.CENTER_VERTICAL);
            this.setClickable(true);
            this.setLongClickable(true);
            this.setOnClickListener(itemClick);
            this.setOnLongClickListener(itemLongClick);

            selectIcon = new ImageView(ctx);
            selectIcon.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(
                    ScreenUtils.dpToPxInt(30),
                    ScreenUtils.dpToPxInt(30),
                    0, 0, ScreenUtils.dpToPxInt(8), 0
            ));
            selectIcon.setVisibility(View.GONE);
            this.addView(selectIcon);

            typeIcon = new ImageView(ctx);
            typeIcon.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(
                    ScreenUtils.dpToPxInt(26),
                    ScreenUtils.dpToPxInt(26),
                    0, 0, ScreenUtils.dpToPxInt(8), 0
            ));
            this.addView(typeIcon);

            typeLabel = ViewFactory.createTextView(activity,
                    ScreenUtils.newLinearLayoutParamsWithMargins(ScreenUtils.dpToPxInt(40),
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            0, 0, 0, 0),
                    "", 0xffaaaaaa, 13, null);
            typeLabel.getPaint().setFakeBoldText(true);
            this.addView(typeLabel);

            LinearLayout infoLayout = ViewFactory.createLinearLayout(activity,
                    ScreenUtils.newWeightedLinearLayoutParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1, 0, ScreenUtils.dpToPxInt(4), 0, ScreenUtils.dpToPxInt(4)),
                    LinearLayout.VERTICAL,
                    null);
            this.addView(infoLayout);

            nameText = ViewFactory.createTextView(activity,
                    ScreenUtils.wrapContentLayoutParams(),
                    "", activity.getResources().getColor(R.color.font_txt_color), 15, null);
            nameText.setSingleLine();
            nameText.setEllipsize(TextUtils.TruncateAt.END);
            infoLayout.addView(nameText);

            sizeText = ViewFactory.createTextView(activity,
                    ScreenUtils.newWeightedLinearLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1), "",
                    ctx.getResources().getColor(R.color.font_txt_color),
                    14, null);
            infoLayout.addView(sizeText);
        }

        /**
         * Every recycled row is rebound here, so the shown state comes from the entry and the
         * current mode. The select icon follows selectionMode and the item's flag, and the size
         * text is formatted from the byte length.
         */
        public void bind(FileEntry ent) {
            entry = ent;
            if (selectionMode) {
                selectIcon.setVisibility(View.VISIBLE);
                if (entry.item.selected) {
                    selectIcon.setBackgroundResource(R.mipmap.comm_select_2);
                } else {
                    selectIcon.setBackgroundResource(R.mipmap.comm_select_1);
                }
            } else {
                selectIcon.setVisibility(View.GONE);
            }
            nameText.setText(entry.name);
            // Only type codes 4000 and 6000 set the type icon and label; for any other code this
            // method sets neither.
            if (entry.type == 4000) {
                typeIcon.setBackgroundResource(R.mipmap.res_icon_doc_s);
                typeLabel.setText(ent.typeName);
            } else if (entry.type == 6000) {
                typeIcon.setBackgroundResource(R.mipmap.res_icon_other_s);
                typeLabel.setText(ent.typeName);
            }
            sizeText.setText(MediaUtils.formatFileSize(entry.size));
        }
    }
}
