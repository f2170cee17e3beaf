/*
 * Tests the browser screen as a real start produces it, by launching AcyMain from the package's
 * launcher intent under Robolectric, so the Application is Mainly. Before each launch one bookmark
 * is saved so the home grid has a stored row to show, and close resets the engine, user agent and
 * full-screen settings that the tests change on the AppSettings singleton. Most tests reach the
 * screen by posting codes on EventBus groups, then read the current WebView's shadow for the URL
 * it last loaded.
 */
package app.apk.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static app.Screens.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.Screens;
import app.browser.ScrollHideLayout;
import app.config.AppConfig;
import app.download.DownloadManager;
import app.prefs.AppSettings;
import app.prefs.FreeVideoDao;
import app.ui.Callback;
import app.ui.EventBus;
import app.ui2.AddressBar;
import app.ui2.NavigationBar;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcyIntent;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcyMain;
import freevideo.video.downloader.videodownloaderforinstagram.primary.Mainly;

/** The browser screen as the program starts it: Mainly, then AcyMain from its launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class BrowserScreenTest {

    private Application app;
    private ActivityController<AcyMain> controller;
    private AcyMain main;
    private BrowserLayout browser;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Saved before the activity is built, so the home grid lists it right after the bookmarks
        // from the asset file.
        new FreeVideoDao().saveVideo(app, "Saved page", "http://saved.test/", null);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Launching from the launcher intent follows the path the program takes at start.
        controller = Robolectric.buildActivity(AcyMain.class, launcher).setup();
        main = controller.get();
        browser = BrowserLayout.instance;
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        // AppSettings outlives the activity, so the values changed by these tests are put back
        // here, 101 for the engine and the user agent.
        AppSettings.getInstance().setSearcher(101);
        AppSettings.getInstance().setUserAgent(101);
        AppSettings.getInstance().setFullscreen(false);
    }

    @Test
    public void startShowsHomeGridAddressRowAndBarsAndRunsTheEngine() throws Exception {
        assertTrue(app instanceof Mainly);
        GridView grid = find(main.getWindow().getDecorView(), GridView.class);
        List<String> texts = new ArrayList<>();
        // Each tile's texts are read from a view built by the adapter; the checks below assume one
        // text per tile.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) texts.addAll(Screens.texts(grid.getAdapter().getView(i, null, grid)));
        InputStream in = app.getAssets().open(AppConfig.bookmarksAsset);
        JSONArray bookmarks = new JSONObject(new String(in.readAllBytes())).getJSONArray("bookmarks");
        for (int i = 0; i < bookmarks.length(); i++) {
            // Asset bookmarks come first and in file order; with three in the file, "Saved page"
            // would be at index 3.
            assertEquals(bookmarks.getJSONObject(i).getString("name"), texts.get(i));
        }
        assertEquals("Saved page", texts.get(bookmarks.length()));
        assertNotNull(find(main.getWindow().getDecorView(), AddressBar.class));
        assertNotNull(find(main.getWindow().getDecorView(), NavigationBar.class));

        // Robolectric's package manager holds the manifest's permissions granted: the user's "Allow"
        assertEquals(new File(AppConfig.rootDir, "user/video"), DownloadManager.getStorage().getDirByType(2000));
    }

    @Test
    public void typedUrlLoadsAndWordsSearchWithTheChosenEngine() {
        // A URL with a scheme is loaded as typed, port and path included.
        type("http://127.0.0.1:8000/page.html");
        assertEquals("http://127.0.0.1:8000/page.html", shadowOf(browser.currentWebView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, browser.currentWebView.getVisibility());

        type("cats and dogs");
        // Words become a search on the default engine, with the spaces encoded as %20.
        assertEquals("https://www.google.com/search?q=cats%20and%20dogs", shadowOf(browser.currentWebView).getLastLoadedUrl());
        // 102 switches the engine, so the same kind of input goes to the other search URL.
        AppSettings.getInstance().setSearcher(102);
        type("cats");
        assertEquals("http://www.baidu.com/#ie=UTF-8&wd=cats", shadowOf(browser.currentWebView).getLastLoadedUrl());

        // The home button loads about:blank and puts the home page view back.
        View homeButton = ((ViewGroup) browser.toolbar.getChildAt(0)).getChildAt(2);
        homeButton.performClick();
        assertEquals("about:blank", shadowOf(browser.currentWebView).getLastLoadedUrl());
        assertNotNull(find(browser, HomePageView.class));

        shadowOf(browser.currentWebView).pushEntryToHistory("http://127.0.0.1:8000/page.html");
        shadowOf(browser.currentWebView).pushEntryToHistory("http://127.0.0.1:8000/next.html");
        // With two history entries pushed, the first Back goes back once in the WebView and keeps
        // the activity.
        main.onBackPressed();
        assertEquals(1, shadowOf(browser.currentWebView).getGoBackInvocations());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // Only the third Back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void searchFromTheSheetWhileHomeShowsRevealsThePage() {
        // Code 20001 on group_open_url treats the words as a search, sent to the default engine.
        EventBus.getInstance().post("group_open_url", 20001, "kittens");
        assertEquals("https://www.google.com/search?q=kittens", shadowOf(browser.currentWebView).getLastLoadedUrl());
        // The WebView has to be shown even though the home page was on screen when the search came
        // in.
        assertTrue(browser.currentWebView.isShown());
    }

    @Test
    public void linkFromAnotherAppOpensInTheRunningBrowserOnce() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8000/shared.html"));
        shadowOf(app).clearNextStartedActivities();
        // Only create is run, which is enough for AcyIntent to hand the link on.
        Robolectric.buildActivity(AcyIntent.class, view).create();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AcyMain.class.getName(), started.getComponent().getClassName());
        // A second read coming back null proves that AcyMain was started exactly once.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The URL loads only after the main looper runs, so the hand-over is posted rather than
        // run at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:8000/shared.html", shadowOf(browser.currentWebView).getLastLoadedUrl());
    }

    @Test
    public void fullScreenVideoCoversTheScreenUntilItIsGivenBack() {
        View video = new View(main);
        // Code 30001 wraps the video view in a cover whose parent sits inside the activity's
        // content view.
        EventBus.getInstance().post("group_web_video", 30001, video);
        ViewGroup cover = (ViewGroup) video.getParent();
        assertNotNull(cover);
        assertSame(main.findViewById(android.R.id.content), ((View) cover.getParent()).getParent());

        final boolean[] given = new boolean[1];
        // Code 30002 takes the cover down and calls the callback it was given.
        EventBus.getInstance().post("group_web_video", 30002, new Callback() {
            public void call() { given[0] = true; }
        });
        assertNull(video.getParent());
        assertNull(cover.getParent());
        assertTrue(given[0]);
    }

    @Test
    public void nightModeUserAgentAndHideBarsFollowTheSettings() {
        // Code 70001 on group_main_ui switches night mode to the value posted.
        EventBus.getInstance().post("group_main_ui", 70001, true);
        assertTrue(AppSettings.getInstance().isNightMode());
        EventBus.getInstance().post("group_main_ui", 70001, false);
        assertFalse(AppSettings.getInstance().isNightMode());

        AppSettings.getInstance().setUserAgent(102);
        // 50001 applies the user agent now in the settings: 102 gives a Linux desktop string and
        // 103 an iPhone one.
        EventBus.getInstance().post("group_change_UA", 50001);
        assertTrue(browser.currentWebView.getSettings().getUserAgentString().contains("X11; Linux"));
        AppSettings.getInstance().setUserAgent(103);
        EventBus.getInstance().post("group_change_UA", 50001);
        assertTrue(browser.currentWebView.getSettings().getUserAgentString().contains("iPhone"));

        ScrollHideLayout page = find(browser, ScrollHideLayout.class);
        // With bar hiding off, an upward swipe leaves the toolbar shown.
        swipeUp(page);
        assertEquals(View.VISIBLE, browser.toolbar.getVisibility());
        // Code 70002 with true turns bar hiding on, so the same swipe then hides the toolbar.
        EventBus.getInstance().post("group_main_ui", 70002, true);
        swipeUp(page);
        assertEquals(View.GONE, browser.toolbar.getVisibility());
    }

    private void type(String input) {
        Screens.type(browser, input);
    }

    /**
     * One down at y 400 and one up at y 100, 100 ms apart and with no move events, is enough for
     * the layout to read an upward swipe.
     */
    private static void swipeUp(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 100, 0));
    }
}
