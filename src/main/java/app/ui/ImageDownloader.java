/*
 * Fetches image files into a target directory on two background threads, reusing a local copy when
 * it already decodes as an image. request and enqueue put tasks on loadQueue. LoadThread checks
 * the local file and either reports success or passes the task to downloadQueue. There
 * DownloadThread fetches it with HTTP GET, writes it through a temporary file and checks it again
 * before calling the listener. Both threads and every queue change synchronize and wait on the
 * string literal "signl"; because literals are interned, that is one monitor shared by all
 * instances of this class.
 */
package app.ui;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Keeps running, checks the storage, if not exist, just load from net
 *
 */
public class ImageDownloader {

    private DownloadThread downloadThread;
    private LoadThread loadThread;
    /**
     * load local file, once fail, add to download list
     */
    private ArrayList<LoadTask> loadQueue;
    /**
     * Tasks whose local file was missing or broken and that have a URL; only LoadThread adds to it
     * and only DownloadThread removes from it, always from the front.
     */
    private ArrayList<LoadTask> downloadQueue;
    /**
     * Both worker loops and the download copy loop check this flag; it is set true before the
     * threads start so their first check passes.
     */
    private boolean running;

    public ImageDownloader() {
        running = true;
        downloadThread = new DownloadThread();
        loadThread = new LoadThread();
        loadQueue = new ArrayList<>();
        downloadQueue = new ArrayList<>();
        // The queues are created before start, since each run loop reads them as soon as it
        // begins.
        downloadThread.start();
        loadThread.start();
    }

    /**
     * A null dir, name or tag is dropped silently with no callback, because enqueue compares them
     * with equals and ==; a null urlString passes through, so such a task can only be served from
     * the local file.
     */
    public void request(String urlString, String targetDir, String targetName, DownloadListener2 listener, Object tag) {
        if (targetDir == null || targetName == null || tag == null) {
            return;
        }
        enqueue(urlString, targetDir, targetName, listener, false, null, tag);
    }


    /**
     * A task counts as a duplicate when dir and file name are equal and listener and tag are the
     * same objects; URL, headers and skipLoad are not compared. A duplicate of either thread's
     * task in hand or of any queued task is ignored, so the first request wins.
     */
    public void enqueue(String srcUrl, String targetDir, String targetName, DownloadListener2 listener, boolean skipLoad, String[] headers, Object tag) {
        synchronized ("signl") {
            // i == 0 checks the loader's task in hand, i == 1 the downloader's.
            for(int i = 0; i < 2; i++) {
                LoadTask task = i == 0 ? loadThread.current : downloadThread.current;
                if(task == null) {
                    continue;
                }
                if (targetDir.equals(task.dir) && targetName.equals(task.fileName) && listener == task.listener && tag == task.tag) {
                    return;
                }
            }
            for (int i = 0; i < loadQueue.size(); i++) {
                LoadTask task = loadQueue.get(i);
                if (targetDir.equals(task.dir) && targetName.equals(task.fileName) && listener == task.listener && tag == task.tag) {
                    return;
                }
            }
            for (int i = 0; i < downloadQueue.size(); i++) {
                LoadTask task = downloadQueue.get(i);
                if (targetDir.equals(task.dir) && targetName.equals(task.fileName) && listener == task.listener && tag == task.tag) {
                    return;
                }
            }
            // New tasks always go to the loader first, so an existing local file is used before
            // any network access; notifyAll wakes both threads, and the downloader just waits
            // again if its queue is empty.
            loadQueue.add(new LoadTask(srcUrl, targetDir, targetName, listener, skipLoad, headers, tag));
            "signl".notifyAll();
        }
    }

    /**
     * Called on a worker thread while the "signl" monitor is held, so a slow callback stalls both
     * workers and every enqueue call.
     */
    public interface DownloadListener2 {

        void onSuccess(String targetName, Object tag);

        void onFail(String targetName, Object tag);
    }

    //load from the local file, hand the task over to the download queue if it is missing or broken
    private class LoadThread extends Thread {
        /**
         * Task being processed, read by enqueue for duplicate checks; it is set under the lock
         * when taken.
         */
        private LoadTask current;

        public LoadThread() {

        }

