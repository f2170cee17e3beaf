/*
 * Robolectric tests that drive the storage screen against downloads the app's engine has already
 * finished, served by a local media server. Each test first creates finished items through the
 * Downloads helper, then opens the storage activity and works its category grid and panels. Rows
 * are found by their visible text, and private widgets are reached through reflection. Exports,
 * deletes and server start-up finish off the main thread, so results are polled with waitFor
 * rather than asserted at once. The player tests feed ShadowMediaPlayer a duration for the clip's
 * data source before the player activity is built.
 */
package app.apk.list;

import static app.Screens.back;
import static app.Screens.bytes;
import static app.Screens.click;
import static app.Screens.confirmDelete;
import static app.Screens.field;
import static app.Screens.find;
import static app.Screens.findContaining;
import static app.Screens.findText;
import static app.Screens.idle;
import static app.Screens.latestDialog;
import static app.Screens.longPress;
import static app.Screens.tap;
import static app.Screens.texts;
import static app.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import androidx.documentfile.provider.DocumentFile;
import app.Downloads;
import app.MediaServer;
import app.Screens;
import app.browser.ProgressSeekBar;
import app.config.AppConfig;
import app.download.DownloadManager;
import app.download.MediaType;
import app.prefs.AppSettings;
import app.prefs.FileScanResult;
import app.ui.EventBus;
import app.ui.FolderPickerDialog;
import app.ui2.ExportDialog;
import app.ui2.ExportProgressDialog;
import app.ui2.StorageUsageView;
import app.ui2.SwipeDeleteView;
import freevideo.video.downloader.videodownloaderforinstagram.R;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcyMain;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcyStorage;
import freevideo.video.downloader.videodownloaderforinstagram.primary.LookVideo;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The storage screen, its panels, exports and player, with downloads the app's engine has finished. */
@RunWith(RobolectricTestRunner.class)
public class StorageScreenTest {

    /**
     * The application context shared by every helper call and by the activity-start checks made
     * through its shadow.
     */
    private Application app;
    private ActivityController<AcyMain> main;
    private ActivityController<AcyStorage> storage;
    private MediaServer server;
    /**
     * Root of the mounted external storage; several tests expect exports in its "Exported" folder
     * and new folders directly under it.
     */
    private File external;

