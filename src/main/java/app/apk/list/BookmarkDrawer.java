/*
 * Builds a header of three buttons over a scrolling list, and registers itself with
 * DownloadManager for task updates. The list is rebuilt from scratch by refresh from either
 * windows or tasks, depending on selectedTab. Tab actions post numbered events on the
 * "group_win_event" channel and then re-read the tab list, which BrowserLayout changes in
 * response. Download updates may arrive off the UI thread and are redrawn on it. Rows mark the
 * current tab by asking the parent BrowserLayout, so the drawer must be attached to one before a
 * tab list is built.
 */
package app.apk.list;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.browser.BrowserWebView;
import app.download.DownloadManager;
import app.download.MediaType;
import app.ui.CompletionCallback;
import app.ui.EventBus;
import app.ui.ScreenUtils;
import app.ui.ViewFactory;
import app.ui2.CountdownView;
import app.ui2.VideoDetailDialog;
import freevideo.video.downloader.videodownloaderforinstagram.R;

/**
 * The browser's right drawer. Tab 0 lists the open tabs (switch, close, new) and keeps the tab
 * counter in step; tab 1 lists the download tasks, where a tap starts a pending one and opens the
 * details of a started one (progress, pause, resume, delete).
 */
public class BookmarkDrawer extends LinearLayout implements DownloadManager.TaskListener {

    private final Activity activity;
    private final CountdownView counter;
    private final CompletionCallback closeCallback;
    private final LinearLayout listLayout;
    /**
     * The list last given to setWindowList, held by reference; postWindowEvent counts on it
     * showing the changes its event makes.
     */
    private ArrayList<BrowserWebView> windows = new ArrayList<>();
    /**
     * Replaced as a whole by each onTasksUpdated and empty until the first one arrives.
     */
    private ArrayList<MediaType.DownloadItem> tasks = new ArrayList<>();
    /**
     * 0 shows tabs; any other value shows downloads, since refresh only tests for 0.
     */
    private int selectedTab;
    /**
     * Made on the first tap on a started task and reused for later taps.
     */
    private VideoDetailDialog detailDialog;

