/*
 * Makes and caches image thumbnails on one background thread. load queues a task after a duplicate
 * check, and the worker takes tasks in FIFO order. It reuses a thumbnail already saved in the
 * given directory, or decodes the source downsampled and saves it there as a JPEG, then calls the
 * listener. The ThumbLoader instance is the lock and wait monitor for queue, current and waiting,
 * and the listener is called on the worker thread outside that lock. stop ends the worker by
 * clearing running and interrupting it.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * loading the thumb
 */
public class ThumbLoader {

    private ArrayList<ThumbTask> queue;
    /**
     * Task the worker is handling; cleared at the start of each loop pass and read by load for
     * duplicate checks.
     */
    private ThumbTask current = null;
    private ThumbThread thread;
    private boolean running;
    /**
     * True only while the worker is blocked in wait, so load notifies only then; both sides change
     * it under the lock, so no notify is lost.
     */
    private boolean waiting;
    /**
     * Static, so every ThumbLoader shares one size and the last constructor called sets it.
     */
    private static int thumbWidth = ScreenUtils.dpToPxInt(120), thumbHeight = ScreenUtils.dpToPxInt(100);

    public ThumbLoader(int w, int h) {
        thumbWidth = w;
        thumbHeight = h;
        // Each side is raised to at least 80 px, e.g. 60x200 becomes 80x200.
        if (thumbWidth < 80) {
            thumbWidth = 80;
        }
        if (thumbHeight < 80) {
            thumbHeight = 80;
        }
        queue = new ArrayList<>();
        thread = new ThumbThread();
        running = true;
        thread.start();
    }

    /**
     * Only pending tasks are dropped; the task in hand still completes and calls its listener.
     */
    public void clearQueue() {
        synchronized (this) {
            queue.clear();
        }
    }

    public void load(String path, String dir, Object tag, ThumbListener listener) {
        // Invalid input or a missing directory is ignored without any callback.
        if (path == null || dir == null || tag == null || listener == null) {
            return;
        }
        File file = new File(dir);
        if (!file.exists() || !file.isDirectory()) {
            return;
        }
        synchronized (this) {
            // A duplicate has equal source path and directory with the same listener and tag
            // objects; it is dropped and its listener gets no second call.
            if (current != null && current.sourcePath.equals(path) && current.absolutePath.equals(dir) && current.listener == listener && current.tag == tag) {
                return;
            }
            int pos;
            for (pos = 0; pos < queue.size(); pos++) {
                ThumbTask task = queue.get(pos);
                if (task.sourcePath.equals(path) && task.absolutePath.equals(dir) && task.listener == listener && task.tag == tag) {
                    return;
                }
            }
            queue.add(new ThumbTask(path, file, tag, listener));
            if (waiting) {
                this.notifyAll();
            }
        }
    }

    private class ThumbThread extends Thread {

        public void run() {

            while (running) {
                try {
                    current = null;
                    synchronized (ThumbLoader.this) {
                        // A wakeup continues the loop, so running is checked again before the
                        // queue.
                        if (queue.size() <= 0) {
                            waiting = true;
                            ThumbLoader.this.wait();
                            waiting = false;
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
                        // the end; next time it is absent, so it is rebuilt from the source.
                        if ((current.bitmap = BitmapFactory.decodeFile(targetFile.getAbsolutePath())) == null) {//broken image
                            targetFile.delete();
                            synchronized (ThumbLoader.this) {
                                queue.add(current);//if failed to load, push it back to the queue, then tried later
                            }
                            continue;
                        }
                        current.listener.onLoaded(current.sourcePath, targetFile.getAbsolutePath(), current.bitmap, current.tag);
                        continue;
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(current.sourcePath, options);
                    // A source that cannot be read as an image fails at once, before any file is
                    // written.
                    if (options.mCancel || options.outWidth <= 0 || options.outHeight <= 0) {
                        current.listener.onFail(current.sourcePath, current.tag);
                        continue;
                    }
                    // Only when both sides exceed the thumbnail is the smaller whole-number ratio
                    // doubled, e.g. 1600x1200 against 120x100 gives ratios 13 and 12, so 12*2 =
                    // 24; 2000x90 gives 1.
                    if (options.outWidth > thumbWidth && options.outHeight > thumbHeight) {
                        options.inSampleSize = options.outWidth / thumbWidth >= options.outHeight / thumbHeight ? options.outHeight / thumbHeight * 2 : options.outWidth / thumbWidth * 2;
                    } else {
                        options.inSampleSize = 1;
                    }
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeFile(current.sourcePath, options);
                    if (bitmap != null) {
                        // The JPEG is written at quality 100 and the stream is closed even if
                        // compress throws; the listener gets the decoded bitmap, not a reread of
                        // the file.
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

    private class ThumbTask {
        private String sourcePath, fileName;
        private File dir;
        private String absolutePath;
        private Object tag;
        private ThumbListener listener;
        private Bitmap bitmap;

        public ThumbTask(String path, File dir, Object tag, ThumbListener listener) {
            sourcePath = path;
            this.dir = dir;
            absolutePath = dir.getAbsolutePath();
            this.tag = tag;
            this.listener = listener;
            // The cache name is the source path with separators replaced, e.g. /sdcard/a/b.jpg
            // becomes _sdcard_a_b.jpg, one flat name inside dir.
            this.fileName = path.replaceAll(File.separator, "_");
        }
    }

    public interface ThumbListener {
        public void onLoaded(String originPath, String thumbPath, Bitmap bitmap, Object tag);

        public void onFail(String originPath, Object tag);
    }
}
