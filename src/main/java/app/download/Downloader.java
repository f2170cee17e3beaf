/*
 * Downloads one item over HTTP or HTTPS into a local file in 300 KiB ranged blocks, resuming from
 * the file's current length. start4 launches a DownloadWorker thread. On its first run the worker
 * opens the file for appending and splits the remaining bytes into Block ranges in pendingBlocks.
 * It then repeatedly polls a block, fetches it with a Range request and parks it in cachedBlocks.
 * Blocks are appended strictly in index order through nextBlockIndex, and writeLock lets one
 * thread drain the cache at a time. The running flag, cleared by pause, cancel or repeated
 * failures, stops the loops; the last thread to exit flushes the cache, closes the file and
 * reports the outcome to the listener.
 */
package app.download;

import app.ui.ScreenUtils;
import app.config.AppConfig;
import lion.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;

/**
 * 分块下载器
 */
public class Downloader {

    /**
     * Set by the worker from task.path; on a cancel it is deleted when the last worker exits.
     */
    private File file;
    /**
     * Opened in append mode, so a resumed download continues after the bytes already on disk; it
     * is closed by the last exiting worker, or at once when nothing remains to fetch.
     */
    private FileOutputStream output;
    protected MediaType.DownloadItem task;
    /**
     * Recomputed after each written block from bytesSinceStart and the time elapsed since
     * startTime.
     */
    private int speed; // 平均速度 单位 字节/秒
    /**
     * While true, getDownloadedSize reads the file length from disk; start4 clears it so that the
     * in-memory counter is used instead.
     */
    private boolean fileBased = true;
    /**
     * Blocks not yet fetched, taken from the front by pollBlock. It is null before a session and
     * again after the last worker's cleanup, which is how run() knows it must rebuild the plan.
     */
    private ArrayList<Block> pendingBlocks;
    /**
     * Fetched blocks waiting to be written; it is also the monitor that workers wait on and that
     * pause and cancel notify.
     */
    private ArrayList<Block> cachedBlocks;
    /**
     * Index of the block the file expects next; a block is written only when its index equals
     * this, which keeps the file contiguous.
     */
    private int nextBlockIndex;

    /**
     * Starts at the file length and grows with each written block; at the end it is compared with
     * task.length to choose between status 5003 and 5002.
     */
    private long downloadedBytes;
    /**
     * Volatile because pause and cancel clear it from other threads while the workers loop on it.
     */
    private volatile boolean running = true;
    /**
     * Set by cancel; it makes start4 refuse to run and makes the exit path delete the file instead
     * of reporting a status.
     */
    private boolean cancelled = false;
    /**
     * Stops start4 from launching a second worker while one is active; cleared when the worker
     * finishes or cannot open the file.
     */
    private boolean downloading = false;

    /**
     * Counts only the bytes written in this session, so the speed ignores bytes left over from
     * earlier sessions.
     */
    private long bytesSinceStart = 0;
    /**
     * Time of the last progress callback, used to limit onProgress to about once per second.
     */
    private long lastProgressTime = 0L;
    private long startTime = 0L;

    // 5001 下载中, 5002 暂停, 5003 完成
    private int status = 5002;

    public DownloadListener2 getListener() {
        return listener;
    }

    protected DownloadListener2 listener;
    /**
     * Number of live workers, changed only under this object's monitor; the worker that brings it
     * to zero does the final flush and cleanup.
     */
    private int threadCount = 0;
    /**
     * Held by whichever thread is draining cachedBlocks to the file; it is taken with tryLock, so
     * other threads skip writing instead of blocking.
     */
    private ReentrantLock writeLock = new ReentrantLock();

    public Downloader(MediaType.DownloadItem downloadItem) {
        task = downloadItem;
    }

    private synchronized void threadStarted() {
        threadCount++;
        ScreenUtils.logInfo("start thread count:" + threadCount);
    }

    /**
     * Runs under this object's monitor, so two workers never take the same range; null when no
     * blocks are left, which ends the worker's main loop.
     */
    private synchronized Block pollBlock() {
        Block b = null;
        if (pendingBlocks.size() > 0) {
            b = pendingBlocks.remove(0);
        }
        return b;
    }

    private synchronized void threadEnded() {
        threadCount--;
        ScreenUtils.logInfo("end thread count:" + threadCount);
    }

    public void setListener(DownloadListener2 listener) {
        this.listener = listener;
    }

