package app;

import java.util.ArrayList;

import app.download.DownloadManager;
import app.download.MediaType;
import app.prefs.FileScanResult;

/** Finished downloads made by the app's own engine, from the tests' web server. */
public final class Downloads {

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