    public BookmarkDrawer(Activity activity, CountdownView counter, CompletionCallback closeCallback) {
        super(activity);
        this.activity = activity;
        this.counter = counter;
        this.closeCallback = closeCallback;
        setOrientation(VERTICAL);
        setBackgroundColor(activity.getResources().getColor(R.color.bg_main));
        setClickable(true);

        // Three buttons of equal weight; the third passes -1, which onClick treats as "open a new
        // tab" rather than as a tab to select.
        LinearLayout header = ViewFactory.createLinearLayout(activity, ScreenUtils.newLinearLayoutParams(-1, ScreenUtils.dpToPxInt(48)), HORIZONTAL, null);
        header.addView(headerButton(R.string.drawer_tabs, 0));
        header.addView(headerButton(R.string.drawer_downloads, 1));
        header.addView(headerButton(R.string.drawer_new_tab, -1));
        addView(header);

        ScrollView scroll = new ScrollView(activity);
        // Height 0 with weight 1 lets the scroll area take all the height the header leaves.
        scroll.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParams(-1, 0, 1f));
        listLayout = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(-1, -2), VERTICAL, null);
        scroll.addView(listLayout);
        addView(scroll);
        DownloadManager.setListener(this);
    }

    private TextView headerButton(int text, final int tab) {
        TextView button = ViewFactory.createGravityTextView(activity, ScreenUtils.newWeightedLinearLayoutParams(0, -1, 1f), Gravity.CENTER,
                activity.getString(text), activity.getResources().getColor(R.color.font_txt_color), 15, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the last index, windows.size() - 1; with no tabs open that is -1.
                        if (tab == -1) {
                            postWindowEvent(50004, windows.size() - 1);
                        } else {
                            setSelectedTab(tab);
                        }
                    }
                });
        return button;
    }

    /** BrowserLayout changes its tabs as the event is posted; the list and counter follow. */
    private void postWindowEvent(int code, Object... args) {
        EventBus.getInstance().post("group_win_event", code, args);
        // Re-applied after posting so the counter and rows reflect the tab count the event
        // produced.
        setWindowList(windows);
    }

    public void setWindowList(ArrayList<BrowserWebView> list) {
        windows = list;
        counter.setCount(list.size());
        refresh();
    }

    /** 1 while the tab list shows: the page then slides aside with the drawer. */
    public int get_state() {
        return selectedTab == 0 ? 1 : 0;
    }

    public void setSelectedTab(int tab) {
        selectedTab = tab;
        refresh();
    }

    @Override
    public void onTasksUpdated(ArrayList<MediaType.DownloadItem> tasks) {
        this.tasks = tasks;
        if (selectedTab == 1) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    /** The tab the browser shows: this drawer lives in BrowserLayout. */
    private int currentWindow() {
        // indexOf gives -1 when the shown page isn't in the list, and then no row gets the "> "
        // mark.
        return windows.indexOf(((BrowserLayout) getParent()).currentWebView);
    }

    private void refresh() {
        listLayout.removeAllViews();
        if (selectedTab == 0) {
            for (int i = 0; i < windows.size(); i++) {
                addTabRow(i);
            }
        } else {
            // Loops over a copy, so a change to the task list during the loop can't disturb it;
            // tasks in state 2 get no row.
            for (MediaType.DownloadItem task : new ArrayList<>(tasks)) {
                if (task.state != 2) {
                    addTaskRow(task);
                }
            }
        }
    }

    private void addTabRow(final int pos) {
        BrowserWebView window = windows.get(pos);
        // Read once while the row is built, and captured by both click handlers; a click reports
        // the tab that was current then, not at click time.
        final int current = currentWindow();
        LinearLayout row = ViewFactory.createLinearLayout(activity, ScreenUtils.newLinearLayoutParams(-1, ScreenUtils.dpToPxInt(48)), HORIZONTAL, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting a tab also closes the drawer; closing a tab (X) leaves it open and
                // only rebuilds the list.
                postWindowEvent(50005, pos, current);
                closeCallback.onComplete();
            }
        });
        // Falls back to the WebView's own title when the page title is null.
        String title = window.getPageTitle() != null ? window.getPageTitle() : window.getTitle();
        row.addView(ViewFactory.createGravityTextView(activity, ScreenUtils.newWeightedLinearLayoutParams(0, -1, 1f), Gravity.CENTER_VERTICAL,
                (pos == current ? "> " : "") + title + "  " + window.getProgress() + "%", activity.getResources().getColor(R.color.font_txt_color), 14, null));
        row.addView(ViewFactory.createGravityTextView(activity, ScreenUtils.newLinearLayoutParams(ScreenUtils.dpToPxInt(48), -1), Gravity.CENTER,
                "X", activity.getResources().getColor(R.color.colorPrimary3), 16, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        postWindowEvent(50003, pos, current);
                    }
                }));
        listLayout.addView(row);
    }

    private void addTaskRow(final MediaType.DownloadItem task) {
        // With no group yet, the downloaded size counts as 0.
        long done = task.group != null ? task.group.getDownloadedSize() : 0;
        // Checked in order: finished gives "100%"; state 1 gives the start label; a known length
        // gives a floored percentage (512 of 2048 bytes gives 25%); otherwise the text is empty.
        // The product is a long, so large sizes don't overflow.
        String state = task.downloaded ? "100%" : task.state == 1 ? activity.getString(R.string.drawer_download_start)
                : task.length > 0 ? (done * 100 / task.length) + "%" : "";
        listLayout.addView(ViewFactory.createGravityTextView(activity, ScreenUtils.newLinearLayoutParams(-1, ScreenUtils.dpToPxInt(48)), Gravity.CENTER_VERTICAL,
                task.title + "  " + state, activity.getResources().getColor(R.color.font_txt_color), 14, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A state-1 task is started by the tap; any other state opens the details
                        // for that task.
                        if (task.state == 1) {
                            DownloadManager.startTask(task);
                        } else {
                            if (detailDialog == null) {
                                detailDialog = new VideoDetailDialog(activity);
                            }
                            detailDialog.show();
                            detailDialog.bindItem(task);
                        }
                    }
                }));
    }
}