    /**
     * Builds the block plan if needed, then fetches blocks until none remain or running is
     * cleared, retrying a failing block in place.
     */
    private class DownloadWorker extends Thread {

        /**
         * Consecutive failures of the current block; reset to zero on each success.
         */
        private int retryCount = 0;

        @Override
        public void run() {
            // 初始化 file
            threadStarted();
            // Only the first worker of a session builds the plan, because pendingBlocks is null
            // before a start and after the last worker's cleanup.
            if (pendingBlocks == null) {
                Block block;
                file = new File(task.path);
                try {
                    if (!file.exists()) file.createNewFile();
                    output = new FileOutputStream(file, true);
                } catch (Exception e) {
                    // Opening failed: error 12 is reported and the worker leaves before the block
                    // lists are created, so they stay null for the next start.
                    if (listener != null) {
                        listener.onError(task, 12);
                        status = 5002;
                        listener.onStateChanged(task, status);
                    }
                    downloading = false;
                    running = false;
                    threadEnded();
                    return;
                }

                // The bytes already on disk become the resume offset.
                downloadedBytes = file.length();
                if (listener != null) {
                    listener.onProgress(task, downloadedBytes, speed);
                }

                pendingBlocks = new ArrayList<Block>();
                cachedBlocks = new ArrayList<Block>();
                nextBlockIndex = 0;

                long remaining = task.length - downloadedBytes;
                // When the file already holds task.length bytes or more, nothing is fetched: the
                // file is closed, the lists reset and status 5003 reported.
                if (remaining <= 0) {
                    try {
                        output.close();
                    } catch (Exception e) {
                        ScreenUtils.logError("close download file error:" + e.toString(), e);
                    }
                    threadEnded();
                    pendingBlocks = null;
                    cachedBlocks = null;
                    downloading = false;
                    status = 5003;
                    if (listener != null) {
                        listener.onStateChanged(task, status);
                    }
                    return;
                }

                // At most 300 KiB (307200 bytes) left becomes a single block that covers the rest
                // of the file.
                if (remaining <= 300 * 1024) {
                    block = new Block();
                    block.index = 0;
                    block.start = downloadedBytes;
                    block.end = task.length - 1L;
                    block.size = (int) (block.end - block.start + 1L);
                    pendingBlocks.add(block);
                } else {
                    // Example: downloadedBytes 100 and task.length 700000 leave 699900 bytes, so
                    // count = 2 + 1 = 3 blocks: 100–307299, 307300–614499 and 614500–699999 (85500
                    // bytes).
                    int length = 1024 * 300;
                    int count = (int) (remaining / length) + ((remaining % length) > 0 ? 1 : 0);
                    for (int i = 0; i < count; i++) {
                        block = new Block();
                        block.index = i;
                        block.start = downloadedBytes + ((long) i * length);
                        long end = downloadedBytes + ((long) (i + 1) * length) - 1L;
                        // Only the last block can reach past the file, so it is clamped to the
                        // final byte.
                        if (end < task.length) {
                            block.end = end;
                        } else {
                            block.end = task.length - 1;
                        }
                        block.size = (int) (block.end - block.start + 1L);
                        pendingBlocks.add(block);
                    }
                }
                ScreenUtils.logInfo("init clocks size:" + pendingBlocks.size());
                int pendingSize = pendingBlocks.size();
            }

            // 开始下载
            MAIN: while (running) {
                // 下载
                Block currBlock = pollBlock();
                if (currBlock == null) {
                    break;
                }
                // Retries the same block until it succeeds or running is cleared; a success breaks
                // out to poll the next block.
                while (running) {
                    try {
                        // 设置连接
                        HttpURLConnection urlConnection = null;
                        if (task.url.startsWith("http://")) {
                            URL url = new URL(task.url);
                            urlConnection = (HttpURLConnection) url.openConnection();
                        } else if (task.url.startsWith("https://")) {
                            URL url = new URL(task.url);
                            urlConnection = (HttpsURLConnection) url.openConnection();
                        }

                        // 设置连接过期
                        urlConnection.setConnectTimeout(2000);
                        urlConnection.setReadTimeout(3000);

                        // 获取头部参数
                        Map<String, String> mapHeader = new HashMap<String, String>();

                        // 设置头部参数
                        if ((task.listHeaderParams != null) && (task.listHeaderParams.length() > 0)) {
                            String[] arrParam = MediaUtils.splitString(task.listHeaderParams, "[this<>map<>list]", false);

                            if (arrParam != null) {
                                for (int j = 0; j < arrParam.length; j++) {
                                    String strParam = arrParam[j];
                                    String[] arrValue = MediaUtils.splitString(strParam, "[=+v+=]", false);
                                    mapHeader.put(arrValue[0], arrValue[1]);
                                }
                            } else {
                                // When the split of the whole list yields null, the string is
                                // parsed as a single name and value pair.
                                String[] arrValue = MediaUtils.splitString(task.listHeaderParams, "[=+v+=]", false);
                                mapHeader.put(arrValue[0], arrValue[1]);
                            }

                            if (mapHeader.size() > 0) {
                                for (Map.Entry<String, String> entry : mapHeader.entrySet()) {
                                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                                }
                            }

                            // Range ends are inclusive, matching the block bounds, for example
                            // "bytes=100-307299".
                            urlConnection.setRequestProperty("Range", "bytes=" + (currBlock.start) + "-" + (currBlock.end));
                        } else {
                            urlConnection.setRequestProperty("User-Agent", AppConfig.userAgent);
                            urlConnection.setRequestProperty("Range", "bytes=" + (currBlock.start) + "-" + (currBlock.end));
                        }

                        urlConnection.connect();

                        // Cleared because a retry refetches the whole block from its start.
                        currBlock.received = 0;
                        // Sized to the largest block, so a whole block is held in memory before it
                        // is written.
                        ByteBuffer bb = ByteBuffer.allocate(1024 * 300);
                        InputStream in = null;
                        try {
                            in = urlConnection.getInputStream();
                            // A full response starts at byte 0, so it only fits a block that starts there.
                            if (currBlock.start != 0 && urlConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                                throw new RuntimeException("range not honoured");
                            }
                            byte[] buffer = new byte[8192];
                            while (running) {
                                int len = in.read(buffer);
                                // Stops at the end of the stream, or once the buffer already holds
                                // the block's size in bytes.
                                if (len == -1 || bb.position() == currBlock.size) {
                                    break;
                                }
                                // Trims a read that runs past the block, so extra bytes sent
                                // beyond the range end are dropped.
                                if (currBlock.received + len > currBlock.size) {
                                    len = currBlock.size - currBlock.received;
                                }
                                currBlock.received += len;
                                bb.put(buffer, 0, len);
                            }
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                            urlConnection.disconnect();
                        }
                        ((Buffer) bb).flip();
                        currBlock.data = bb;
                        // A short body counts as a failure: the exception sends control to the
                        // retry handler, which refetches the same range.
                        if (currBlock.data.limit() != currBlock.end - currBlock.start + 1) {
                            ScreenUtils.logInfo("下载数据不全:" + (currBlock.end - currBlock.start + 1) + " / " + String.valueOf(currBlock.data));
                            throw new RuntimeException("data not enough");
                        }

                        // 下载成功
                        retryCount = 0;
                        // 缓存区下载
                        synchronized (cachedBlocks) {
                            // Back-pressure: a block that is not next waits while 16 or more
                            // blocks are cached. The next expected block never waits, so the
                            // writer can always make progress, and a cleared running flag also
                            // ends the wait.
                            while (true) {
                                if (currBlock.index == nextBlockIndex) {
                                    break;
                                }
                                if (cachedBlocks.size() < 16) {
                                    break;
                                }
                                cachedBlocks.wait();
                                if (!running) {
                                    break;
                                }
                            }

                            cachedBlocks.add(currBlock);
                            ScreenUtils.logInfo("cache block size:" + cachedBlocks.size());
                        }
                        // 写入数据
                        if (writeLock.tryLock()) {
                            try {
                                while (true) {
                                    Block b = null;
                                    // 逐一写入数据
                                    synchronized (cachedBlocks) {
                                        for (int i = 0; i < cachedBlocks.size(); i++) {
                                            Block block = cachedBlocks.get(i);
                                            if (block.index == nextBlockIndex) {
                                                b = cachedBlocks.remove(i);
                                                nextBlockIndex += 1;
                                                break;
                                            }
                                        }
                                        // Wakes the threads waiting for room in the cache or for
                                        // their turn.
                                        cachedBlocks.notifyAll();
                                    }
                                    // 无可写入缓存
                                    if (b == null) {
                                        break;
                                    } else {
                                        try {
                                            // 写入文件
                                            output.write(b.data.array(), 0, b.data.limit());
                                            bytesSinceStart += b.data.limit();
                                            downloadedBytes += b.data.limit();
                                            long ends = System.currentTimeMillis();
                                            long elapsedTime = ends - startTime;
                                            // Session average, for example 614400 bytes written in
                                            // 2000 ms gives 307200 bytes per second.
                                            speed = (int) (bytesSinceStart / (elapsedTime / 1000.0f));
                                            // Limits progress callbacks to about one per second.
                                            if ((ends - lastProgressTime) >= 1000) {
                                                lastProgressTime = ends;
                                                task.createdTime = downloadedBytes;
                                                task.position = task.length;
                                                if (listener != null) {
                                                    listener.onProgress(task, downloadedBytes, speed);
                                                }
                                            }
                                        } catch (Exception err) {
                                            // A write failure reports error 14 and clears running,
                                            // so every worker stops.
                                            ScreenUtils.logError("write download file error:" + err.toString(), err);
                                            if (listener != null) {
                                                listener.onError(task, 14);
                                            }
                                            running = false;
                                            break;

                                        }
                                    }
                                }
                            } finally {
                                writeLock.unlock();
                            }
                        }
                        currBlock = null;
                        break;
                    } catch (Exception e) {
                        ScreenUtils.logInfo("download error:" + e.toString());
                        retryCount += 1;
                        // After 20 consecutive failures, running is cleared, waiting threads are
                        // woken so they notice, and error 13 is reported; no report is made once
                        // cancelled.
                        if (!cancelled && retryCount >= 20) {
                            // 20次网络连接失败后停止
                            retryCount = 0;
                            running = false;
                            synchronized (cachedBlocks) {
                                cachedBlocks.notifyAll();
                            }
                            if (retryCount >= 20) {
                                ScreenUtils.logInfo("downloader error exit!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!********************");
                            }
                            if (listener != null) {
                                listener.onError(task, 13);
                            }
                        }
                    }
                }
            }
            // 线程退出
            threadEnded();
            ScreenUtils.logInfo("worker is finish!");
            // Only the last worker to exit finalizes: it flushes cached blocks, closes the file,
            // clears the lists and reports the outcome.
            if (threadCount == 0) {
                try {
                    // 按顺序写入剩余的缓存块
                    if (cachedBlocks.size() > 0 && running) {
                        while (true) {
                            Block b = null;
                            for (int i = 0; i < cachedBlocks.size(); i++) {
                                Block block = cachedBlocks.get(i);
                                if (block.index == nextBlockIndex) {
                                    b = cachedBlocks.remove(i);
                                    break;
                                }
                            }
                            if (b == null) {
                                break;
                            } else {
                                output.write(b.data.array(), 0, b.data.limit());
                                bytesSinceStart += b.data.limit();
                                downloadedBytes += b.data.limit();
                                long elapsedTime = System.currentTimeMillis() - startTime;
                                speed = (int) (bytesSinceStart / (elapsedTime / 1000.0f));
                                nextBlockIndex += 1;
                                if (listener != null) {
                                    listener.onProgress(task, downloadedBytes, speed);
                                }
                                ScreenUtils.logInfo("last write:" + b.index + "  " + b.start + "/" + b.end + "  dl_size:" + downloadedBytes + " ratio:" + speed);
                            }
                        }
                    }
                    output.close();

                } catch (Exception e) {
                    ScreenUtils.logError("the last write error:" + e.toString(), e);
                    try {
                        output.close();
                    } catch (Exception closeErr) {
                        ScreenUtils.logError("close download file error:" + closeErr.toString(), closeErr);
                    }
                }
                // 关闭下载器
                ScreenUtils.logInfo("downloader was stop!!!");
                long endTime = System.currentTimeMillis();
                ScreenUtils.logInfo("download time:" + (endTime - startTime));

                // Nulling the lists makes the next start rebuild the plan from the file length.
                pendingBlocks.clear();
                pendingBlocks = null;
                cachedBlocks.clear();
                cachedBlocks = null;
                downloading = false;
                // Not cancelled: 5003 when every byte is on disk, otherwise 5002 so that a later
                // start can resume.
                if (!cancelled) {
                    if (downloadedBytes == task.length) {
                        status = 5003;
                        if (listener != null) {
                            listener.onStateChanged(task, status);
                        }
                    } else {
                        status = 5002;
                        if (listener != null) {
                            listener.onStateChanged(task, status);
                        }
                    }
                } else {
                    // Cancelled: the file is deleted, onCompleted(true) is sent when the delete
                    // succeeds, and onCompleted(false) is then sent as well.
                    status = 5002;
                    // 删除文件
                    if (file != null && file.exists()) {
                        boolean isOk = file.delete();
                        if (isOk) {
                            if (listener != null) {
                                listener.onCompleted(task, true);
                            }
                            bytesSinceStart = 0;
                            downloadedBytes = 0;
                        }
                    }

                    if (listener != null) {
                        listener.onCompleted(task, false);
                    }
                }
            }

        }
    }