    /**
     * Storage is mounted before the main activity is set up, and the engine is reset only after
     * that setup, so each test starts with a fresh download list rooted in the mounted storage.
     */
    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        external = Downloads.mountStorage(app);
        main = Robolectric.buildActivity(AcyMain.class).setup();
        // The engine outlives each test's storage folders, as it outlives a change of folder.
        DownloadManager.reset(app);
        AppSettings.getInstance().setBooleanPref("type_video", true);
        server = new MediaServer(0);
    }

    /**
     * The storage activity is torn down only if the test opened it; the player and tree tests may
     * never build it.
     */
    @After
    public void close() {
        server.stop();
        if (storage != null) storage.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /**
     * Building the storage activity and then idling the main looper lets its grid adapter fill, so
     * searches of the returned decor view find the cells.
     */
    private View openStorage() {
        storage = Robolectric.buildActivity(AcyStorage.class).setup();
        idle();
        return storage.get().getWindow().getDecorView();
    }

    /**
     * Each grid cell gives two texts, a name followed by a count, so the names sit at even indices
     * 0, 2 ... 12 and the video count at index 1. Back first closes the open panel and only a
     * second back finishes the activity.
     */
    @Test
    public void overviewShowsTheSevenCategoriesAndBackLeavesPanelThenScreen() throws Exception {
        Downloads.finished(server, 2000, "mp4", "overview", bytes(5000, 1));
        View screen = openStorage();
        // Category 0 is the video category; its count is read from storage so the grid's "N ("
        // text can be checked against the same number.
        int videos = DownloadManager.getStorage().getCategories().get(0).count;
        android.widget.GridView grid = find(screen, android.widget.GridView.class);
        java.util.List<String> cells = new java.util.ArrayList<>();
        // Views are built straight from the adapter so that every cell is read, including cells
        // the grid has not laid out.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) cells.addAll(texts(grid.getAdapter().getView(i, null, grid)));
        int i = 0;
        for (int name : new int[]{R.string.store_video, R.string.store_music, R.string.store_image, R.string.store_gif,
                R.string.store_doc, R.string.store_apk, R.string.store_other}) {
            assertEquals(app.getString(name), cells.get(i));
            i += 2;
        }
        assertTrue(cells.get(1), cells.get(1).startsWith(videos + " ("));
        assertNotNull(find(screen, StorageUsageView.class));

        // Tapping the video cell puts a DownloadListView into the screen, which the first back
        // removes again.
        Screens.tap(screen, app.getString(R.string.store_video));
        assertNotNull(find(screen, DownloadListView.class));
        back(storage.get());
        assertNull(find(screen, DownloadListView.class));
        back(storage.get());
        assertTrue(storage.get().isFinishing());
    }

    /**
     * One panel is used for every step, so the later steps also check that the panel stays correct
     * after the earlier rename and export.
     */
    @Test
    public void videosPanelPlaysRenamesDeletesSeveralAndExports() throws Exception {
        MediaType.DownloadItem one = Downloads.finished(server, 2000, "mp4", "first", bytes(4000, 2));
        MediaType.DownloadItem two = Downloads.finished(server, 2000, "mp4", "second", bytes(4000, 3));
        MediaType.DownloadItem three = Downloads.finished(server, 2000, "mp4", "third", bytes(4000, 4));
        View screen = openStorage();
        Screens.tap(screen, app.getString(R.string.store_video));
        DownloadListView panel = find(screen, DownloadListView.class);

        // Earlier activity starts are cleared so that getNextStartedActivity returns the player
        // launched by this click.
        shadowOf(app).clearNextStartedActivities();
        row(panel, "first").performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(LookVideo.class.getName(), play.getComponent().getClassName());
        assertEquals(one.path, play.getStringExtra("path"));

        final String[] renamed = new String[2];
        // The listener records the rename event's two arguments; the first must be the item's
        // identMd5, which shows the event names the renamed item.
        EventBus.getInstance().register("group_update_name", (code, args) -> {
            renamed[0] = (String) args[0];
            renamed[1] = (String) args[1];
        }, 40001);
        // A long press opens the item menu; Rename then opens a second dialog holding the text
        // field, so the latest dialog is read again after each click.
        row(panel, "second").performLongClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.rename));
        Dialog input = ShadowDialog.getLatestDialog();
        find(input.getWindow().getDecorView(), EditText.class).setText("Second clip");
        click(input.getWindow().getDecorView(), "OK");
        assertEquals("Second clip", two.name);
        assertEquals(two.identMd5, renamed[0]);
        assertNotNull(row(panel, "Second clip"));

        // Check starts selection mode with the long-pressed row selected, and a plain click then
        // adds the third row instead of playing it.
        row(panel, "first").performLongClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.check));
        row(panel, "third").performClick();
        File exportDir = new File(Environment.getExternalStorageDirectory(), "Exported");
        // The export folder is set before the export button is pressed, so the copy goes to this
        // known folder.
        AppSettings.getInstance().setNewExportDir(exportDir.getAbsolutePath());
        exportButton(panel).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        // The copy runs in the background, and either file name is accepted, with or without the
        // extension.
        waitFor(() -> new File(exportDir, "third.mp4").exists() || new File(exportDir, "third").exists());

        // The same pair is selected again and deleted; the middle item must survive, which shows
        // only the selected rows are removed.
        row(panel, "first").performLongClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.check));
        row(panel, "third").performClick();
        confirmDelete(panel);
        waitFor(() -> !new File(one.path).exists() && !new File(three.path).exists());
        assertTrue(new File(two.path).exists());
        waitFor(() -> findContaining(panel, "third") == null);
    }

    /**
     * The clip is given a 60000 ms duration. Touching the seek bar's far right lands at 57000 and
     * its far left at 3000, so a seek stays at least 3000 ms from either end.
     */
    @Test
    public void playerPlaysPausesSeeksClampedAndHidesItsBars() throws Exception {
        MediaType.DownloadItem clip = Downloads.finished(server, 2000, "mp4", "played", bytes(3000, 5));
        // ShadowMediaPlayer needs media info for this data source before the player prepares it;
        // without it the player would not reach the playing state.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = new Intent(app, LookVideo.class).putExtra("name", "played").putExtra("path", clip.path);
        ActivityController<LookVideo> player = Robolectric.buildActivity(LookVideo.class, intent).setup();
        idle();
        // The activity's private player field is read so that play state and position can be
        // checked directly.
        MediaPlayer media = field(player.get(), "player");
        assertTrue(media.isPlaying());
        View screen = player.get().getWindow().getDecorView();

        ProgressSeekBar seek = find(screen, ProgressSeekBar.class);
        touch(seek, seek.getWidth() - 1);
        assertEquals(57000, media.getCurrentPosition());
        touch(seek, 0);
        assertEquals(3000, media.getCurrentPosition());

        // The play/pause button is the first child of the bar that holds the seek bar, and each
        // click toggles playback.
        View playButton = ((ViewGroup) seek.getParent()).getChildAt(0);
        playButton.performClick();
        idle();
        assertFalse(media.isPlaying());
        playButton.performClick();
        idle();
        assertTrue(media.isPlaying());

        // After six seconds with no touch the control bar becomes INVISIBLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.INVISIBLE, ((View) seek.getParent()).getVisibility());
        player.pause().stop().destroy();
    }

    /**
     * A one-segment HLS playlist is written by hand into a "stream1" folder, and opening the
     * player in m3u8 mode must start a local server that serves it.
     */
    @Test
    public void m3u8PlayerServesThePlaylistAndItsSegments() throws Exception {
        File dir = new File(DownloadManager.getStorage().getDirByType(2000), "stream1");
        dir.mkdirs();
        // The playlist uses CRLF line ends and names its only segment "0"; the later check for
        // "\n0\r" expects that line to be served unchanged.
        Files.write(new File(dir, "playlist").toPath(), "#EXTM3U\r\n#EXTINF:4,\r\n0\r\n#EXT-X-ENDLIST\r\n".getBytes());
        byte[] segment = bytes(2000, 6);
        Files.write(new File(dir, "0").toPath(), segment);
        String plist = "http://127.0.0.1:8200/m3u8/stream1/plist";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(plist), new ShadowMediaPlayer.MediaInfo(4000, 0));
        Intent intent = new Intent(app, LookVideo.class).putExtra("m3u8", true).putExtra("name", "stream").putExtra("path", plist);
        ActivityController<LookVideo> player = Robolectric.buildActivity(LookVideo.class, intent).setup();
        try {
            // The server starts asynchronously, so the playlist is polled until a 200 response
            // arrives.
            waitFor(() -> get(plist) != null);
            String list = new String(get(plist));
            assertTrue(list.contains("\n0\r"));
            assertArrayEquals(segment, get("http://127.0.0.1:8200/m3u8/stream1/0"));
        } finally {
            player.pause().stop().destroy();
        }
    }

    /**
     * Returns the body only for a 200 response and null for any other status or any failure, such
     * as a refused connection, so that waitFor can poll until the server is up.
     */
    private static byte[] get(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            return c.getResponseCode() == 200 ? c.getInputStream().readAllBytes() : null;
        } catch (Exception notYet) {
            return null;
        }
    }

    /**
     * Sends a down and an up event at the same x, ten milliseconds apart, then idles so the view's
     * handlers and any posted work run before the caller asserts.
     */
    private static void touch(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, 1, 0));
        idle();
    }

    /**
     * Climbs from the view showing the text up to the view directly under a ListView or GridView,
     * the row view that receives click and long-click. If no such parent exists, the topmost view
     * is returned.
     */
    private static View row(View panel, String name) {
        idle();
        View text = findContaining(panel, name);
        // The failure message lists every text in the panel, so a missing or renamed row is easy
        // to diagnose.
        if (text == null) throw new AssertionError("no row shows " + name + " in " + texts(panel));
        View row = text;
        while (row.getParent() != null && !(row.getParent() instanceof ListView) && !(row.getParent() instanceof android.widget.GridView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static View exportButton(View panel) throws Exception {
        return field(panel, "exportButton");
    }

    /**
     * Picking a new folder must move the export setting, the app root and the per-type download
     * folders together, so the video folder becomes Movies/user/video.
     */
    @Test
    public void chosenFolderBecomesTheDownloadFolder() throws Exception {
        View screen = openStorage();
        tap(screen, app.getString(R.string.str_new_download_name));
        FolderPickerDialog picker = (FolderPickerDialog) ShadowDialog.getLatestDialog();
        View pickerView = picker.getWindow().getDecorView();
        ListView roots = find(pickerView, ListView.class);
        idle();
        // The second entry of the roots list is expected to be the mounted external storage, since
        // the new folder is later asserted directly under it.
        roots.performItemClick(roots.getChildAt(1), 1, 1);
        // The new-folder button is held by the picker's layout, so the reflection goes two fields
        // deep.
        View newFolder = field(field(picker, "layout"), "newFolderButton");
        newFolder.performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        find(name.getWindow().getDecorView(), EditText.class).setText("Movies");
        click(name.getWindow().getDecorView(), "OK");
        File movies = new File(external, "Movies");
        assertTrue(movies.isDirectory());
        ListView folders = find(pickerView, ListView.class);
        idle();
        // The row is the text's parent, and its position is taken from indexOfChild, which matches
        // the adapter position only while the list is unscrolled.
        View row = (View) findText(folders, "Movies").getParent();
        folders.performItemClick(row, folders.indexOfChild(row), 0);
        click(pickerView, "OK");

        assertEquals(movies.getAbsolutePath(), AppSettings.getInstance().getExportDir());
        assertEquals(movies, AppConfig.rootDir);
        assertNotNull(findText(screen, movies.getAbsolutePath()));
        assertEquals(new File(movies, "user/video"), DownloadManager.getStorage().getDirByType(2000));
    }

    /**
     * The doc panel shows items by name; a rename to a name already in use must keep both files,
     * and a delete must still remove a row whose file is already gone.
     */
    @Test
    public void documentsPanelOpensRenamesDeletesAndExports() throws Exception {
        MediaType.DownloadItem report = Downloads.finished(server, 4000, "pdf", "report", bytes(3000, 1));
        MediaType.DownloadItem notes = Downloads.finished(server, 4000, "txt", "notes", bytes(2000, 2));
        MediaType.DownloadItem gone = Downloads.finished(server, 4000, "doc", "gone", bytes(1000, 3));
        View screen = openStorage();
        tap(screen, app.getString(R.string.store_doc));
        FileListView panel = find(screen, FileListView.class);

        shadowOf(app).clearNextStartedActivities();
        tap(panel, "report");
        assertEquals(report.path, shadowOf(app).getNextStartedActivity().getStringExtra("path"));

        // Renaming "notes" to "report" must leave two rows reading "report" while both files stay
        // on disk, so a duplicate display name does not overwrite the other item.
        longPress(panel, "notes");
        click(latestDialog(), app.getString(R.string.rename));
        find(latestDialog(), EditText.class).setText("report");
        click(latestDialog(), "OK");
        assertEquals(2, texts(panel).stream().filter("report"::equals).count());
        assertTrue(new File(notes.path).exists() && new File(report.path).exists());

        longPress(panel, "gone");
        click(latestDialog(), app.getString(R.string.check));
        ((View) field(panel, "exportButton")).performClick();
        click(latestDialog(), "OK");
        File exported = new File(external, "Exported");
        // Exactly one file must appear, and its bytes must equal the source's, so the export
        // copies the content whole.
        waitFor(() -> exported.list() != null && exported.list().length == 1);
        assertArrayEquals(Files.readAllBytes(new File(gone.path).toPath()), Files.readAllBytes(exported.listFiles()[0].toPath()));

        // The file is removed from disk first, so the panel delete must still drop the row when
        // there is no file to remove; both other documents must stay in category 4.
        assertTrue(new File(gone.path).delete());
        longPress(panel, "gone");
        click(latestDialog(), app.getString(R.string.check));
        confirmDelete(panel);
        waitFor(() -> findText(panel, "gone") == null);
        assertTrue(new File(report.path).exists());
        assertEquals(2, DownloadManager.getStorage().getCategories().get(4).items.stream()
                .filter(i -> i.path.equals(report.path) || i.path.equals(notes.path)).count());
    }

    /**
     * The build's resource archive is used as a real APK, so the panel can read its label and
     * package from it. Because the package matches the running app, the row first shows Installed.
     */
    @Test
    public void apkPanelReadsTheArchiveInstallsDeletesAndExportsByLabel() throws Exception {
        byte[] apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
        MediaType.DownloadItem tool = Downloads.finished(server, 5000, "apk", "tool", apk);
        View screen = openStorage();
        tapCategory(screen, 6);
        ApkListView panel = find(screen, ApkListView.class);
        waitFor(() -> findText(panel, "Video Downloader") != null);
        assertNotNull(findText(panel, app.getString(R.string.installed)));

        // A package-removed broadcast for the app's own package must switch the row to Install.
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + app.getPackageName()));
        app.sendBroadcast(removed);
        idle();
        assertNotNull(findText(panel, app.getString(R.string.install)));

        shadowOf(app).clearNextStartedActivities();
        Thread.sleep(1300); // the app takes one tap in 1.2 s
        tap(panel, "Video Downloader");
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent must carry a content URI from the app's file provider with read
        // permission granted, not a plain file path.
        assertEquals("content", install.getData().getScheme());
        assertEquals("video.downloader.browser.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // In this panel a long press alone selects the row, with no Check step, before export or
        // delete.
        longPress(panel, "Video Downloader");
        ((View) field(panel, "exportButton")).performClick();
        click(latestDialog(), "OK");
        // The exported file is named after the archive's label plus ".apk", not after the
        // download's name "tool".
        File exported = new File(external, "Exported/Video Downloader.apk");
        waitFor(exported::exists);

        longPress(panel, "Video Downloader");
        confirmDelete(panel);
        waitFor(() -> !new File(tool.path).exists());
    }

    /**
     * ExportProgressDialog is driven directly with a document tree, so names come from each item's
     * targetName and not from the cache file names.
     */
    @Test
    public void treeExportWritesTheTargetNamesAndSkipsASameSizeFile() throws Exception {
        File tree = new File(external, "Tree");
        tree.mkdirs();
        File a = new File(app.getCacheDir(), "3f2a.mp4");
        File b = new File(app.getCacheDir(), "9c1e.mp4");
        Files.write(a.toPath(), bytes(4000, 4));
        Files.write(b.toPath(), bytes(5000, 5));
        // The existing target has the same 4000-byte size as the first source but different bytes,
        // so finding it unchanged shows a same-size file is skipped, not overwritten.
        byte[] sameSize = bytes(4000, 6);
        Files.write(new File(tree, "first clip.mp4").toPath(), sameSize);
        ArrayList<ExportDialog.ExportItem> items = new ArrayList<>();
        String[] names = {"first clip.mp4", "second clip.mp4"};
        for (File f : new File[]{a, b}) {
            ExportDialog.ExportItem item = new ExportDialog.ExportItem();
            item.sourcePath = f.getAbsolutePath();
            // items.size() is 0 and then 1, pairing each source with the target name at the same
            // position.
            item.targetName = names[items.size()];
            items.add(item);
        }
        ExportProgressDialog dialog = new ExportProgressDialog(storage == null ? openStorageActivity() : storage.get());
        dialog.setData(DocumentFile.fromFile(tree), items);
        dialog.show();
        waitFor(() -> new File(tree, "second clip.mp4").length() == 5000);
        assertArrayEquals(sameSize, Files.readAllBytes(new File(tree, "first clip.mp4").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(tree, "second clip.mp4").toPath()));
        // Exactly two files must exist, so the skipped file was not also written under a second
        // name.
        assertEquals(2, tree.list().length);
    }

    /**
     * The folder already holds a 3000-byte paper.pdf, the same size as the new one; unlike the
     * tree export, this export must keep both, leaving two entries.
     */
    @Test
    public void exportIntoAFolderHoldingTheNameKeepsBoth() throws Exception {
        MediaType.DownloadItem doc = Downloads.finished(server, 4000, "pdf", "paper", bytes(3000, 7));
        File exported = new File(external, "Exported");
        exported.mkdirs();
        Files.write(new File(exported, "paper.pdf").toPath(), bytes(3000, 8));
        View screen = openStorage();
        tap(screen, app.getString(R.string.store_doc));
        FileListView panel = find(screen, FileListView.class);
        longPress(panel, "paper");
        click(latestDialog(), app.getString(R.string.check));
        ((View) field(panel, "exportButton")).performClick();
        click(latestDialog(), "OK");
        waitFor(() -> exported.list().length == 2);
        assertEquals(2, exported.list().length);
    }

    /**
     * The slash in "AC/DC" cannot be part of a single file name, so the export must end with the
     * "Export error!" toast.
     */
    @Test
    public void anExportThatCannotBeWrittenSaysSoInsteadOfSucceeding() throws Exception {
        Downloads.finished(server, 4000, "pdf", "charts", bytes(2000, 9));
        View screen = openStorage();
        tap(screen, app.getString(R.string.store_doc));
        FileListView panel = find(screen, FileListView.class);
        longPress(panel, "charts");
        click(latestDialog(), app.getString(R.string.rename));
        find(latestDialog(), EditText.class).setText("AC/DC");
        click(latestDialog(), "OK");
        longPress(panel, "AC/DC");
        click(latestDialog(), app.getString(R.string.check));
        ((View) field(panel, "exportButton")).performClick();
        click(latestDialog(), "OK");
        waitFor(() -> "Export error!".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the storage grid's cell of that category type (1 video ... 7 other). */
    private static void tapCategory(View screen, int type) {
        // A fresh cell view is built for position type - 1 and clicked, which relies on getView
        // attaching the click listener to each view it returns.
        android.widget.GridView grid = find(screen, android.widget.GridView.class);
        grid.getAdapter().getView(type - 1, null, grid).performClick();
        idle();
    }

    /**
     * Opens the storage activity and returns the activity itself rather than its decor view, as a
     * dialog needs an activity context.
     */
    private android.app.Activity openStorageActivity() {
        openStorage();
        return storage.get();
    }
}
