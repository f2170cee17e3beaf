package app.apk.list;

import static app.Screens.bytes;
import static app.Screens.click;
import static app.Screens.confirmDelete;
import static app.Screens.field;
import static app.Screens.find;
import static app.Screens.findText;
import static app.Screens.idle;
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

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.documentfile.provider.DocumentFile;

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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import app.Downloads;
import app.MediaServer;
import app.config.AppConfig;
import app.download.DownloadManager;
import app.download.MediaType;
import app.prefs.AppSettings;
import app.ui.FolderPickerDialog;
import app.ui2.ExportDialog;
import app.ui2.ExportProgressDialog;
import app.ui2.SwipeDeleteView;
import freevideo.video.downloader.videodownloaderforinstagram.R;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcyMain;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcyStorage;

/** The storage screen's folder row, file panels and exports. */
@RunWith(RobolectricTestRunner.class)
public class StoragePanelsTest {

    private Application app;
    private ActivityController<AcyMain> main;
    private ActivityController<AcyStorage> storage;
    private MediaServer server;
    private File external;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        external = Environment.getExternalStorageDirectory();
        AppSettings.getInstance().setExportDir(new File(external, AppConfig.appFolderName).getAbsolutePath());
        AppSettings.getInstance().setNewExportDir(new File(external, "Exported").getAbsolutePath());
        main = Robolectric.buildActivity(AcyMain.class).setup();
        server = new MediaServer(0);
    }

    @After
    public void close() {
        server.stop();
        if (storage != null) storage.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    private View openStorage() {
        storage = Robolectric.buildActivity(AcyStorage.class).setup();
        idle();
        return storage.get().getWindow().getDecorView();
    }

    @Test
    public void chosenFolderBecomesTheDownloadFolder() throws Exception {
        View screen = openStorage();
        tap(screen, app.getString(R.string.str_new_download_name));
        FolderPickerDialog picker = (FolderPickerDialog) ShadowDialog.getLatestDialog();
        View pickerView = picker.getWindow().getDecorView();
        ListView roots = find(pickerView, ListView.class);
        idle();
        roots.performItemClick(roots.getChildAt(1), 1, 1);
        View newFolder = field(field(picker, "layout"), "newFolderButton");
        newFolder.performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        find(name.getWindow().getDecorView(), EditText.class).setText("Movies");
        click(name.getWindow().getDecorView(), "OK");
        File movies = new File(external, "Movies");
        assertTrue(movies.isDirectory());
        ListView folders = find(pickerView, ListView.class);
        idle();
        View row = (View) findText(folders, "Movies").getParent();
        folders.performItemClick(row, folders.indexOfChild(row), 0);
        click(pickerView, "OK");

        assertEquals(movies.getAbsolutePath(), AppSettings.getInstance().getExportDir());
        assertEquals(movies, AppConfig.rootDir);
        assertNotNull(findText(screen, movies.getAbsolutePath()));
        assertEquals(new File(movies, "user/video"), DownloadManager.getStorage().getDirByType(2000));
    }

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
        waitFor(() -> exported.list() != null && exported.list().length == 1);
        assertArrayEquals(Files.readAllBytes(new File(gone.path).toPath()), Files.readAllBytes(exported.listFiles()[0].toPath()));

        assertTrue(new File(gone.path).delete());
        longPress(panel, "gone");
        click(latestDialog(), app.getString(R.string.check));
        confirmDelete(panel);
        waitFor(() -> findText(panel, "gone") == null);
        assertTrue(new File(report.path).exists());
        assertEquals(2, DownloadManager.getStorage().getCategories().get(4).items.stream()
                .filter(i -> i.path.equals(report.path) || i.path.equals(notes.path)).count());
    }

    @Test
    public void apkPanelReadsTheArchiveInstallsDeletesAndExportsByLabel() throws Exception {
        byte[] apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
        MediaType.DownloadItem tool = Downloads.finished(server, 5000, "apk", "tool", apk);
        View screen = openStorage();
        tapCategory(screen, 6);
        ApkListView panel = find(screen, ApkListView.class);
        waitFor(() -> findText(panel, "Video Downloader") != null);
        assertNotNull(findText(panel, app.getString(R.string.installed)));

        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + app.getPackageName()));
        app.sendBroadcast(removed);
        idle();
        assertNotNull(findText(panel, app.getString(R.string.install)));

        shadowOf(app).clearNextStartedActivities();
        tap(panel, "Video Downloader");
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("video.downloader.browser.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        longPress(panel, "Video Downloader");
        ((View) field(panel, "exportButton")).performClick();
        click(latestDialog(), "OK");
        File exported = new File(external, "Exported/Video Downloader.apk");
        waitFor(exported::exists);

        longPress(panel, "Video Downloader");
        confirmDelete(panel);
        waitFor(() -> !new File(tool.path).exists());
    }

    @Test
    public void treeExportSkipsASameSizeFileAndCopiesTheRest() throws Exception {
        File tree = new File(external, "Tree");
        tree.mkdirs();
        File a = new File(app.getCacheDir(), "a.bin");
        File b = new File(app.getCacheDir(), "b.bin");
        Files.write(a.toPath(), bytes(4000, 4));
        Files.write(b.toPath(), bytes(5000, 5));
        byte[] sameSize = bytes(4000, 6);
        Files.write(new File(tree, "a.bin").toPath(), sameSize);
        ArrayList<ExportDialog.ExportItem> items = new ArrayList<>();
        for (File f : new File[]{a, b}) {
            ExportDialog.ExportItem item = new ExportDialog.ExportItem();
            item.sourcePath = f.getAbsolutePath();
            item.targetName = f.getName();
            items.add(item);
        }
        ExportProgressDialog dialog = new ExportProgressDialog(storage == null ? openStorageActivity() : storage.get());
        dialog.setData(DocumentFile.fromFile(tree), items);
        dialog.show();
        waitFor(() -> new File(tree, "b.bin").length() == 5000);
        assertArrayEquals(sameSize, Files.readAllBytes(new File(tree, "a.bin").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(tree, "b.bin").toPath()));
    }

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

    /** Taps the storage grid's cell of that category type (1 video ... 7 other). */
    private static void tapCategory(View screen, int type) {
        android.widget.GridView grid = find(screen, android.widget.GridView.class);
        grid.getAdapter().getView(type - 1, null, grid).performClick();
        idle();
    }

    private android.app.Activity openStorageActivity() {
        openStorage();
        return storage.get();
    }

    private static View latestDialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void longPress(View panel, String text) {
        View view = findText(panel, text);
        if (view == null) throw new AssertionError("nothing shows " + text + " in " + texts(panel));
        while (!view.isLongClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performLongClick();
        idle();
    }
}