        public void run() {
            while (running) {
                try {
                    synchronized ("signl") {
                        // After a wakeup the loop continues, so running and the queue are both
                        // checked again before a task is taken.
                        if (loadQueue.size() == 0) {
                            "signl".wait();
                            continue;
                        }
                        current = loadQueue.remove(0);//FIFO
                    }
                    File file = new File(current.dir, current.fileName);
                    if (!file.exists()) {
                        // A missing file with no URL is dropped without any listener call.
                        if(current.url == null) {
                            continue;
                        }
                        synchronized ("signl") {
                            // The same task object moves to the download queue, keeping its
                            // listener, tag and headers.
                            downloadQueue.add(current);
                            "signl".notifyAll();
                        }
                        current = null;
                        continue;
                    }
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    // Only the header is read, so the check costs no pixel memory; a file that
                    // cannot be decoded leaves outWidth and outHeight at -1.
                    op.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), op);
                    if (op.mCancel || op.outWidth == -1 || op.outHeight == -1) {//broken image
                        // The broken file is deleted first because the downloader skips the
                        // network when the file already exists.
                        if (file.exists()) {
                            file.delete();
                        }
                        synchronized ("signl") {
                            if (current.url == null) {
                                if (current.listener != null) {
                                    current.listener.onFail(current.fileName, current.tag);
                                }
                            } else {
                                downloadQueue.add(current);
                                "signl".notifyAll();
                            }
                        }
                        current = null;
                        continue;
                    }
                    synchronized ("signl") {
                        if (current.listener != null) {
                            current.listener.onSuccess(current.fileName, current.tag);
                        }
                    }
                    current = null;
                } catch (Exception e) {
                    ScreenUtils.logError("loader worker error:" + e.toString(), e);
                }
            }
            ScreenUtils.logInfo("loader thread was over!");
        }
    }

    //download from the net
    private class DownloadThread extends Thread {
        /**
         * Read by enqueue for duplicate checks while a download is in progress.
         */
        private LoadTask current;

        public DownloadThread() {

        }

        public void run() {
            while (running) {
                try {
                    synchronized ("signl") {
                        if (downloadQueue.size() == 0) {
                            "signl".wait();
                            continue;
                        }
                        current = downloadQueue.remove(0);//FIFO
                    }
                    File file = new File(current.dir, current.fileName);
                    // The temp file sits in the target directory, so the rename stays in one
                    // directory and a half-written download never appears under the real name.
                    File temp = new File(current.dir, "###temp" + System.currentTimeMillis());
                    // If the file appeared after the loader checked, the network step is skipped
                    // and only the decode check runs.
                    if (!file.exists()) {
                        String requestUrl = current.url;
                        // Only spaces are escaped; other characters reach URL as given.
                        if (requestUrl.contains(" ")) {//url contains space
                            requestUrl = requestUrl.replace(" ", "%20");
                        }
                        URL url = new URL(requestUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // The 5000 ms limits apply to connecting and to each read, not to the
                        // whole transfer.
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(5000);
                        conn.setDoInput(true);
                        conn.setRequestMethod("GET");
                        if (current.headers != null) {
                            // headers holds name and value in turn; an odd last element is
                            // ignored, e.g. {"A","1","B"} gives 3/2 = 1 pair and only A: 1 is
                            // sent.
                            for (int i = 0; i < current.headers.length / 2; i++) {
                                conn.setRequestProperty(current.headers[2 * i], current.headers[2 * i + 1]);
                            }
                        }
                        conn.connect();
                        // getContentLength returns -1 when the length is unknown, which is stored
                        // as 0.
                        current.totalBytes = conn.getContentLength();
                        if (current.totalBytes < 0) {
                            current.totalBytes = 0;
                        }
                        // getInputStream throws for HTTP error responses such as 404; the catch
                        // below then reports onFail.
                        InputStream input = conn.getInputStream();
                        FileOutputStream output = null;
                        try {
                            output = new FileOutputStream(temp);
                            byte[] buffer = new byte[8 * 1024];
                            int size = 0;
                            current.downloadedBytes = 0;
                            // Checking running between 8 KB reads lets shutdown stop a transfer
                            // part way.
                            while (running) {
                                size = input.read(buffer);
                                if (size == -1) {
                                    break;
                                }
                                output.write(buffer, 0, size);
                                current.downloadedBytes += size;
                            }
                        } finally {
                            input.close();
                            if (output != null) {
                                output.close();
                            }
                            conn.disconnect();
                        }
                        // On shutdown the partial temp file is removed and break leaves the outer
                        // loop, ending the thread with no callback.
                        if (!running) {
                            if (temp.exists()) {
                                temp.delete();
                            }
                            break;
                        }
                        // If the rename fails both files are removed, so the bounds check below
                        // finds no file, gets -1 sizes and reports onFail.
                        if (!temp.renameTo(file)) {
                            if (temp.exists()) {
                                temp.delete();
                            }
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                    // The download is checked the same way as in LoadThread, so a response body
                    // that is not an image ends in onFail and is deleted.
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    op.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), op);
                    if (op.mCancel || op.outWidth == -1 || op.outHeight == -1) {//download the image broken
                        if (file.exists()) {
                            file.delete();
                        }
                        synchronized ("signl") {
                            if (current.listener != null) {
                                current.listener.onFail(current.fileName, current.tag);
                            }
                        }
                        current = null;
                        continue;
                    }
                    synchronized ("signl") {
                        if (current.listener != null) {
                            current.listener.onSuccess(current.fileName, current.tag);
                        }
                    }
                    current = null;
                } catch (Exception e) {
                    // current is cleared before the callback, so enqueue no longer treats this
                    // task as in progress.
                    LoadTask failed = current;
                    current = null;
                    if (failed != null) {
                        synchronized ("signl") {
                            if (failed.listener != null) {
                                failed.listener.onFail(failed.fileName, failed.tag);
                            }
                        }
                    }
                }
            }
            ScreenUtils.logInfo("downloader thread was over!");
        }
    }

    /**
     * One request; the same object moves from loadQueue to downloadQueue.
     */
    private class LoadTask {

        public String url;//not null, or else has been loaded from the local file
        public String dir;
        public String fileName;
        public DownloadListener2 listener;
        public Object tag;
        public String[] headers;
        /**
         * Set by the download loop; totalBytes is 0 when the server sent no length.
         */
        private int totalBytes;
        private int downloadedBytes;


        private LoadTask(String srcUrl, String targetDir, String targetName, DownloadListener2 listener, boolean skipLoad, String[] headers, Object tag) {
            this.url = srcUrl;
            this.dir = targetDir;
            this.fileName = targetName;
            this.listener = listener;
            this.tag = tag;
            this.headers = headers;
        }

    }
}
