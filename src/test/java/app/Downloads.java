package app;

import android.app.Application;
import android.os.Environment;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;

import app.config.AppConfig;
import app.download.DownloadManager;
import app.download.MediaType;
import app.prefs.AppSettings;
import app.prefs.FileScanResult;

/** Finished downloads made by the app's own engine, from the tests' web server. */
public final class Downloads {

    /**
     * Mounts external storage, grants the app's storage permission and points the download and
     * export folders into it; returns the storage root.
     */
    public static File mountStorage(Application app) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File external = Environment.getExternalStorageDirectory();
        AppSettings.getInstance().setExportDir(new File(external, AppConfig.appFolderName).getAbsolutePath());
        AppSettings.getInstance().setNewExportDir(new File(external, "Exported").getAbsolutePath());
        return external;
    }

    /**
     * Queues the file as the browser does (a sniffed video or song, or a file the page offers),
     * starts it and waits until the storage category of its type lists it.
     */
    public static MediaType.DownloadItem finished(MediaServer server, int major, String suffix, String name, byte[] body) throws InterruptedException {
        String path = "/files/" + name.replace(' ', '_') + "." + suffix;
        server.put(path, "application/octet-stream", body);
        String url = server.url(path);
        final ArrayList<MediaType.DownloadItem>[] tasks = new ArrayList[]{new ArrayList<>()};
        DownloadManager.setListener(list -> tasks[0] = list);
        if (major == 2000 || major == 3000) {
            DownloadManager.addSizedTask(major, MediaType.codeFromSuffix(suffix), name, url, body.length, "", null);
        } else {
            DownloadManager.addTypedTask(major, suffix, name, url, body.length, "");
        }
        MediaType.DownloadItem task = null;
        for (MediaType.DownloadItem item : new ArrayList<>(tasks[0])) {
            if (item != null && url.equals(item.url)) task = item;
        }
        DownloadManager.startTask(task);
        final MediaType.DownloadItem started = task;
        final int type = major == 2000 ? 1 : major == 3000 ? 2 : major == 4000 ? 5 : major == 5000 ? 6 : 7;
        Screens.waitFor(() -> {
            ArrayList<FileScanResult> categories = DownloadManager.getStorage().getCategories();
            return started.downloaded && categories != null
                    && categories.get(type - 1).items.stream().anyMatch(item -> started.path.equals(item.path));
        });
        return task;
    }
}
