/*
 * Tests drive the browser screen that AcyMain builds under Robolectric, covering bookmarks,
 * history, address-bar suggestions and the favourites/history sheet. Each test gets an emptied
 * freevideo table and a freshly set-up activity from start, and close tears that activity down;
 * BrowserLayout.instance supplies the layout to work on. A page counts as finished when finishPage
 * types its URL and calls the WebView client's onPageFinished directly, and history rows written
 * after that are polled for with await. The sheet is a dialog reached through the navigation bar,
 * and multi-row deletes go through the SwipeDeleteView bar's third slot.
 */
package app.apk.list;

import static app.Screens.find;
import static app.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.MediaServer;
import app.Screens;
import app.config.AppConfig;
import app.prefs.AppSettings;
import app.prefs.FreeVideoDao;
import app.prefs.FreeVideoDatabase;
import app.prefs.MediaFolder;
import app.prefs.MediaItem;
import app.prefs.SuggestionSource;
import app.prefs.VideoHistoryDao;
import app.ui2.BookmarkListView;
import app.ui2.FavHistorySwitch;
import app.ui2.HistoryView;
import app.ui2.SwipeDeleteView;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcyMain;

/** Bookmarks, history, suggestions and their sheet, on the browser screen as AcyMain builds it. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksHistoryTest {

    private Application app;
    private ActivityController<AcyMain> controller;
    /**
     * Read from BrowserLayout.instance only after setup, because setup is what creates the layout.
     */
    private BrowserLayout browser;
    /**
     * Lets tests seed and check bookmark rows directly, without going through the screen.
     */
    private final FreeVideoDao bookmarks = new FreeVideoDao();

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Empties the freevideo table before the activity starts, so bookmarks saved by an earlier
        // test in the same process don't show up in the home grid or the sheet.
        FreeVideoDatabase.getInstance(app).execute(db -> {
            db.execSQL("DELETE FROM freevideo");
            return true;
        });
        // True keeps the sheet's first-use tip from appearing;
        // sheetShowsBothPagesSwitchesAndItsTipOnce sets it false to see the tip.
        AppSettings.getInstance().setBooleanPref("type_fav_history", true);
        controller = Robolectric.buildActivity(AcyMain.class).setup();
        browser = BrowserLayout.instance;
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void starBookmarksThePageWithItsIconAndDeletesIt() throws Exception {
        MediaServer icons = new MediaServer(80);
        // The body only has to be stored; the test checks that the icon file exists, not what it
        // holds.
        icons.put("/favicon.ico", "image/png", new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        try {
            Screens.type(browser, "http://localhost/fav.html");
            // The address bar's first child is the star; with the page not yet bookmarked, a click
            // opens the name form.
            View star = browser.addressBar.getChildAt(0);
            star.performClick();
            Dialog form = ShadowDialog.getLatestDialog();
            find(form.getWindow().getDecorView(), EditText.class).setText("Fav page");
            click(form.getWindow().getDecorView(), "OK");

            // The star's OK has to reach three places: the database row, the layout's bookmark
            // field and the home grid tile.
            assertNotNull(bookmarks.getVideoByUrl(app, "http://localhost/fav.html"));
            assertNotNull(browser.bookmark);
            assertTrue(homeGrid().contains("Fav page"));
            View sheet = openSheet();
            assertTrue(rows(find(sheet, BookmarkListView.class)).contains("Fav page"));
            File icon = new File(AppConfig.iconDir, "localhost");
            // The icon is written off the main thread, so the test polls for up to ten seconds for
            // a file named by the host.
            await(icon::exists);
        } finally {
            // Stopping the server in finally frees port 80 even when an assertion above fails.
            icons.stop();
        }
        // Closes the sheet that openSheet left showing, so the next dialog the star opens is the
        // latest one.
        ShadowDialog.getLatestDialog().dismiss();

        // With the page already bookmarked, the star opens a dialog whose OK deletes the row and
        // clears browser.bookmark.
        browser.addressBar.getChildAt(0).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        assertNull(bookmarks.getVideoByUrl(app, "http://localhost/fav.html"));
        assertNull(browser.bookmark);
    }

    @Test
    public void bookmarksListOpensARowAndDeletesSeveral() {
        bookmarks.saveVideo(app, "One", "http://one.test/", null);
        bookmarks.saveVideo(app, "Two", "http://two.test/", null);
        bookmarks.saveVideo(app, "Three", "http://three.test/", null);
        BookmarkListView page = find(openSheet(), BookmarkListView.class);
        // The bookmark page's third child opens a form with name and address inputs; filling it in
        // adds a fourth bookmark.
        page.getChildAt(2).performClick();
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<EditText> inputs = new ArrayList<>();
        // collect walks the tree in order, so the first EditText is the name and the second is the
        // address, as this form lays them out.
        collect(form, EditText.class, inputs);
        inputs.get(0).setText("Four");
        inputs.get(1).setText("http://four.test/");
        click(form, "OK");
        assertNotNull(bookmarks.getVideoByUrl(app, "http://four.test/"));
        ListView list = find(page, ListView.class);
        assertTrue(rows(list).contains("Four"));

        // A long press on One starts selection and the click on Three adds it, so confirming
        // deletes both and leaves two rows.
        rowWith(list, "One").performLongClick();
        rowWith(list, "Three").performClick();
        confirmSelection(page);
        assertEquals(2, bookmarks.getAllVideos(app).size());
        // Rows read in list order, and Four, added last, comes before Two.
        assertEquals("[Four, http://four.test/, Two, http://two.test/]", rows(list).toString());

        // Outside selection, a row click loads its URL in the current WebView.
        rowWith(list, "Two").performClick();
        assertEquals("http://two.test/", shadowOf(browser.currentWebView).getLastLoadedUrl());
    }

    @Test
    public void finishedPagesAreListedByDayDeletedAndOpened() throws Exception {
        finishPage("http://a.test/1");
        finishPage("http://b.test/2");
        VideoHistoryDao history = new VideoHistoryDao();
        // History writes finish off the main thread, so the test waits until both rows are
        // counted.
        await(() -> count(history) == 2);

        HistoryView historyView = find(openSheet(), HistoryView.class);
        ExpandableListView days = find(historyView, ExpandableListView.class);
        // Both pages were finished on the same day, so they fall under one group.
        assertEquals(1, days.getExpandableListAdapter().getGroupCount());
        days.expandGroup(0);
        assertTrue(rows(historyView).contains("http://a.test/1"));

        View entry = rowWith(days, "http://b.test/2");
        // Calling the listener directly with the row's position starts selection on that one
        // entry.
        days.getOnItemLongClickListener().onItemLongClick(days, entry, days.getPositionForView(entry), 0);
        confirmSelection(historyView);
        assertEquals(1, count(history));
        // In these history items the field named date holds the page URL.
        assertEquals("http://a.test/1", history.getHistoryByDay(app).get(0).items.get(0).date);

        View day = rowWith(days, history.getHistoryByDay(app).get(0).name);
        // A long press on the day header at position 0 selects the whole group, so confirming it
        // empties history.
        days.getOnItemLongClickListener().onItemLongClick(days, day, 0, 0);
        confirmSelection(historyView);
        assertEquals(0, count(history));

        ShadowDialog.getLatestDialog().dismiss();
        // The sheet is closed and one second of main-looper time is run before a new page is
        // finished and the sheet reopened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        finishPage("http://c.test/3");
        await(() -> count(history) == 1);
        openSheet();
        days.expandGroup(0);
        entry = rowWith(days, "http://c.test/3");
        // A plain item click on an entry loads its URL.
        days.performItemClick(entry, days.getPositionForView(entry), 0);
        assertEquals("http://c.test/3", shadowOf(browser.currentWebView).getLastLoadedUrl());
    }

    @Test
    public void typingListsMatchingPagesAndATapOpensOne() throws Exception {
        bookmarks.saveVideo(app, "Example bookmark", "http://example.test/saved", null);
        finishPage("http://example.test/visited");
        await(() -> count(new VideoHistoryDao()) == 1);
        finishPage("http://other.test/");

        // Loading other.test first opens the address row; the field then gets focus and new text,
        // so the suggestion filter runs on "example".
        AutoCompleteTextView field = Screens.type(browser, "http://other.test/");
        field.requestFocus();
        field.setText("example");
        // await doesn't run the looper, so the condition calls idle() to deliver filter results
        // posted to the main thread; the two matches are the bookmark and the visited page.
        await(() -> {
            idle();
            return field.getAdapter().getCount() == 2;
        });
        field.getOnItemClickListener().onItemClick(null, null, 1, 0);
        String opened = shadowOf(browser.currentWebView).getLastLoadedUrl();
        assertTrue(opened, opened.startsWith("http://example.test/"));
    }

    @Test
    public void sheetShowsBothPagesSwitchesAndItsTipOnce() {
        // False makes the sheet's tip due, so this test can see it once.
        AppSettings.getInstance().setBooleanPref("type_fav_history", false);
        View sheet = openSheet();
        assertNotNull(find(sheet, BookmarkListView.class));
        FavHistorySwitch header = find(sheet, FavHistorySwitch.class);
        // A tap three quarters of the way across the header lands in its right half, which
        // switches to the history page.
        tap(header, header.getWidth() * 3 / 4, header.getHeight() / 2);
        idle();
        assertNotNull(find(sheet, HistoryView.class));

        // Runs 600 ms of main-looper time so that the tip dialog, shown after a delay, becomes the
        // latest dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(texts(tip.getWindow().getDecorView()).contains(app.getString(freevideo.video.downloader.videodownloaderforinstagram.R.string.tip_can_check)));
        tip.dismiss();
        idle();
        // Dismissing the tip sets the preference back to true, so the tip won't show again.
        assertTrue(AppSettings.getInstance().getBooleanPref("type_fav_history"));
    }

    @Test
    public void theSameUrlBookmarkedTwiceIsOneRow() {
        bookmarks.saveVideo(app, "Page", "http://same.test/", null);
        bookmarks.saveVideo(app, "Page", "http://same.test/", null);
        // Saving the same URL a second time keeps a single row.
        assertEquals(1, bookmarks.getAllVideos(app).size());
    }

    @Test
    public void aSuggestionQueryMayHoldAQuote() {
        bookmarks.saveVideo(app, "It's a page", "http://quote.test/", null);
        // The apostrophe in the query must not break the lookup, and "it's" still finds "It's a
        // page", so the match ignores case.
        ArrayList<MediaItem> found = new SuggestionSource().getSuggestions(app, "it's");
        assertEquals(1, found.size());
        assertEquals("http://quote.test/", found.get(0).date);
    }

    /**
     * Robolectric's WebView loads nothing, so onPageFinished is called by hand; that call is what
     * the history tests wait on.
     */
    private void finishPage(String url) {
        Screens.type(browser, url);
        shadowOf(browser.currentWebView).getWebViewClient().onPageFinished(browser.currentWebView, url);
    }

    /**
     * Sums each day group's count, giving the number of history rows across all days.
     */
    private int count(VideoHistoryDao history) {
        int n = 0;
        for (MediaFolder day : history.getHistoryByDay(app)) n += day.count;
        return n;
    }

    /**
     * The toolbar's first child holds the home button at index 2; each tile view is built from the
     * adapter, so tiles not laid out are counted too.
     */
    private List<String> homeGrid() {
        ((ViewGroup) browser.toolbar.getChildAt(0)).getChildAt(2).performClick();
        GridView grid = find(browser, GridView.class);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) out.addAll(texts(grid.getAdapter().getView(i, null, grid)));
        return out;
    }

    /** The favourites/history sheet, from the navigation bar's history button. */
    private View openSheet() {
        // The history button is the first child of the fifth slot in the navigation bar.
        View historyButton = ((ViewGroup) ((ViewGroup) browser.toolbar.getChildAt(0)).getChildAt(4)).getChildAt(0);
        // No click is made while a TipDialog is the latest dialog and still showing.
        if (!(ShadowDialog.getLatestDialog() instanceof TipDialog) || !ShadowDialog.getLatestDialog().isShowing()) {
            historyButton.performClick();
        }
        idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Expands the shown selection bar and taps its third slot, the delete. */
    private static void confirmSelection(View page) {
        // A worked tap: on a 600 px bar, 600 * 5 / 6 = 500, which falls in the third of three
        // equal slots (400 to 600).
        SwipeDeleteView bar = find(page, SwipeDeleteView.class);
        bar.snapExpanded(true);
        tap(bar, bar.getWidth() * 5 / 6, bar.getHeight() / 2);
        idle();
    }

    /**
     * Idles first, so pending adapter changes are laid out before the texts are read.
     */
    private static List<String> rows(View list) {
        idle();
        return texts(list);
    }

    /**
     * Searches only the children currently attached to the list and fails with every text it saw,
     * to help find the right row.
     */
    private static View rowWith(ViewGroup list, String text) {
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text + " in " + texts(list));
    }

    /**
     * Unlike Screens.find, this collects every match, hidden views included, in depth-first order.
     */
    private static <T extends View> void collect(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) out.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            collect(((ViewGroup) root).getChildAt(i), type, out);
        }
    }

    /**
     * Clicks every TextView whose text matches, not just the first one found.
     */
    private static void click(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            root.performClick();
            return;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            click(((ViewGroup) root).getChildAt(i), text);
        }
    }

    /**
     * Down and up at the same view-local point, 50 ms apart, with no move between them, so the
     * view reads it as a tap.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 50 ms for up to ten seconds on the test thread without idling the main looper; a
     * condition that needs posted work must call idle() itself.
     */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }
}

