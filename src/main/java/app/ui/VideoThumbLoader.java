/*
 * Makes and caches square JPEG thumbnails for video files on one background thread. load queues a
 * task unless an equal one is pending or in hand, and the worker takes tasks in FIFO order. It
 * reuses a thumbnail already saved in the given directory, or grabs a frame from the video, crops
 * it to thumbSize on each side and saves it there before calling the listener. The
 * VideoThumbLoader instance is the lock and wait monitor for queue and current, and the listener
 * runs on the worker thread outside that lock.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * loading the thumb
 */
public class VideoThumbLoader {

    private ArrayList<VideoThumbTask> queue;
    private VideoThumbTask current = null;
    private VideoThumbThread thread;
    private boolean running;
    /**
     * Static, so all instances share the last size set by a constructor; it is used for both width
     * and height.
     */
    private static int thumbSize = ScreenUtils.dpToPxInt(220);

    public VideoThumbLoader(int w, int h) {
        thumbSize = w;
        // The size is raised to at least 80 px, e.g. w = 50 becomes 80.
        if (thumbSize < 80) {
            thumbSize = 80;
        }
        queue = new ArrayList<>();
        thread = new VideoThumbThread();
        running = true;
        thread.start();
    }

    /**
     * Only pending tasks are dropped; the task in hand still finishes.
     */
    public void clearQueue() {
        synchronized (this) {
            queue.clear();
        }
    }

    public void load(String path, String dir, Object tag, VideoThumbListener listener) {
        if (path == null || dir == null || tag == null || listener == null) {
            return;
        }
        File file = new File(dir);
        if (!file.exists() || !file.isDirectory()) {
            return;
        }
        synchronized (this) {
            // A duplicate has equal source path and directory with the same listener and tag
            // objects; it is dropped with no callback.
            if (current != null && current.sourcePath.equals(path) && current.absolutePath.equals(dir) && current.listener == listener && current.tag == tag) {
                return;
            }
            if (queue != null) {
                for (int i = 0; i < queue.size(); i++) {
                    VideoThumbTask task = queue.get(i);
                    if (task != null) {
                        if (task.sourcePath.equals(path) && task.absolutePath.equals(dir) && task.listener == listener && task.tag == tag) {
                            return;
                        }
                    }
                }
                queue.add(new VideoThumbTask(path, file, tag, listener));
            }
            // This always notifies; if the worker is busy the call has no effect, and the worker
            // checks the queue again before it next waits.
            this.notifyAll();
        }
    }

    private class VideoThumbThread extends Thread {

        public void run() {

            while (running) {
                try {
                    synchronized (VideoThumbLoader.this) {
                        // current is cleared under the lock, so load reads a consistent value for
                        // its duplicate check.
                        current = null;
                        if (queue.size() <= 0) {
                            VideoThumbLoader.this.wait();
                            continue;
                        }
                        current = queue.remove(0);
                    }
                    File sourceFile = new File(current.sourcePath);
                    // A missing source is dropped without a callback.
                    if (!sourceFile.exists()) {
                        continue;
                    }
                    File targetFile = new File(current.dir, current.fileName);
                    if (targetFile.exists()) {//exist already
                        // A saved thumbnail that does not decode is deleted and queued again at
                        // the end; on its next turn it is absent, so it is rebuilt from the video.
                        if ((current.bitmap = BitmapFactory.decodeFile(targetFile.getAbsolutePath())) == null) {//broken image
                            targetFile.delete();
                            synchronized (VideoThumbLoader.this) {
                                queue.add(current);//if failed to load, push it back to the queue, then tried later
                            }
                            continue;
                        }
                        current.listener.onLoaded(current.sourcePath, targetFile.getAbsolutePath(), current.bitmap, current.tag);
                        continue;
                    }
                    // MINI_KIND asks for a reduced-size frame; extractThumbnail then scales and
                    // centre-crops it to thumbSize x thumbSize, and a null result goes to onFail.
                    Bitmap thVideo = ThumbnailUtils.createVideoThumbnail(current.sourcePath, MediaStore.Video.Thumbnails.MINI_KIND);
                    Bitmap bitmap = ThumbnailUtils.extractThumbnail(thVideo, thumbSize, thumbSize);
                    if (bitmap != null) {
                        FileOutputStream out = new FileOutputStream(targetFile);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        } finally {
                            out.close();
                        }
                        current.listener.onLoaded(current.sourcePath, targetFile.getAbsolutePath(), bitmap, current.tag);
                    } else {
                        current.listener.onFail(current.sourcePath, current.tag);
                    }
                } catch (Exception e) {
                    // An interrupt from stop returns at once, without the final log line and
                    // without calling the listener.
                    if (e instanceof InterruptedException) {
                        return;
                    }
                    ScreenUtils.logError("thum loader error:", e);
                    if (current != null) {
                        current.listener.onFail(current.sourcePath, current.tag);
                    }
                }
            }
            ScreenUtils.logInfo("thum loader over");
        }
    }

    public void stop() {
        running = false;
        synchronized (this) {
            this.notifyAll();
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    private class VideoThumbTask {
        private String sourcePath, fileName;
        private File dir;
        private String absolutePath;
        private Object tag;
        private VideoThumbListener listener;
        private Bitmap bitmap;

        public VideoThumbTask(String path, File dir, Object tag, VideoThumbListener listener) {
            sourcePath = path;
            this.dir = dir;
            absolutePath = dir.getAbsolutePath();
            this.tag = tag;
            this.listener = listener;
            // The cache name is the video path with separators replaced, e.g. /sdcard/v/a.mp4
            // becomes _sdcard_v_a.mp4, one flat name inside dir.
            this.fileName = path.replaceAll(File.separator, "_");
        }
    }

    public interface VideoThumbListener {
        public void onLoaded(String originPath, String thumbPath, Bitmap bitmap, Object tag);

        public void onFail(String originPath, Object tag);
    }
}