    /**
     * One inclusive byte range [start, end] of the file, with its place in the write order and,
     * once fetched, its bytes.
     */
    private class Block {
        private int index;
        private long start;
        private long end;
        private int size;
        private int received = 0;
        private ByteBuffer data;
    }

    /**
     * While downloading (5001), the session average is recomputed at call time; in other states it
     * returns the value last computed at a write.
     */
    public int getSpeed() {
        if (status == 5001) {
            long elapsedTime = System.currentTimeMillis() - startTime;
            return (int) (bytesSinceStart / (elapsedTime / 1000.0f));
        } else {
            return speed;
        }
    }

    public int getStatus() {
        return status;
    }

    // 获取文件大小
    public long getDownloadedSize() {
        if (fileBased) {
            if ((task == null) || (task.path == null)) {
                return 0L;
            }
            File file = new File(task.path);
            if (file.exists()) {
                return file.length();
            } else {
                return 0L;
            }
        } else {
            return this.downloadedBytes;
        }
    }

    /**
     * Ignored after cancel or while a session is active; reports error 10 when the task has no
     * path. Otherwise it sets status 5001, resets the session counters and starts one worker.
     */
    public void start4() {
        if (cancelled) {
            return;
        }

        // 检查是否重复启动同一个任务
        if (downloading) {
            return;
        } else {
            // Set before the task checks, so that a repeated call returns early.
            downloading = true;
            running = true;
        }

        if (task == null) {
            return;
        }

        if (task.path == null) {
            if (listener != null) {
                listener.onError(task, 10);
            }
            downloading = false;
            return;
        }

        // From here on, getDownloadedSize reports the in-memory counter instead of the file
        // length.
        fileBased = false;
        status = 5001;
        if (listener != null) {
            listener.onStateChanged(task, 5001);
        }
        cancelled = false;
        bytesSinceStart = 0;
        speed = 0;
        // Both are set to the start time, so the first throttled progress callback comes at least
        // a second later.
        lastProgressTime = startTime = System.currentTimeMillis();
        new DownloadWorker().start();
    }

