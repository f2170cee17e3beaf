/*
 * Drives the main screen under Robolectric, from loaded pages to finished files on disk. Each test
 * starts the main activity and types a local MediaServer page into the browser. It then calls the
 * current WebView's client, download listener or long-click listener as a page would, and taps
 * through the right drawer or the dialogs that follow. Task state is read by briefly swapping the
 * download manager's listener. A download counts as done when its file matches the served bytes
 * and shows in its storage category.
 */
package app.apk.list;

import static app.Screens.bytes;
import static app.Screens.click;
import static app.Screens.find;
import static app.Screens.findContaining;
import static app.Screens.findText;
import static app.Screens.idle;
import static app.Screens.texts;
import static app.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import app.MediaServer;
import app.browser.BrowserWebView;
import app.download.DownloadManager;
import app.download.MediaType;
import app.prefs.FileScanResult;
import app.ui2.CountdownView;
import app.ui2.DownloadPreviewDialog;
import app.ui2.PictureSaveDialog;
import app.ui2.VideoDetailDialog;
import freevideo.video.downloader.videodownloaderforinstagram.R;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcyMain;

/** From a page to a finished download, through the browser screen and its right drawer. */
@RunWith(RobolectricTestRunner.class)
public class PageToDownloadTest {

    /**
     * A small PNG served as the picture to save; the saved file is compared with it byte for byte.
     */
    private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);

    /**
     * Set again in start() for each test and torn down in close(); browser is the layout instance
     * the activity created during setup.
     */
    private ActivityController<AcyMain> controller;
    private BrowserLayout browser;
    private MediaServer server;

    @Before
    public void start() throws Exception {
        // Storage is marked mounted before the activity is built, so setup already sees it
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(AcyMain.class).setup();
        browser = BrowserLayout.instance;
        // Each test serves its own files from this server and builds their URLs with url().
        server = new MediaServer(0);
        app.Screens.type(browser, server.url("/page.html"));
    }

    @After
    public void close() {
        server.stop();
        // The activity goes through pause, stop and destroy, so the next test builds a fresh one.
        controller.pause().stop().destroy();
    }

    @Test
    public void tabsOpenSwitchAndCloseWithTheCounterInStep() throws Exception {
        BrowserWebView first = browser.currentWebView;
        // Reporting 100 on the first tab is what makes its row end in "  100%" below.
        shadowOf((WebView) first).getWebChromeClient().onProgressChanged(first, 100);
        // The new tab becomes current, so the first tab is row 0, the new one row 1, and the
        // counter reads 2.
        click(openDrawer(), app(R.string.drawer_new_tab));
        assertEquals(2, tabRows(openDrawer()).getChildCount());
        assertTrue(texts(tabRows(openDrawer()).getChildAt(0)).get(0).endsWith("  100%"));
        assertFalse(first == browser.currentWebView);
        assertEquals(2, counter());

        // Tapping row 0 switches back to the first tab.
        tabRows(openDrawer()).getChildAt(0).performClick();
        assertSame(first, browser.currentWebView);

        // Closing row 1 leaves the first tab current and the counter at 1.
        click(tabRows(openDrawer()).getChildAt(1), "X");
        assertEquals(1, tabRows(openDrawer()).getChildCount());
        assertSame(first, browser.currentWebView);
        assertEquals(1, counter());
    }

    @Test
    public void sniffedVideoIsAPendingTaskThatATapStartsAndStorageShows() throws Exception {
        // An 80000-byte fake MP4 seeded with 1; it reaches the app only as a subresource request
        // the client sees.
        byte[] video = video(80000, 1);
        server.put("/clip.mp4", "video/mp4", video);
        request(server.url("/clip.mp4"));

        BookmarkDrawer drawer = openDrawer();
        // On the downloads page the sniffed video waits as a row with the start label; nothing
        // downloads until it is tapped.
        click(drawer, app(R.string.drawer_downloads));
        View row = await(drawer, app(R.string.drawer_download_start));
        row.performClick();
        MediaType.DownloadItem task = awaitVideo(server.url("/clip.mp4"));
        // The file on disk must match what the server sent.
        assertArrayEquals(video, Files.readAllBytes(new File(task.path).toPath()));
    }

    @Test
    public void theTaskDialogPausesResumesAndDeletes() throws Exception {
        server.put("/slow.mp4", "video/mp4", video(1500000, 2));
        // Ranged responses are delayed 400 ms so the 1.5 MB download is still running when pause
        // and resume are tapped.
        server.rangeDelayMillis = 400;
        request(server.url("/slow.mp4"));
        BookmarkDrawer drawer = openDrawer();
        click(drawer, app(R.string.drawer_downloads));
        await(drawer, app(R.string.drawer_download_start)).performClick();
        // A row containing a percent sign is the running download.
        View started = await(drawer, "%");
        MediaType.DownloadItem task = taskFor(server.url("/slow.mp4"));

        lion.FileUtils.deleteRecursively(app.config.AppConfig.thumbDir);
        started.performClick();
        // Tapping the running row opens its detail dialog.
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details instanceof VideoDetailDialog);
        assertTrue(texts(details.getWindow().getDecorView()).contains("Type : mp4"));
        waitFor(() -> texts(details.getWindow().getDecorView()).stream().anyMatch(t -> t.endsWith("%")));
        View action = actionButton(details);
        // The first tap must move the group's status to 5002 and the second back to 5001; each
        // wait makes sure the change took hold before the next tap.
        action.performClick();
        waitFor(() -> task.group.getStatus() == 5002);
        action.performClick();
        waitFor(() -> task.group.getStatus() == 5001);

        // Delete asks for confirmation; after OK the file must vanish and the drawer must list no
        // task for the URL.
        click(details.getWindow().getDecorView(), app(R.string.delete));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        waitFor(() -> !new File(task.path).exists());
        assertEquals(null, taskFor(server.url("/slow.mp4")));
    }

    @Test
    public void vimeoPageOffersItsFormatsAndThePickedOneDownloads() throws Exception {
        byte[] video = video(60000, 3);
        server.put("/v/360.mp4", "video/mp4", video);
        // The 720p entry points at a file served without a size, the 360p entry at a normal one.
        server.putUnsized("/v/live.mp4", "video/mp4", video(40000, 4));
        // Serves the player config JSON, with its title and two progressive formats, under the
        // path the request below uses.
        MediaServer vimeo = new MediaServer(80);
        vimeo.put("/video/7/config", "application/json", ("{\"video\":{\"title\":\"Waves\",\"thumbs\":{\"base\":\"none\"}},"
                + "\"request\":{\"files\":{\"progressive\":[{\"mime\":\"video/mp4\",\"url\":\"" + server.url("/v/live.mp4")
                + "\",\"quality\":\"720p\",\"width\":1280,\"height\":720},{\"mime\":\"video/mp4\",\"url\":\"" + server.url("/v/360.mp4")
                + "\",\"quality\":\"360p\",\"width\":640,\"height\":360}]}}}").getBytes());
        // The config server is needed only until the tip shows, so finally stops it even when no
        // tip appears.
        try {
            request("http://player.vimeo.com/video/7/config?autoplay=1");
            // The visible image next to the WebView is the download tip; tapping it opens the
            // preview dialog.
            ImageView tip = awaitTip();
            tip.performClick();
        } finally {
            vimeo.stop();
        }
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview instanceof DownloadPreviewDialog);
        ListView formats = find(preview.getWindow().getDecorView(), ListView.class);
        idle();
        assertEquals(2, formats.getAdapter().getCount());

        // Confirming with the first (unsized) format shows a probing dialog; once it closes, the
        // preview must still be open and no task may exist for that file.
        click(preview.getWindow().getDecorView(), "OK");
        Dialog probing = ShadowDialog.getLatestDialog();
        waitFor(() -> !probing.isShowing());
        assertTrue(preview.isShowing());
        assertEquals(null, taskFor(server.url("/v/live.mp4")));

        // Picking row 1, the 360p format, and confirming starts the download, titled from the
        // config.
        formats.getChildAt(1).performClick();
        click(preview.getWindow().getDecorView(), "OK");
        MediaType.DownloadItem task = awaitVideo(server.url("/v/360.mp4"));
        assertEquals("Waves", task.title);
        assertArrayEquals(video, Files.readAllBytes(new File(task.path).toPath()));
    }

    @Test
    public void offeredFilesBecomeTasksOfTheirTypesWithTheirExtensions() throws Exception {
        // Each row holds a path, a MIME type and the storage category number that awaitIn turns
        // into list index number − 1.
        String[][] links = {{"/get/tool.apk", "application/vnd.android.package-archive", "6"},
                {"/get/paper.pdf", "application/pdf", "5"}, {"/get/pack.zip", "application/zip", "7"}};
        BookmarkDrawer drawer = openDrawer();
        click(drawer, app(R.string.drawer_downloads));
        for (String[] link : links) {
            // The seed is the path's length, e.g. 13 for "/get/tool.apk".
            byte[] body = video(3000, link[0].length());
            server.put(link[0], link[1], body);
            // Fires the WebView's download listener as a tapped link would, with the body length
            // as content length.
            shadowOf((WebView) browser.currentWebView).getDownloadListener()
                    .onDownloadStart(server.url(link[0]), "UA", null, link[1], body.length);
            await(drawer, app(R.string.drawer_download_start)).performClick();
            MediaType.DownloadItem task = awaitIn(Integer.parseInt(link[2]), server.url(link[0]));
            // The extension is cut at the last dot, e.g. ".apk"; the path must end with it exactly
            // once.
            String extension = link[0].substring(link[0].lastIndexOf('.'));
            assertTrue(task.path, task.path.endsWith(extension) && !task.path.endsWith(extension + extension));
            assertArrayEquals(body, Files.readAllBytes(new File(task.path).toPath()));
        }
    }

    @Test
    public void longPressedPictureIsSavedUnderPictures() throws Exception {
        // Category 3 is read at index 2 of the storage categories.
        save("/img/dot.png", PNG, 3, ".png");
    }

    private void save(String path, byte[] image, int category, String extension) throws Exception {
        server.put(path, "image/*", image);
        // The hit test result makes the long press land on an image at the served URL.
        shadowOf((WebView) browser.currentWebView).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, server.url(path)));
        shadowOf(browser.currentWebView).getOnLongClickListener().onLongClick(browser.currentWebView);

        Dialog save = ShadowDialog.getLatestDialog();
        assertTrue(save instanceof PictureSaveDialog);
        waitForText(save.getWindow().getDecorView(), "OK").performClick();
        // Polls until the scan has categories and the picture category holds a file with the
        // extension.
        waitFor(() -> {
            ArrayList<FileScanResult> categories = DownloadManager.getStorage().getCategories();
            return categories != null && categories.get(category - 1).files.stream().anyMatch(f -> f.getName().endsWith(extension));
        });
        File saved = DownloadManager.getStorage().getCategories().get(category - 1).files.stream()
                .filter(f -> f.getName().endsWith(extension)).findFirst().get();
        assertArrayEquals(image, Files.readAllBytes(saved.toPath()));
        // The dialog must close after saving.
        waitFor(() -> !save.isShowing());
    }

    /** Taps the tab counter, which opens the right drawer. Robolectric draws no frames, so the
     *  drawer's slides are ended at once. */
    private BookmarkDrawer openDrawer() {
        BookmarkDrawer drawer = (BookmarkDrawer) browser.getChildAt(browser.getChildCount() - 1);
        // Closing without animation first puts the drawer in a known state before the counter tap.
        browser.closeDrawer(drawer, false);
        find(browser, CountdownView.class).performClick();
        browser.openDrawer(drawer, false);
        // Layout and idle let the drawer's pages measure and bind before callers read its rows.
        browser.requestLayout();
        idle();
        return drawer;
    }

    /** The drawer's list: one row a tab on the tabs page. */
    private static ViewGroup tabRows(BookmarkDrawer drawer) {
        // Child 1 of the drawer is taken as the tabs page and its first child as the row list.
        return (ViewGroup) ((ViewGroup) drawer.getChildAt(1)).getChildAt(0);
    }

    /** The number the tab counter on the address row shows. */
    private int counter() throws Exception {
        // Reflection reaches CountdownView's private field; renaming that field breaks this helper
        // with NoSuchFieldException.
        java.lang.reflect.Field count = CountdownView.class.getDeclaredField("count");
        count.setAccessible(true);
        return count.getInt(find(browser, CountdownView.class));
    }

    /** What the page asks for while it loads, seen by the WebView client. */
    private void request(final String url) {
        // A GET with no headers, no gesture and not for the main frame, as a page's subresource
        // request looks.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // The client's return value is dropped; the test relies only on what the call sets off.
        shadowOf((WebView) browser.currentWebView).getWebViewClient().shouldInterceptRequest(browser.currentWebView, request);
    }

    private ImageView awaitTip() throws Exception {
        // Up to 200 rounds of idle plus a 50 ms sleep, about 10 s, looking among the WebView's
        // siblings for the first visible ImageView.
        for (int i = 0; i < 200; i++) {
            idle();
            for (int c = 0; c < ((ViewGroup) browser.currentWebView.getParent()).getChildCount(); c++) {
                View child = ((ViewGroup) browser.currentWebView.getParent()).getChildAt(c);
                if (child instanceof ImageView && child.getVisibility() == View.VISIBLE) return (ImageView) child;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no download tip");
    }

    private MediaType.DownloadItem taskFor(String url) {
        // Returns the first task whose url equals the given one, or null; null entries are
        // skipped.
        for (MediaType.DownloadItem item : new ArrayList<>(drawerTasks())) {
            if (item != null && url.equals(item.url)) return item;
        }
        return null;
    }

    private ArrayList<MediaType.DownloadItem> drawerTasks() {
        // The one-slot array lets the lambda hand back the list it receives.
        final ArrayList<MediaType.DownloadItem>[] seen = new ArrayList[1];
        BookmarkDrawer drawer = (BookmarkDrawer) browser.getChildAt(browser.getChildCount() - 1);
        // The capturing listener is swapped in, then the drawer is restored; the result holds
        // tasks only if setListener calls the new listener at once, and stays null otherwise.
        DownloadManager.setListener(tasks -> seen[0] = new ArrayList<>(tasks));
        DownloadManager.setListener(drawer);
        return seen[0];
    }

    private MediaType.DownloadItem awaitVideo(String url) throws Exception {
        // Videos are category 1, read at index 0.
        return awaitIn(1, url);
    }

    /** Waits for the download of that URL to finish and to show in the storage category. */
    private MediaType.DownloadItem awaitIn(int type, String url) throws Exception {
        // Two stages: the task must report downloaded, then the storage scan must list an item
        // with the same path in category type, index type − 1.
        waitFor(() -> taskFor(url) != null && taskFor(url).downloaded);
        MediaType.DownloadItem task = taskFor(url);
        waitFor(() -> {
            ArrayList<FileScanResult> categories = DownloadManager.getStorage().getCategories();
            return categories != null && categories.get(type - 1).items.stream().anyMatch(item -> task.path.equals(item.path));
        });
        return task;
    }

    private static View actionButton(Dialog details) {
        // The action button is the first child of the bar that holds Delete.
        View delete = findText(details.getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(R.string.delete));
        ViewGroup bar = (ViewGroup) delete.getParent();
        return bar.getChildAt(0);
    }

    private View await(View root, String text) throws Exception {
        // Matches any view whose text contains the given text, e.g. "%" for a running row, polling
        // up to 400 × 50 ms, about 20 s.
        for (int i = 0; i < 400; i++) {
            idle();
            View found = findContaining(root, text);
            if (found != null) return found;
            Thread.sleep(50);
        }
        throw new AssertionError("nothing shows " + text + " in " + texts(root));
    }

    private static View waitForText(View root, String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            // Unlike await, this needs an exact text match on a visible view and gives up after
            // about 10 s.
            View found = findText(root, text);
            if (found != null && found.getVisibility() == View.VISIBLE) return found;
            Thread.sleep(50);
        }
        throw new AssertionError("nothing shows " + text + " in " + texts(root));
    }

    private static String app(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** An MP4 as far as the app's header sniffing goes: "ftyp" at offset 4, then random bytes. */
    private static byte[] video(int size, long seed) {
        // size must be at least 12 for the copy below; the first 12 bytes become the header and
        // the rest stay seeded random bytes.
        byte[] bytes = bytes(size, seed);
        System.arraycopy("\0\0\0\u0018ftypisom".getBytes(), 0, bytes, 0, 12);
        return bytes;
    }
}