    public void cancel() {
        running = false;
        cancelled = true;
        // With no worker active (paused or done), the file is deleted here and onCompleted(true)
        // is reported, also when the file was already gone. Otherwise waiting workers are woken,
        // so the last one deletes the file on exit.
        if ((status == 5003) || (status == 5002)) {
            File file = new File(task.path);
            if (file.exists()) {
                boolean which = file.delete();
                if (which) {
                    if (listener != null) {
                        listener.onCompleted(task, true);
                    }
                }
            } else {
                if (listener != null) {
                    listener.onCompleted(task, true);
                }
            }
        } else if (cachedBlocks != null) {
            synchronized (cachedBlocks) {
                cachedBlocks.notifyAll();
            }
        }
    }

    /**
     * Clears running and wakes waiting workers; in-flight blocks stop, and the last worker reports
     * status 5002 unless every byte was written.
     */
    public void pause() {
        if (cancelled) {
            return;
        }
        running = false;
        if (cachedBlocks != null) {
            synchronized (cachedBlocks) {
                cachedBlocks.notifyAll();
            }
        }
    }

    /**
     * start4 and cancel call some of these on the caller's thread; the rest run on the worker
     * thread.
     */
    public interface DownloadListener2 {
        /**
         * ratio receives the speed in bytes per second.
         */
        void onProgress(MediaType.DownloadItem downloadItem, long dlSize, float ratio);
        void onError(MediaType.DownloadItem downloadItem, int error);
        void onStateChanged(MediaType.DownloadItem downloadItem, int state);
        void onCompleted(MediaType.DownloadItem downloadItem, boolean removed);
    }
}
