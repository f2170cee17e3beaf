/*
 * Shows a list of images as horizontally swipeable pages, drawing the current page and one
 * neighbour through two reusable slots that are shifted by a shared horizontal offset. It supports
 * pinch zoom and dragging of a zoomed page, optional looping, a timed auto-play driven by Handler
 * messages, an animated delete and a page indicator. Two worker threads fill in the bitmaps:
 * ImageLoader decodes a page's full file or its thumbnail under a byte budget, and passes any page
 * still lacking a full image to ImageDownloader, which fetches the file over HTTP, checks it and
 * sends the page back to be decoded. The UI thread and both workers all read and write
 * PageState.loadState, the items list and the bitmaps, and the workers request redraws with
 * postInvalidate. setItems must supply data before anything is drawn, onSizeChanged sizes the
 * slots, and release stops both workers.
 */
package app.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import app.ui.ScreenUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Holds the paging state (offset, currentIndex, displayIndex, itemCount), and delegates drawing
 * and per-page gestures to PageSlot. Each PageSlot reads the outer fields items, loadThread,
 * listener, canDelete and imageType directly.
 */
public class GalleryView extends View {
    private Context context;
    private Paint paint;

    /**
     * primarySlot always shows the page at currentIndex and is translated by offset. secondarySlot
     * shows whichever neighbour the offset reveals, so only two pages are ever drawn while paging.
     */
    private PageSlot primarySlot;
    private PageSlot secondarySlot;
    /**
     * deletingSlot and incomingSlot are set only for the delete slide, and each one points at
     * either primarySlot or secondarySlot. activeSlot is the slot that was under the finger on
     * ACTION_DOWN, and it is cleared once it stops consuming moves.
     */
    private PageSlot deletingSlot;
    private PageSlot incomingSlot;
    private PageSlot activeSlot;
    /**
     * Drives the dot indicator geometry: each dot and each gap is one margin wide, and the shaded
     * band is three margins tall.
     */
    private final float margin = ScreenUtils.dpToPx(6);

    private ArrayList<PageState> items; // 页面状态列表
    /**
     * Horizontal shift of primarySlot in pixels. A positive value drags the page right to reveal
     * the previous one, and a negative value reveals the next. draw turns a shift of a full
     * pageWidth into an index change.
     */
    private float offset;

    /**
     * Copied from the view size in onSizeChanged, and used as the distance of one page turn.
     */
    private int pageWidth;
    private int pageHeight;

    /**
     * Obtained once and cleared on every ACTION_DOWN, so the velocity measured on release covers
     * only the current gesture.
     */
    private VelocityTracker velocityTracker;
    private int maxFlingVelocity;

    /**
     * Previous pointer position. ACTION_MOVE turns it into per-event deltas, and the pinch paths
     * reset it so that going back to one finger does not cause a jump.
     */
    private float lastX;
    private float lastY;

    /**
     * Accumulated drag since ACTION_DOWN, used only to decide when a mostly vertical drag is
     * reported to touchListener.
     */
    private float accumX;
    private float accumY;

    private boolean loop = false;
    private boolean autoLoop = false;
    private boolean canZoom = false;
    private boolean canDelete = false;
    /**
     * draw paints an indicator only for 10003 or 10004. With 10003 and at most 12 items it draws
     * dots, and in every other case it draws text.
     */
    private int indicatorMode = 0; // 页码显示类型

    /**
     * -1 means no data. draw and onTouchEvent do nothing while this is 0 or less.
     */
    private int itemCount = -1; // 总图片数量
    /**
     * currentIndex is the page in primarySlot. It changes only when offset reaches a full page.
     * displayIndex is the page covering more than half of the view, and both the indicator and
     * ping-pong auto-play use it.
     */
    private int currentIndex = 0; // 当前索引
    private int displayIndex = 0; // 显示图片索引

    /**
     * Direction of the non-looping auto-play, which bounces between the first and last page.
     */
    private boolean slideForward = true;
    /**
     * True while the delete slide animates. Touch input is ignored and draw takes the delete
     * branch.
     */
    private boolean sliding = false;
    /**
     * 10001 fits the whole bitmap inside the slot. Any other value scales the bitmap to cover the
     * slot, cropping the overflow.
     */
    private int imageType = 10001;

    /**
     * Pinch state. pinchSlot is locked by the first two-finger move, the pinch offsets are the
     * finger midpoint in slot-local coordinates, and pinchDistance holds -10000 until a first
     * distance has been recorded.
     */
    private PageSlot pinchSlot;
    private float pinchDistance;
    private int pinchOffsetX;
    private int pinchOffsetY;

    /**
     * Animates offset for page turns, snapping back and auto-play. draw adds its per-frame deltas
     * to offset.
     */
    private ValueAnimator scrollAnimator = new ValueAnimator(); // 定时更新偏移量
    private MoveAnimator slideAnimator = new MoveAnimator(); // 删除时的位移动画

    private ImageLoader loadThread;
    private ImageDownloader downloadThread;

    /**
     * Message 1003 stores currentIndex here before clearing everything, and 1004 restores it once
     * items has been refilled.
     */
    private int savedIndex = 0;

    private TouchListener touchListener;
    private GalleryListener listener;

    /**
     * Auto-play runs as a cycle. Message 1001 posts 1002 after 5000 ms, and 1002 calls
     * autoPlayTick, which sends 1001 again while there is more than one item, so a page turns
     * every 5 seconds. Touches remove both messages until the finger lifts.
     */
    private Handler handler = new Handler() { // 轮播Handler
        public void handleMessage(Message msg) {
            if (msg.what == 1001) { // 开始定时
                handler.sendEmptyMessageDelayed(1002, 5000);
            } else if (msg.what == 1002) { // 定时结束，切换
                autoPlayTick();
            } else if (msg.what == 1003) { // 重置
                // Same teardown as reset(), except that the current index is kept and items stays
                // in place, so its PageStates lose their bitmaps and drop back to state 0.
                savedIndex = currentIndex;
                itemCount = -1;
                offset = 0;
                currentIndex = 0;
                displayIndex = 0;

                handler.removeMessages(1001);
                handler.removeMessages(1002);
                scrollAnimator.stop();
                slideAnimator.stop();
                primarySlot.recycle();
                secondarySlot.recycle();
                loadThread.cancelCurrent();
                loadThread.recycleAll(items);
            } else if (msg.what == 1004) { // 重新设置数据
                // Expects items to have been filled again since 1003. itemCount comes from its
                // size and the saved index becomes current again.
                itemCount = items.size();
                currentIndex = savedIndex;
                displayIndex = savedIndex;
                if (autoLoop)
                    handler.sendEmptyMessage(1001);
                GalleryView.this.invalidate();
            }
        }
    };

    /**
     * maxMemory selects the decoder's byte budget: 10005 gives 5 MiB, 10007 gives 35 MiB and any
     * other value 18 MiB. Both worker threads start here and keep running until release().
     */
    public GalleryView(Context context, int maxMemory) {
        super(context);
        this.context = context;

        // 加载线程
        loadThread = new ImageLoader();
        if (maxMemory == 10005)
            loadThread.maxBytes = 5242880;
        else if (maxMemory == 10007)
            loadThread.maxBytes = 36700160;
        else
            loadThread.maxBytes = 18874368;
        loadThread.start();
        // 下载线程
        downloadThread = new ImageDownloader();
        downloadThread.start();

        // 画笔
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(ScreenUtils.spToPx(12));
        paint.setTextAlign(Paint.Align.CENTER);

        // 惯性滑动
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        velocityTracker = VelocityTracker.obtain();

        // Slot sizes stay zero until onSizeChanged, and clipRect with an empty area skips their
        // drawing.
        primarySlot = new PageSlot();
        secondarySlot = new PageSlot();
    }

    /**
     * Single worker that decodes bitmaps for queued PageStates. The queue and current are guarded
     * by this object's monitor: prefetch fills the queue from the UI thread, and run takes one
     * item at a time, waiting on the monitor when the queue is empty.
     */
    private class ImageLoader extends Thread {
        /**
         * When usedBytes rises above this after a decode, pages other than the current page and
         * its two neighbours are freed.
         */
        private int maxBytes = 18874368; // 18M
        /**
         * Running total of getRowBytes() * getHeight() for the bitmaps counted by this loader.
         * Decodes add to it, and eviction, recycle and recycleAll subtract from it.
         */
        private int usedBytes = 0;
        private boolean running = true;
        /**
         * True from the moment run takes an item until it finishes with it. cancelCurrent only
         * cancels the stream while this is set.
         */
        private boolean loading = false;
        private boolean waiting = false;
        private ArrayList<PageState> queue = new ArrayList<PageState>(); // 加载队列
        private PageState current = null; // 当前加载项目
        /**
         * The stream of the decode in progress, kept in a field so cancelCurrent on another thread
         * can cut it off.
         */
        private CancelableStream stream;

        /**
         * After cancel(), every read variant reports end of input (-1), so a BitmapFactory decode
         * reading from it runs out of data and returns early.
         */
        private class CancelableStream extends FileInputStream {
            private boolean cancelled = false;

            public CancelableStream(String path) throws FileNotFoundException {
                super(path);
            }

            public void cancel() {
                this.cancelled = true;
            }

            @Override
            public int read() throws IOException {
                if (cancelled)
                    return -1;
                return super.read();
            }

            @Override
            public int read(byte[] buffer) throws IOException {
                if (cancelled)
                    return -1;
                return super.read(buffer);
            }

            @Override
            public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
                if (cancelled)
                    return -1;
                return super.read(buffer, byteOffset, byteCount);
            }
        }

        // 预取图片
        public void prefetch(PageState item) {
            // Reorders loading around the page a slot has just bound. With several items, the page
            // and its wrapped neighbours replace the whole queue in the order page, left, right.
            // For example, with 5 items and the page at index 0, index 4 and index 1 follow it.
            // Pages are queued only in state 0 or 5 (never decoded, or freshly downloaded), so
            // pages already decoded or downloading are left alone. Because the queue is cleared
            // each time, the slot bound last decides the order.
            synchronized (this) {
                // Re-prefetching the page that is already being decoded leaves the queue and the
                // decode unchanged.
                if (current == item)
                    return;

                if (items.size() == 1) { // 仅有一张图片
                    if (item.loadState == 0 || item.loadState == 5) {
                        item.loadState = 1;
                        queue.add(item);
                    }
                } else {
                    // 保证第一个加载的一定是屏幕上应当显示的图片
                    int targetIndex = items.indexOf(item);
                    PageState itemL = items.get(targetIndex - 1 < 0 ? items.size() - 1 : targetIndex - 1);
                    PageState itemR = items.get(targetIndex + 1 >= items.size() ? 0 : targetIndex + 1);
                    // A decode for a page outside the new three-page window is cut short so the
                    // wanted page starts sooner.
                    if (current != null && current != item && current != itemL && current != itemR) {
                        cancelCurrent();
                    }
                    // 只让最新的三张图片留在队列中
                    for (int i = 0; i < queue.size(); i++) {
                        PageState queuedItem = queue.get(i);
                        queuedItem.loadState = 0;
                    }
                    queue.clear();

                    if (item.loadState == 0 || item.loadState == 5) {
                        item.loadState = 1;
                        queue.add(item);
                    }
                    if (itemL.loadState == 0 || itemL.loadState == 5) {
                        itemL.loadState = 1;
                        queue.add(itemL);
                    }
                    if (itemR.loadState == 0 || itemR.loadState == 5) {
                        itemR.loadState = 1;
                        queue.add(itemR);
                    }
                }

                // Wakes run only if it is parked in wait(). Otherwise run picks the new queue up
                // on its next loop.
                if (waiting)
                    notifyAll();
            }
        }

        /**
         * Clears every page to state 0 and drops its bitmap references, subtracting their sizes
         * from usedBytes. Unlike the eviction in run, Bitmap.recycle() is not called here. A null
         * list does nothing.
         */
        public void recycleAll(ArrayList<PageState> items) {
            if (items == null)
                return;

            for (int i = 0; i < items.size(); i++) {
                PageState item = items.get(i);
                item.loadState = 0;
                if (item.thumbBitmap != null && !item.thumbBitmap.isRecycled()) {
                    usedBytes -= item.thumbBitmap.getRowBytes() * item.thumbBitmap.getHeight();
                    item.thumbBitmap = null;
                }
                if (item.fullBitmap != null && !item.fullBitmap.isRecycled()) {
                    usedBytes -= item.fullBitmap.getRowBytes() * item.fullBitmap.getHeight();
                    item.fullBitmap = null;
                }
            }
        }

        // 释放图片内存
        public void recycle(PageState item) {
            // Detaches one page before it is removed. If it is the page being decoded, the decode
            // is cancelled, which also empties the rest of the queue. Otherwise it is just taken
            // out of the queue. Its bitmaps are then dropped and subtracted from usedBytes.
            if (current == item) {
                if (loading)
                    cancelCurrent();
            } else {
                synchronized (this) {
                    queue.remove(item);
                }
            }

            if (item.thumbBitmap != null && !item.thumbBitmap.isRecycled()) {
                usedBytes -= item.thumbBitmap.getRowBytes() * item.thumbBitmap.getHeight();
                item.thumbBitmap = null;
            }
            if (item.fullBitmap != null && !item.fullBitmap.isRecycled()) {
                usedBytes -= item.fullBitmap.getRowBytes() * item.fullBitmap.getHeight();
                item.fullBitmap = null;
            }
        }

        // 停止线程
        public void stopThread() {
            // Clears running and wakes run if it is waiting. A run that is busy decoding leaves
            // the loop after the current item.
            running = false;
            if (waiting)
                synchronized (this) {
                    notifyAll();
                }
        }

        // 取消当前加载
        public void cancelCurrent() {
            // Empties the queue and stops the current decode's reads. The page being decoded goes
            // back to state 0 too, so a later prefetch can queue it again.
            if (loading && stream != null) {
                // The stream's next read returns -1, so the decoder stops on the worker thread.
                // The state reset below happens under the monitor.
                stream.cancel();
            }
            synchronized (this) {
                if (current != null)
                    current.loadState = 0;
                current = null;
                for (int i = 0; i < queue.size(); i++) {
                    queue.get(i).loadState = 0;
                }
                queue.clear();
            }
        }

        @Override
        public void run() {
            // Each pass takes one queued item, decodes its full image or else its thumbnail, sets
            // its state, trims memory, hands it to the downloader if no full image exists, and
            // notifies the slots.
            while (running) {
                try {
                    // Cleared before the wait so prefetch does not treat a stale item as in
                    // progress.
                    current = null;
                    synchronized (this) {
                        // 等待队列中下一个
                        if (queue.size() > 0) {
                            current = queue.remove(0);
                        } else {
                            // After waking, a stopped thread exits. Otherwise current is still
                            // null, so the continue below loops back to check the queue again.
                            waiting = true;
                            this.wait();
                            if (!running)
                                break;
                        }
                        waiting = false;
                        if (current == null)
                            continue;
                        // Set inside the lock, so cancelCurrent either sees the item as loading or
                        // finds it still queued.
                        loading = true;
                    }

                    // 加载当前图片
                    int screenWidth = ScreenUtils.getScreenWidth(context);
                    int screenHeight = ScreenUtils.getScreenHeight(context);
                    // A full image is decoded only when none is held, and only when the file at
                    // item.filePath exists. Otherwise the code falls through to the thumbnail and,
                    // later, the downloader. RGB_565 stores 2 bytes per pixel.
                    if (current.fullBitmap == null || current.fullBitmap.isRecycled()) {
                        current.fullBitmap = null;
                        if (new File(current.item.filePath).exists()) {
                            // 加载缓存文件
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 1; // 不压缩
                            options.inJustDecodeBounds = false;
                            options.inPreferredConfig = Bitmap.Config.RGB_565;

                            // Stored in the field before decoding so cancelCurrent can reach it.
                            // The finally block closes it on success, on cancel and on exceptions
                            // alike.
                            stream = new CancelableStream(current.item.filePath);
                            try {
                                current.fullBitmap = BitmapFactory.decodeStream(stream, null, options);
                            } finally {
                                stream.close();
                            }
                        }
                        // Once a full image exists the thumbnail is no longer drawn, so it is
                        // recycled and its bytes are released.
                        if (current.fullBitmap != null) {
                            // 增加内存消耗
                            usedBytes += current.fullBitmap.getRowBytes() * current.fullBitmap.getHeight();
                            // 缩略图已无用，回收
                            if (current.thumbBitmap != null && !current.thumbBitmap.isRecycled()) {
                                usedBytes -= current.thumbBitmap.getRowBytes() * current.thumbBitmap.getHeight();
                                current.thumbBitmap.recycle();
                                current.thumbBitmap = null;
                            }
                        } else {
                            // Thumbnail path: used only when no full image could be decoded and
                            // the item has a thumbPath.
                            if (current.item.thumbPath != null) {
                                // 加载缩略图
                                if (new File(current.item.thumbPath).exists()) {
                                    if (current.thumbBitmap == null || current.thumbBitmap.isRecycled()) {
                                        current.thumbBitmap = null;
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        // 获取图片大小
                                        options.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(current.item.thumbPath, options);
                                        int widthRatio = options.outWidth;
                                        int heightRatio = options.outHeight;
                                        // 设置图片压缩比例
                                        if (widthRatio < screenWidth / 8 && heightRatio < screenHeight / 8) {
                                            options.inSampleSize = 1;
                                        } else {
                                            widthRatio = options.outWidth / (screenWidth / 8);
                                            heightRatio = options.outHeight / (screenHeight / 8);
                                            options.inSampleSize = widthRatio >= heightRatio ? heightRatio : widthRatio;
                                            if (options.inSampleSize < 1) {
                                                options.inSampleSize = 1;
                                            }
                                        }
                                        options.inJustDecodeBounds = false;
                                        options.inPreferredConfig = Bitmap.Config.RGB_565;

                                        // 解码缩略图文件
                                        stream = new CancelableStream(current.item.thumbPath);
                                        try {
                                            current.thumbBitmap = BitmapFactory.decodeStream(stream, null, options);
                                        } finally {
                                            stream.close();
                                        }
                                    }
                                }
                                // 增加缩略图消耗
                                if (current.thumbBitmap != null) {
                                    usedBytes += current.thumbBitmap.getRowBytes() * current.thumbBitmap.getHeight();
                                }
                            }
                        }
                    }
                    // 更新加载的状态
                    if (current.fullBitmap != null)
                        current.loadState = 3;
                    else if (current.thumbBitmap != null)
                        current.loadState = 2;
                    if (current.loadState == 1)
                        current.loadState = 0;

                    // 释放超出限制的内存
                    if (usedBytes > maxBytes) {
                        for (int i = 0; i < items.size(); i++) {
                            int curIndex = currentIndex;
                            int leftIndex = (currentIndex - 1) < 0 ? itemCount - 1 : currentIndex - 1;
                            int rightIndex = (currentIndex + 1) > itemCount - 1 ? 0 : currentIndex + 1;
                            // 释放非当前图片、左图、右图的图片内存
                            if (i != curIndex && i != leftIndex && i != rightIndex) {
                                PageState pageItem = items.get(i);
                                if (pageItem.thumbBitmap != null && !pageItem.thumbBitmap.isRecycled()) {
                                    usedBytes -= pageItem.thumbBitmap.getRowBytes() * pageItem.thumbBitmap.getHeight();
                                    pageItem.thumbBitmap.recycle();
                                    pageItem.thumbBitmap = null;
                                }
                                if (pageItem.fullBitmap != null && !pageItem.fullBitmap.isRecycled()) {
                                    usedBytes -= pageItem.fullBitmap.getRowBytes() * pageItem.fullBitmap.getHeight();
                                    pageItem.fullBitmap.recycle();
                                    pageItem.fullBitmap = null;
                                }
                                // 调整加载的状态
                                pageItem.loadState = 0;
                            }
                            if (usedBytes < maxBytes)
                                break;
                        }
                    }

                    // A page without a full image, because the file is missing or the decode gave
                    // nothing, is handed to the downloader. The downloader ignores pages lacking
                    // fileName, url or dir.
                    if (current.fullBitmap == null) {
                        downloadThread.enqueue(current);
                    }

                    stream = null;
                    loading = false;
                    // Only pages that actually got a bitmap trigger a redraw of the slots showing
                    // them.
                    if (current.loadState != 0) {
                        notifyPageLoaded(current);
                    }
                    current = null;
                } catch (OutOfMemoryError err) {
                    if (current != null)
                        current.loadState = 0;
                    current = null;
                    loading = false;
                } catch (Exception e) {
                    if (current != null)
                        current.loadState = 0;
                    current = null;
                    loading = false;
                }
            }
            // Reached only after stopThread. The budget is zeroed and the view's reference to this
            // loader is cleared.
            ScreenUtils.logInfo("load thread was over");
            usedBytes = 0;
            loadThread = null;
        }
    }

    /**
     * Single worker that downloads full images. The loader enqueues pages. For each page it
     * downloads the file into its dir unless the file is already there, checks that BitmapFactory
     * can read the bounds, marks the page state 5 and notifies the slots, and a bound slot then
     * re-prefetches the page so the loader decodes the new file.
     */
    private class ImageDownloader extends Thread {
        private ArrayList<PageState> queue = new ArrayList<PageState>(); // 下载队列
        private PageState current = null; // 当前加载项目
        private boolean running = true;
        private boolean waiting = false;
        private boolean cancelled = false;

        // 入队
        public void enqueue(PageState item) {
            // Skips null pages, pages missing fileName, url or dir, the page being downloaded now,
            // and pages already queued, where contains compares by reference. Each accepted page
            // wakes the worker.
            if (item == null) {
                return;
            }
            if (item.item.fileName == null || item.item.url == null || item.item.dir == null) {
                return;
            }
            if (current != null && current == item) {
                return;
            }
            synchronized (this) {
                if (!queue.contains(item)) {
                    queue.add(item);
                    this.notifyAll();
                }
            }
        }

        // 停止线程
        public void stopThread() {
            // Clears running and wakes a waiting run, which then leaves the loop. A download in
            // progress is finished first.
            running = false;
            if (waiting)
                synchronized (this) {
                    notifyAll();
                }
        }

        @Override
        public void run() {
            while (running) {
                try {
                    current = null;

                    // 从队列取
                    synchronized (this) {
                        // After a wake-up, continue goes back to the loop condition, so a stop
                        // request ends the thread there.
                        if (queue.size() == 0) {
                            // 等待下次加入
                            waiting = true;
                            this.wait();
                            waiting = false;
                            continue;
                        } else {
                            current = queue.remove(0);
                            // State 4 makes drawSlot show the thumbnail with a percentage built
                            // from downloaded and totalBytes.
                            current.loadState = 4;
                        }
                    }

                    // A file already at dir/fileName skips the network and goes straight to the
                    // validity check below.
                    File file = new File(current.item.dir, current.item.fileName);
                    if (!file.exists()) {
                        // Data is written to a separate file in the same directory, named from the
                        // file name plus the current time in milliseconds, and renamed only after
                        // the copy ends, so a partial download never sits under the final name.
                        File tmpFile = new File(current.item.dir, "##climager#" + current.item.fileName + System.currentTimeMillis());
                        // 下载大图文件
                        String url = current.item.url;
                        // Only spaces are escaped, because URL does not accept them. Other
                        // characters are passed through unchanged.
                        if (url.contains(" "))
                            url = url.replace(" ", "%20");
                        URL tmpUrl = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) tmpUrl.openConnection();
                        // 设置连接超时5秒
                        conn.setConnectTimeout(5000);
                        // 设置读取超时为5秒
                        conn.setReadTimeout(5000);
                        // 设置可以从服务器读取内容
                        conn.setDoInput(true);
                        // 使用GET请求
                        conn.setRequestMethod("GET");
                        // 建立连接
                        conn.connect();
                        // Content-Length as an int, which is -1 when the server does not send it.
                        // It is used only for the progress display.
                        current.totalBytes = conn.getContentLength();

                        InputStream is = null;
                        FileOutputStream fos = null;
                        try {
                            is = conn.getInputStream();
                            fos = new FileOutputStream(tmpFile);

                            // 写入缓存
                            byte[] buffer = new byte[8192];
                            // Every 8 KiB chunk updates the counter and redraws only if a slot is
                            // showing this page. For example, 30000 of 120000 bytes displays 25%.
                            current.downloaded = 0;
                            int len;
                            while ((len = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                                current.downloaded += len;
                                invalidateIfVisible(current);
                                // On cancellation the streams are closed and the temporary file is
                                // deleted. The renameTo below then fails and the page is skipped.
                                if (cancelled) { // 强制停止
                                    is.close();
                                    fos.close();
                                    if (tmpFile.exists()) {
                                        tmpFile.delete();
                                    }
                                    break;
                                }
                            }
                            // The streams are closed here and again in finally. Exceptions from
                            // the second close are ignored.
                            is.close();
                            fos.close();
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException ignored) {
                                }
                            }
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException ignored) {
                                }
                            }
                            conn.disconnect();
                        }

                        // 下载出错
                        if (!tmpFile.renameTo(file)) {
                            tmpFile.delete();
                            continue;
                        } else {
                            tmpFile.delete();
                        }
                    }
                    // 以下检查文件有效性
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                        file.delete();
                        current.loadState = 0;
                    } else {
                        // State 5 is what prefetch accepts for decoding. refreshSlots leads the
                        // bound slot to call prefetch through onPageLoaded.
                        current.loadState = 5;
                        refreshSlots(current);
                    }
                } catch (OutOfMemoryError err) {
                    continue;
                } catch (Exception e) {
                    // Other failures, such as a malformed URL, a connect or read timeout after 5
                    // seconds, or an I/O error, are logged, reset the page to 0 and redraw it if
                    // visible.
                    String msg = "downloader thread error:" + e.toString();
                    ScreenUtils.logInfo(msg);
                    if (current != null) {
                        current.loadState = 0;
                        invalidateIfVisible(current);
                    }
                }
            }
        }
    }

    // 摩擦力、减速度、动画
    private class FlingAnimator {
        /**
         * Frame-stepped inertia for a zoomed image, with no time base: each update() call is one
         * step. Distance follows 10p² − 200p + 800 as p grows by 0.1 per call from 0.1, so the
         * step size decays from about 0.975 × factor towards zero. The curve turns negative near p
         * ≈ 5.5, which ends the motion after about 55 calls. Any call to update(), even one made
         * just to test it, advances a step.
         */
        private float factorX = 0; // 横向阻尼有关
        private float factorY = 0; // 纵向阻尼有关
        private float progress = 0, distance = 0;

        public float getDeltaX() {
            return distance / 800 * factorX;
        }

        public float getDeltaY() {
            return distance / 800 * factorY;
        }

        public boolean update() {
            if (progress == 0)
                return false;
            distance = progress * progress * 10 + -200 * progress + 800;
            if (distance > 0)
                progress = progress + 0.1f;
            else
                progress = 0;
            return true;
        }

        /**
         * The factors are release velocities already divided by PageSlot.dragScale, and each step
         * moves by that velocity times distance/800.
         */
        public void start(float factorX, float factorY) {
            this.factorX = factorX;
            this.factorY = factorY;
            progress = 0.1f;
        }

        public void stop() {
            progress = 0;
        }
    }

    // 偏移量动画
    private class MoveAnimator {
        /**
         * Linear, time-based move from (fromX, fromY) to (toX, toY). update() yields the delta
         * since the previous call, so callers add it to a position. The call that passes the
         * duration returns true with whatever remains, and every later call returns false.
         * Example: 0 to 100 over 200 ms gives 0 on the first call, 25 at 50 ms, 35 at 120 ms and
         * the final 40 once 200 ms have passed.
         */
        private float duration;
        private float totalDeltaX, totalDeltaY;
        private float lastX, lastY;
        private long startTime = -1;
        private float deltaX, deltaY;
        private boolean finished = true;

        public float targetX;
        public float targetY;

        public float getDeltaX() {
            return deltaX;
        }

        public float getDeltaY() {
            return deltaY;
        }

        public boolean update() {
            if (finished)
                return false;

            // The clock starts at the first update rather than at start(), so a start() during a
            // frame does not lose the time before the next draw.
            if (startTime == -1) {
                startTime = System.currentTimeMillis();
                deltaX = 0;
                deltaY = 0;
            } else {
                float timePassed = System.currentTimeMillis() - startTime;
                if (timePassed < duration) {
                    float curValueX = (timePassed / duration) * totalDeltaX;
                    deltaX = curValueX - lastX;
                    lastX = curValueX;

                    float curValueY = (timePassed / duration) * totalDeltaY;
                    deltaY = curValueY - lastY;
                    lastY = curValueY;
                } else {
                    finished = true;
                    deltaX = totalDeltaX - lastX;
                    deltaY = totalDeltaY - lastY;
                }
            }
            return true;
        }

        /**
         * targetX and targetY stay public so callers can snap exactly to the end point once
         * update() reports finished.
         */
        public void start(float fromX, float toX, float fromY, float toY, int duration) {
            this.startTime = -1;
            this.lastX = 0;
            this.lastY = 0;
            this.targetX = toX;
            this.targetY = toY;
            this.totalDeltaX = toX - fromX;
            this.totalDeltaY = toY - fromY;
            this.finished = false;
            this.duration = duration;
        }

        public void stop() {
            finished = true;
        }
    }

    // 数值动画（横向偏移量或缩放比例的线性变化）
    private class ValueAnimator {
        /**
         * Linear, time-based change of one value, used for offset and zoom scale. Like
         * MoveAnimator, update() returns the change since the previous call, and the final call
         * returns the remainder. update() does not check finished, so callers test isRunning()
         * before each call, and once finished the end value is read from to.
         */
        public float from, to; // 可以为缩放比例，或偏移量
        private float duration; // 持续时长(毫秒)
        private float delta; // 起点到终点的距离
        private float value, lastValue;
        private long startTime = -1;
        private boolean finished = true;

        /**
         * Example: start(0, -1000, 400) gives 0 on the first call, -250 at 100 ms and -500 at 300
         * ms, and the call at 400 ms or later returns the last -250 and stops the animator.
         */
        public float update() {
            if (startTime == -1) { // 首次更新
                startTime = System.currentTimeMillis();
                value = 0;
            } else {
                float timePassed = System.currentTimeMillis() - startTime;
                if (timePassed < duration) {
                    float curValue = (timePassed / duration) * delta; // 相对于起点移动的距离
                    value = curValue - lastValue; // 与上次的差
                    lastValue = curValue;
                } else { // 结束动画
                    finished = true;
                    value = delta - lastValue;
                }
            }
            return value;
        }

        public boolean isRunning() {
            return !finished;
        }

        public void start(float fromValue, float toValue, int duration) {
            this.startTime = -1;
            this.lastValue = 0;
            this.from = fromValue;
            this.to = toValue;
            this.delta = toValue - fromValue;
            this.finished = false;
            this.duration = duration;
        }

        public void stop() {
            finished = true;
        }
    }

    /**
     * One on-screen page position. It binds a PageState by index, draws it according to loadState,
     * and handles that page's tap, delete button, pinch zoom, pan and inertia. Coordinates inside
     * a slot are local, and x/y are its translation within the view.
     */
    private class PageSlot {
        private float x, y;
        private int width, height;
        private float downX, downY;
        private float moveX, moveY;
        private PageState page;
        /**
         * -1 means unbound. draw rebinds a slot whenever its index differs from the page it should
         * show, which also triggers prefetch.
         */
        private int index = -1;

        /**
         * deleteArmed means the press landed on the delete button. tapPending means the finger has
         * not moved 5 px on either axis since the press. Any larger move clears both.
         */
        private boolean deleteArmed = false;
        private boolean tapPending = false;
        private FlingAnimator flingAnimator = new FlingAnimator();

        /**
         * The loading ring's radius moves by 0.5 px per frame between pulseMid and just past
         * pulseMax, and is drawn with pulseMid added on top.
         */
        private float pulseMax = ScreenUtils.dpToPx(10);
        private float pulseMid = pulseMax / 2.0f;
        private float pulseRadius = pulseMid;
        private float pulseStep = 0.5f;

        private final float deleteButtonSize = ScreenUtils.dpToPx(16);
        /**
         * Divides release velocity before it feeds FlingAnimator, so inertia scales with screen
         * density.
         */
        private final float dragScale = 30 * ScreenUtils.density;
        private Paint paint;

        public PageSlot() {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextSize(ScreenUtils.spToPx(16));
            paint.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Hit box is a 2r square whose right edge sits r from the slot's right edge and whose top
         * is at r, where r is deleteButtonSize. With r = 48 px and width 1080, it spans x 936 to
         * 1032 and y 48 to 144, the same square drawDeleteButton draws its circle in.
         */
        private boolean isDeleteHit(float x, float y) {
            float radius = deleteButtonSize;
            float rightX = width - radius - radius * 2;
            float topY = radius;
            return x > rightX && x < rightX + radius * 2 && y > topY && y < topY + radius * 2;
        }

        /**
         * drawRect is computed once per bind or resize, because onSizeChanged nulls it. For
         * example, in a 1080x1920 slot a 2000x1000 bitmap gets scaleW 0.54 and scaleH 1.92.
         * Fitting inside uses 0.54, giving 1080x540 at y = 690. Covering uses 1.92, giving
         * 3840x1920 at x = -1380. bitmapWidth and bitmapHeight keep that fitted size as the size
         * at scale 1.
         */
        private void drawFullImage(Canvas canvas) {
            Bitmap bitmap = page.fullBitmap;
            if (bitmap != null) {
                if (page.drawRect == null) {
                    page.drawRect = new RectF();
                    float scaleW = (float) width / bitmap.getWidth();
                    float scaleH = (float) height / bitmap.getHeight();
                    double fitScale = 0.0d;
                    if (imageType == 10001) { // 保持全图在屏幕内
                        fitScale = scaleW < scaleH ? scaleW : scaleH;
                    } else { // 图片充满屏幕
                        fitScale = scaleW > scaleH ? scaleW : scaleH;
                    }
                    float x = (width - bitmap.getWidth() * (float) fitScale) / 2.0f;
                    float y = (height - bitmap.getHeight() * (float) fitScale) / 2.0f;
                    page.drawRect.set(x, y, x + bitmap.getWidth() * (float) fitScale, y + bitmap.getHeight() * (float) fitScale);
                    page.bitmapWidth = page.drawRect.width();
                    page.bitmapHeight = page.drawRect.height();
                    page.scale = 1f;
                }
                // 更新图片偏移量
                if (page.offsetAnim.update()) {
                    page.drawRect.left += page.offsetAnim.getDeltaX();
                    page.drawRect.top += page.offsetAnim.getDeltaY();
                    if (!page.offsetAnim.update()) {
                        page.drawRect.left = page.offsetAnim.targetX;
                        page.drawRect.top = page.offsetAnim.targetY;
                    }
                    GalleryView.this.invalidate();
                }
                // 更新图片缩放比例
                if (page.scaleAnim.isRunning()) {
                    page.scale += page.scaleAnim.update();
                    page.drawRect.right = page.drawRect.left + page.bitmapWidth * page.scale;
                    page.drawRect.bottom = page.drawRect.top + page.bitmapHeight * page.scale;
                    if (!page.scaleAnim.isRunning()) {
                        page.scale = page.scaleAnim.to;
                        page.drawRect.right = page.drawRect.left + page.bitmapWidth * page.scale;
                        page.drawRect.bottom = page.drawRect.top + page.bitmapHeight * page.scale;
                    }
                    GalleryView.this.invalidate();
                }
                // 更新回弹的偏移量（针对单个图片）
                if (page.flingAnim.update()) {
                    float newLeft = page.drawRect.left + page.flingAnim.getDeltaX();
                    float newTop = page.drawRect.top + page.flingAnim.getDeltaY();
                    page.drawRect.set(newLeft, newTop, newLeft + page.drawRect.width(), newTop + page.drawRect.height());

                    if (!page.flingAnim.update()) {
                        newLeft = page.flingAnim.targetX;
                        newTop = page.flingAnim.targetY;
                        page.drawRect.set(newLeft, newTop, newLeft + page.drawRect.width(), newTop + page.drawRect.height());
                    }
                    GalleryView.this.invalidate();
                }
                // 放大后松手的惯性滚动
                if (flingAnimator.update()) {
                    float newLeft = page.drawRect.left + flingAnimator.getDeltaX();
                    float newTop = page.drawRect.top + flingAnimator.getDeltaY();
                    if (page.drawRect.width() > width && page.drawRect.height() > height) { // 上下左右皆可移动
                        // 控制不能将图片推出屏幕
                        if (newLeft > 0) {
                            newLeft = 0;
                        } else {
                            if (newLeft + page.drawRect.width() < width)
                                newLeft = width - page.drawRect.width();
                        }
                        if (newTop > 0) {
                            newTop = 0;
                        } else {
                            if (newTop + page.drawRect.height() < height)
                                newTop = height - page.drawRect.height();
                        }
                        page.drawRect.set(newLeft, newTop, newLeft + page.drawRect.width(), newTop + page.drawRect.height());
                    } else if (page.drawRect.width() > width && page.drawRect.height() <= height) { // 仅左右可移动
                        // 控制不能将图片推出屏幕
                        if (newLeft > 0) {
                            newLeft = 0;
                        } else {
                            if (newLeft + page.drawRect.width() < width)
                                newLeft = width - page.drawRect.width();
                        }
                        page.drawRect.set(newLeft, page.drawRect.top, newLeft + page.drawRect.width(), page.drawRect.top + page.drawRect.height());
                    } else if (page.drawRect.width() <= width && page.drawRect.height() > height) { // 仅上下可移动
                        // 控制不能将图片推出屏幕
                        if (newTop > 0) {
                            newTop = 0;
                        } else {
                            if (newTop + page.drawRect.height() < height)
                                newTop = height - page.drawRect.height();
                        }
                        page.drawRect.set(page.drawRect.left, newTop, page.drawRect.left + page.drawRect.width(), newTop + page.drawRect.height());
                    } else {
                        flingAnimator.stop();
                    }
                    GalleryView.this.invalidate();
                }
                canvas.drawBitmap(bitmap, null, page.drawRect, paint);
            }
        }

        /**
         * Thumbnails are fitted with the same rule as full images into their own thumbRect, and
         * they are never zoomed or panned.
         */
        private void drawThumbImage(Canvas canvas) {
            Bitmap bitmap = page.thumbBitmap;
            if (bitmap != null) {
                if (page.thumbRect == null) {
                    page.thumbRect = new RectF();
                    float scaleX = (float) width / bitmap.getWidth();
                    float scaleY = (float) height / bitmap.getHeight();
                    float fitScale = 0;
                    if (imageType == 10001) {
                        fitScale = scaleX < scaleY ? scaleX : scaleY;
                    } else {
                        fitScale = scaleX > scaleY ? scaleX : scaleY;
                    }
                    float x = (width - bitmap.getWidth() * fitScale) / 2;
                    float y = (height - bitmap.getHeight() * fitScale) / 2;
                    page.thumbRect.set(x, y, x + bitmap.getWidth() * fitScale, y + bitmap.getHeight() * fitScale);
                }
                canvas.drawBitmap(bitmap, null, page.thumbRect, paint);
            }
        }

        /**
         * Draws a grey circle with a red cross in the same square isDeleteHit tests. save and
         * restore keep the canvas state unchanged for the slot's later drawing.
         */
        private void drawDeleteButton(Canvas canvas) {
            canvas.save();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.GRAY);
            float radius = deleteButtonSize;
            float rightX = width - radius - radius * 2;
            float topY = radius;
            canvas.drawCircle(rightX + radius, topY + radius, radius, paint);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            float offset = radius / 2;
            canvas.drawLine(rightX + offset, topY + offset, rightX + radius + radius - offset, topY + radius + radius - offset, paint);
            canvas.drawLine(rightX + radius + radius - offset, topY + offset, rightX + radius - offset, topY + radius + radius - offset, paint);
            canvas.restore();
        }

        /**
         * Redraws the ring on every frame through postInvalidate, so the pulse keeps animating for
         * as long as drawSlot calls this. For example, with pulseMax 30 px the drawn radius swings
         * between 30 and about 45.5 px.
         */
        private void drawLoading(Canvas canvas) {
            if (pulseRadius > pulseMax) { // 反向渐弱
                pulseStep = -0.5f;
            } else if (pulseRadius <= pulseMid) { // 正向渐强
                pulseStep = 0.5f;
            }
            // 更新圆半径
            pulseRadius += pulseStep;

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(Color.RED);
            canvas.drawCircle(width / 2, height / 2, pulseMid + pulseRadius, paint);

            GalleryView.this.postInvalidate();
        }

        // 载入指定页面
        public void bindPage(int itemIndex) {
            // Binding also prefetches, which resets the loader queue around this page.
            index = itemIndex;
            page = items.get(index);
            loadThread.prefetch(page);
        }

        /**
         * A new press stops any inertia left from an earlier fling and starts tap and delete
         * tracking in slot-local coordinates.
         */
        public void onDown(float x, float y) {
            if (flingAnimator.update()) {
                flingAnimator.stop();
            }
            moveX = 0;
            moveY = 0;
            downX = x;
            downY = y;
            deleteArmed = canDelete && isDeleteHit(downX, downY);
            tapPending = true;
        }

        /**
         * States 0 to 2 show the thumbnail, if any, under the loading ring. State 3 shows the
         * zoomable full image. State 4 shows the thumbnail with a download percentage. A page in
         * state 5 is not drawn until the loader decodes it. The delete button is drawn whenever
         * deleting is enabled, even with no page bound.
         */
        public void drawSlot(Canvas canvas) {
            if (page != null) {
                if (page.loadState == 0 || page.loadState == 1 || page.loadState == 2) {
                    drawThumbImage(canvas);
                    drawLoading(canvas);
                } else if (page.loadState == 3) {
                    drawFullImage(canvas);
                } else if (page.loadState == 4) {
                    drawThumbImage(canvas);
                    int progress = (int)(((float)page.downloaded/(float)page.totalBytes) * 100);
                    Paint.FontMetrics fm = paint.getFontMetrics();
                    // The progress disc's radius is 1.8 times the text height, measured as -top -
                    // bottom of the font metrics.
                    float radius = (-fm.top - fm.bottom) * 1.8f;
                    paint.setColor(Color.GRAY);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(width/2, height/2, radius, paint);
                    paint.setColor(Color.WHITE);
                    canvas.drawText(progress + "%", width/2, height/2 + (-fm.top - fm.bottom)/2, paint);
                }
            }
            // 绘制删除按钮
            if (canDelete) {
                drawDeleteButton(canvas);
            }
        }

        /**
         * Returning true keeps the move inside this page, so the view's offset does not change.
         * While any of the page's animations runs, every move is swallowed. Moves totalling under
         * 5 px on both axes are also swallowed, so a tap does not start paging. After that, only a
         * horizontal pan that stays within a zoomed image's bounds is consumed. Once this returns
         * false, onTouchEvent drops the slot for the rest of the gesture.
         */
        public boolean onScroll(float deltaX, float deltaY) {
            if (page == null)
                return false;

            if (page.offsetAnim.update() || page.scaleAnim.isRunning() || page.flingAnim.update()) {
                return true;
            }

            moveX += deltaX;
            moveY += deltaY;
            boolean cancelResult = false;
            boolean boundsResult = false;
            if (Math.abs(moveX) < 5 && Math.abs(moveY) < 5) {
                cancelResult = true;
            } else {
                deleteArmed = false;
                tapPending = false;
            }
            boundsResult = clampPan(deltaX, deltaY);
            return cancelResult || boundsResult;
        }

        /**
         * The delete button takes priority, but only when the press also started on it. A tap
         * reports to the listener and returns false, so the view still settles its offset.
         * Otherwise a zoomed image keeps the release for its inertia, and the page does not
         * settle.
         */
        public boolean onUp(float endX, float endY, float velocityX, float velocityY) {
            if (page == null)
                return false;

            if (canDelete && deleteArmed && isDeleteHit(endX, endY)) {
                GalleryView.this.startDeleteSlide(this);
                return true;
            }

            if (tapPending) {
                if (listener != null) {
                    listener.onItemTapped(index, page.item);
                }
                tapPending = false;
                return false;
            }

            return dragImage(velocityX, velocityY);
        }

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        // 以双指中心缩放当前图片
        public void zoomTo(float delta, int centerX, int centerY) {
            // Zooms while keeping the pinch midpoint over the same image pixel, with scale clamped
            // to 0.6–8. Example: left 0, midpoint 540, scale 1 → 2 gives rateX 540 and drawX = 540
            // − 540 / 1 × 2 = −540, and the pixel that was at 540 stays at 540. Animations in
            // progress block zooming.
            tapPending = false;

            if (page == null || page.drawRect == null) {
                return;
            }
            if (page.offsetAnim.update() || page.scaleAnim.isRunning() || page.flingAnim.update()) {
                return;
            }

            float oldScale = page.scale;
            page.scale = page.scale + delta;
            if (page.scale < 0.6f)
                page.scale = 0.6f;
            else if (page.scale > 8)
                page.scale = 8;

            // 中心点发生位置改变
            float rateX = (float) centerX - page.drawRect.left;
            float rateY = (float) centerY - page.drawRect.top;
            float drawWidth = page.bitmapWidth * page.scale;
            float drawHeight = page.bitmapHeight * page.scale;
            float drawX = (float) centerX - rateX / oldScale * page.scale;
            float drawY = (float) centerY - rateY / oldScale * page.scale;
            page.drawRect.set(drawX, drawY, drawX + drawWidth, drawY + drawHeight);
        }

        /**
         * Called when a pinch ends. A scale below 1 animates back to the centred fit at scale 1
         * over 180 ms, moving and scaling together. A scale above 1 bounces to the nearest
         * edge-aligned position. If the image exceeds the slot on only one axis, it is centred on
         * the other. If it exceeds on neither, nothing moves.
         */
        public void settleZoom() {
            if (page == null || page.drawRect == null) {
                return;
            }
            if (page.offsetAnim.update() || page.scaleAnim.isRunning() || page.flingAnim.update()) {
                return;
            }
            if (page.scale < 1) { // 回弹至初始位置
                float targetX = (width - page.bitmapWidth) / 2;
                float targetY = (height - page.bitmapHeight) / 2;
                page.offsetAnim.start(page.drawRect.left, targetX, page.drawRect.top, targetY, 180);
                page.scaleAnim.start(page.scale, 1, 180);
            } else if (page.scale > 1) { // 回弹至边缘
                float newLeft = page.drawRect.left;
                float newTop = page.drawRect.top;
                float visibleWidth = page.drawRect.width();
                float visibleHeight = page.drawRect.height();
                if (visibleWidth > width && visibleHeight > height) { // 放大后超出View宽高
                    boolean needAppend = false;
                    if (newLeft > 0) { // 左侧留有空白
                        newLeft = 0;
                        needAppend = true;
                    } else if (newLeft + visibleWidth < width) { // 右侧留有空白
                        newLeft = width - visibleWidth;
                        needAppend = true;
                    }
                    if (newTop > 0) { // 顶部留有空白
                        newTop = 0;
                        needAppend = true;
                    } else if (newTop + visibleHeight < height) { // 底部留有空白
                        newTop = height - page.drawRect.height();
                        needAppend = true;
                    }
                    if (needAppend) {
                        page.flingAnim.start(page.drawRect.left, newLeft, page.drawRect.top, newTop, 180);
                    }
                } else if (visibleWidth > width && visibleHeight < height) { // 仅宽度超出
                    newTop = (height - visibleHeight) / 2;
                    if (newLeft > 0) { // 左侧留有空白
                        newLeft = 0;
                    } else if (newLeft + visibleWidth < width) { // 右侧留有空白
                        newLeft = width - visibleWidth;
                    }
                    page.flingAnim.start(page.drawRect.left, newLeft, page.drawRect.top, newTop, 180);
                } else if (visibleWidth < width && visibleHeight > height) { // 仅高度超出
                    newLeft = (width - visibleWidth) / 2;
                    if (newTop > 0) { // 顶部留有空白
                        newTop = 0;
                    } else if (newTop + visibleHeight < height) { // 底部留有空白
                        newTop = height - page.drawRect.height();
                    }
                    page.flingAnim.start(page.drawRect.left, newLeft, page.drawRect.top, newTop, 180);
                }
            }
        }

        /**
         * Starts inertia for zoomed images only. Example: with dragScale 90, a release at 900 px/s
         * becomes 10, which exceeds 5, so inertia starts with a first step of about 9.75 px.
         * Returning true for any zoomed page keeps the view from paging on release.
         */
        private boolean dragImage(float velocityX, float velocityY) {
            if (page == null || page.drawRect == null || page.scale <= 1)
                return false;
            if (page.offsetAnim.update() || page.scaleAnim.isRunning() || page.flingAnim.update()) {
                return false;
            }

            velocityX = velocityX / dragScale;
            velocityY = velocityY / dragScale;
            if (Math.abs(velocityX) > 5 || Math.abs(velocityY) > 5)
                flingAnimator.start(velocityX, velocityY);

            return true;
        }

        // 拖动放大后的图片，返回横向拖动是否被图片消化（未触及左右边界）
        private boolean clampPan(float deltaX, float deltaY) {
            // Pans a zoomed image inside the slot, clamping each axis so no gap shows. Example:
            // width 1080, image 2160 wide at left −500, deltaX +600 gives 100, which clamps to 0
            // and returns false, so the remaining drag turns pages instead.
            boolean consumed = false;
            if (page.drawRect == null || page.scale <= 1)
                return consumed;
            float newLeft = page.drawRect.left;
            float newTop = page.drawRect.top;
            float visibleWidth = page.drawRect.width();
            float visibleHeight = page.drawRect.height();
            if (visibleWidth <= width && visibleHeight <= height)
                return consumed;
            if (visibleWidth > width) {
                newLeft += deltaX;
                if (newLeft > 0) { // 触及左边界
                    newLeft = 0;
                } else if (newLeft + visibleWidth < width) { // 触及右边界
                    newLeft = width - visibleWidth;
                } else {
                    consumed = true;
                }
            }
            if (visibleHeight > height) {
                newTop += deltaY;
                if (newTop > 0) { // 超出顶部
                    newTop = 0;
                } else if (newTop + visibleHeight < height) { // 超出底部
                    newTop = height - page.drawRect.height();
                }
            }
            page.drawRect.set(newLeft, newTop, newLeft + visibleWidth, newTop + visibleHeight);
            return consumed;
        }

        /**
         * Called from the worker threads, so it redraws with postInvalidate. A page in state 5 has
         * a newly downloaded file, and prefetching it queues the decode.
         */
        public void onPageLoaded(PageState item) {
            if (page == null || page != item)
                return;

            GalleryView.this.postInvalidate();
            if (item.loadState == 5) {
                loadThread.prefetch(page);
            }
        }

        /**
         * Unbinding stops this page's animations but keeps its bitmaps and rects in the PageState.
         */
        public void recycle() {
            index = -1;
            if (page != null) {
                page.offsetAnim.stop();
                page.scaleAnim.stop();
                page.flingAnim.stop();
                page = null;
            }
        }
    }

    /**
     * The other slot brings in the next page, or the previous one when the last page is deleted.
     * It starts one page width away and slides to x 0 over 600 ms while the deleted page drops by
     * pageHeight. Example: with 3 items, deleting index 2 brings in index 1 from the left. With a
     * single item nothing comes in and the page only drops.
     */
    private void startDeleteSlide(PageSlot slot) {
        sliding = true;
        deletingSlot = slot;
        incomingSlot = (slot == primarySlot) ? secondarySlot : primarySlot;

        int nextIndex = slot.index + 1;
        if (nextIndex > itemCount - 1) {
            nextIndex = deletingSlot.index - 1;
        }
        if (nextIndex >= 0) {
            incomingSlot.bindPage(nextIndex);
            incomingSlot.x = deletingSlot.x + (nextIndex > deletingSlot.index ? pageWidth : -pageWidth);
            slideAnimator.start(incomingSlot.x, 0, 0, pageHeight, 600);
        } else {
            incomingSlot = null;
            slideAnimator.start(0, 0, 0, pageHeight, 600);
        }
    }

    /**
     * A turn starts only when offset rests at 0, so a drag or a turn in progress is never
     * interrupted. Looping always moves forward. Otherwise the direction flips at the ends: with 3
     * items moving forward, displayIndex 2 makes the next turn go back. Every branch with more
     * than one item arms the next 5-second cycle.
     */
    private void autoPlayTick() {
        if (loop && itemCount > 1) { // 无限循环
            if (offset == 0) {
                scrollAnimator.start(offset, -pageWidth, 400);
                invalidate();
            }
            handler.sendEmptyMessage(1001);
        } else if (!loop && itemCount > 1) { // 来回播放
            if (offset == 0) {
                if (slideForward) {
                    if (displayIndex >= itemCount - 1) {
                        slideForward = false;
                    }
                } else {
                    if (displayIndex <= 0) {
                        slideForward = true;
                    }
                }
                if (slideForward) {
                    scrollAnimator.start(offset, -pageWidth, 400);
                } else {
                    scrollAnimator.start(offset, pageWidth, 400);
                }
                invalidate();
            }
            handler.sendEmptyMessage(1001);
        } else {
            handler.removeMessages(1001);
            handler.removeMessages(1002);
        }
    }

    // 手指松开时，根据落点回弹至整数
    private void settleOffset() {
        // Past half a page, the turn is completed. Otherwise the page snaps back to 0. Duration is
        // the fraction of a page still to travel times 600 ms. Example: pageWidth 1000 and offset
        // 700 animate to 1000 in 180 ms. Under 3 px, offset simply snaps to 0.
        if (offset >= pageWidth / 2) { // 滚动到重点移到出屏幕
            scrollAnimator.start(offset, pageWidth, (int) (((pageWidth - offset) / pageWidth) * 600));
        } else if (offset > -(pageWidth / 2) && offset < (pageWidth / 2)) { // 如果只是滚动一小截
            if (Math.abs(offset) < 3) { // 减少动画时间
                offset = 0;
            } else if (offset > 0) { // 滚回
                scrollAnimator.start(offset, 0, (int) ((offset / pageWidth) * 600));
            } else if (offset < 0) {
                scrollAnimator.start(offset, 0, (int) (((-offset) / pageWidth) * 600));
            }
        } else if (offset <= -(pageWidth / 2)) { // 滚动到终点移出左侧
            scrollAnimator.start(offset, -pageWidth, (int) (((pageWidth + offset) / pageWidth) * 600));
        }
    }

    /**
     * Outside looping, dragging past the first or last page simply returns offset to 0. A
     * horizontal speed beyond 1500 px/s finishes the turn in the fling's direction, or pulls back
     * to 0 when the fling points the other way. Slower releases return false so settleOffset
     * decides.
     */
    private boolean handleFling(float velocityX, float velocityY) {
        if ((!loop || itemCount == 1) && (currentIndex == 0 && offset > 0 || currentIndex == itemCount - 1 && offset < 0)) {
            offset = 0;
            return false;
        }

        if (velocityX < -1500) {
            if (offset > 0) {
                scrollAnimator.start(offset, 0, (int) ((offset / pageWidth) * 600));
            } else if (offset < 0) {
                scrollAnimator.start(offset, -pageWidth, (int) (((pageWidth + offset) / pageWidth) * 600));
            }
            return true;
        } else if (velocityX > 1500) {
            if (offset > 0) {
                scrollAnimator.start(offset, pageWidth, (int) (((pageWidth - offset) / pageWidth) * 600));
            } else if (offset < 0) {
                scrollAnimator.start(offset, 0, (int) ((-offset / pageWidth) * 600));
            }
            return true;
        } else {
            return false;
        }
    }

    // 删除指定索引的项目
    private void removeAt(int position) {
        // The listener hears onItemRemoved with the old position first, then onEmpty if nothing is
        // left.
        PageState removedItem = items.remove(position);
        loadThread.recycle(removedItem);
        // 数量发生变化
        itemCount = items.size();

        if (listener != null)
            listener.onItemRemoved(position);
        if (itemCount == 0 && listener != null)
            listener.onEmpty();
    }

    // 重置操作
    private void reset() {
        // Stops timers and animations, unbinds both slots, cancels and empties the loader queue,
        // releases every bitmap, and drops the list. setItems and release both start with it.
        itemCount = -1;
        offset = 0;
        currentIndex = 0;
        displayIndex = 0;

        handler.removeMessages(1001);
        handler.removeMessages(1002);
        scrollAnimator.stop();
        slideAnimator.stop();
        primarySlot.recycle();
        secondarySlot.recycle();
        loadThread.cancelCurrent();
        loadThread.recycleAll(items);

        items = null;
    }

    /**
     * Downloader callback. A slot showing this page redraws it and prefetches it for decoding.
     */
    private void refreshSlots(PageState item) {
        primarySlot.onPageLoaded(item);
        secondarySlot.onPageLoaded(item);
    }

    /**
     * Loader callback after a page is decoded, sending it to the same per-slot handler.
     */
    private void notifyPageLoaded(PageState item) {
        primarySlot.onPageLoaded(item);
        secondarySlot.onPageLoaded(item);
    }

    /**
     * Called from the downloader for every chunk, so only pages currently in a slot cause a
     * redraw.
     */
    private void invalidateIfVisible(PageState item) {
        if (primarySlot.page != null && primarySlot.page == item) {
            postInvalidate();
        } else if (secondarySlot.page != null && secondarySlot.page == item) {
            postInvalidate();
        }
    }

    /**
     * Dots are centred as a row: n dots and their gaps take (2n − 1) × margin. With margin 18 and
     * 5 dots the row is 162 px wide, so in a 1080 view the first dot starts at 459 and dot k is
     * centred at 459 + 36k + 9. The dot at displayIndex is highlighted.
     */
    private void drawPageIndicator(Canvas canvas) {
        // 如果图片数量过多，实心点导致出屏幕，故改为文字显示方式
        if (indicatorMode == 10003 && itemCount <= 12) { // 实心圆点
            float totalWidth = (itemCount * 2 - 1) * margin; // 圆点与间隔各占一个margin
            float offsetX = (pageWidth - totalWidth) / 2.0f; // 第1点X位置
            paint.setColor(0x33000000);
            canvas.drawRect(0, getHeight() - margin * 3, pageWidth, pageHeight, paint);
            float drawY = pageHeight - margin * 1.2f - 2; // 圆点的Y位置
            for (int i = 0, index = 0; i < itemCount * 2 - 1; i += 2, index++) { // index-真实索引、i-预留位置
                if (index == displayIndex) { // 渲染高亮
                    paint.setColor(0xff5190d7);
                } else {
                    paint.setColor(0xffaaaaaa);
                }
                float currentX = i * margin + offsetX + margin / 2.0f; // 点中心X
                canvas.drawCircle(currentX, drawY, margin / 2.0f, paint);
            }
        } else { // 文字页码
            // Text mode shows a one-based position such as "3/7" on a rounded backing 16 px wider
            // on each side and 6 px taller at top and bottom than the text.
            String indexText = (displayIndex + 1) + "/" + itemCount;
            float textWidth = paint.measureText(indexText);
            paint.setColor(0x66000000);
            float centerX = pageWidth / 2;

            // The font height is measured once, because the shared paint's text size never
            // changes.
            if (indicatorTextHeight == -1) {
                indicatorTextHeight = ScreenUtils.getFontHeight(paint);
            }
            float baseY = pageHeight - indicatorTextHeight - 8;
            float halfWidth = textWidth / 2.0f;
            indicatorRect.set(centerX - halfWidth - 16, baseY - 6, centerX + halfWidth + 16, baseY + indicatorTextHeight + 6);
            canvas.drawRoundRect(indicatorRect, 16, 16, paint);

            paint.setColor(Color.WHITE);
            canvas.drawText(indexText, centerX, baseY + indicatorTextHeight, paint);
        }
    }

    /**
     * -1 until drawPageIndicator first measures it. indicatorRect is reused on every frame to
     * avoid allocating during draw.
     */
    private float indicatorTextHeight = -1;
    private RectF indicatorRect = new RectF();

    /**
     * Describes one image: an optional thumbnail path, plus the download target dir/fileName and
     * its URL. filePath is dir/fileName, or fileName resolved on its own when dir is null.
     * fileName must not be null, since java.io.File throws NullPointerException for a null child
     * or path.
     */
    public static class ImageItem {
        private String thumbPath;
        private String fileName;
        private String dir;
        private String filePath;
        private String url;

        public ImageItem(String thumbPath, String fileName, String dir, String url) {
            this.thumbPath = thumbPath;
            this.fileName = fileName;
            this.url = url;
            this.dir = dir;
            if(dir != null) {
                this.filePath = new File(dir, this.fileName).getAbsolutePath();
            } else {
                this.filePath = new File(this.fileName).getAbsolutePath();
            }
        }
    }

    /**
     * Per-image state shared by the UI thread and both workers. loadState normally moves 0 → 1
     * when queued, then to 3 for a full image or 2 for a thumbnail (back to 0 when nothing
     * decodes). Without a full image it goes to 4 while downloading, 5 once the file checks out,
     * and then through 1 to 3.
     */
    private class PageState {
        public ImageItem item;
        public int loadState = 0; // 0-默认、1-待加载、2-缩略图、3-全图、4-下载中、5-下载完毕
        public RectF drawRect; // 最终绘制尺寸
        public RectF thumbRect; // 缩略图绘制的尺寸
        public float bitmapWidth, bitmapHeight; // 图片实际宽高
        /**
         * Zoom factor relative to the fitted size, with 1 as the fit. It stays -1 until the first
         * full-image draw computes drawRect.
         */
        public float scale = -1;
        private MoveAnimator offsetAnim = new MoveAnimator(); // 偏移量
        private ValueAnimator scaleAnim = new ValueAnimator(); // 缩放(回弹)比例
        private MoveAnimator flingAnim = new MoveAnimator(); // 回弹滚动(xOffset\yOffset渐变)
        /**
         * From Content-Length, so -1 when unknown. downloaded counts bytes written so far and is
         * reset for each download.
         */
        public int totalBytes = -1;
        public int downloaded;

        public Bitmap fullBitmap, thumbBitmap;
    }

    /**
     * Clears everything, then stops both workers. The workers are started only in the constructor,
     * so no images can be loaded after this.
     */
    public void release() {
        reset();

        loadThread.stopThread();
        downloadThread.stopThread();
    }

    /**
     * Replaces the data with fresh PageStates, so zoom, rects and bitmaps never carry over.
     * defaultIndex is used as given, so it must lie within the list. A null list leaves itemCount
     * at -1 and the view blank.
     */
    public void setItems(ArrayList<ImageItem> items, int defaultIndex) {
        reset();
        if (items != null) {
            this.items = new ArrayList<PageState>();
            for (int i = 0; i < items.size(); i++) {
                PageState item = new PageState();
                item.item = items.get(i);
                this.items.add(item);
            }

            itemCount = this.items.size();
            currentIndex = defaultIndex;
            displayIndex = defaultIndex;
            // 自动循环
            if (autoLoop)
                handler.sendEmptyMessage(1001);
        }
        this.postInvalidate();
    }

    /**
     * Each frame runs in this order: apply the scroll animation, run the delete slide if active,
     * roll currentIndex when offset reaches a full page, clamp or wrap the index at the ends, draw
     * the primary page and the neighbour on the side the offset reveals, report index changes,
     * update displayIndex, and draw the indicator.
     */
    @Override
    public void draw(Canvas canvas) {
        if (itemCount <= 0) {
            return;
        }
        int realIndex = -1;
        canvas.drawColor(Color.WHITE);
        // 更新横向偏移量（左右滚动）
        if (scrollAnimator.isRunning()) {
            offset += scrollAnimator.update();
            if (!scrollAnimator.isRunning()) {
                // Snapping to the exact target keeps float error from leaving a few pixels of
                // offset behind, which would stop autoPlayTick, since it waits for offset 0.
                offset = scrollAnimator.to;
            }
            invalidate();
        }

        // While the slide animates, only the incoming and deleting slots are drawn. When it ends,
        // positions reset, the page is removed and the primary slot rebinds. Example: deleting
        // index 1 of 4 shows the former index 2 at index 1, and deleting index 3 of 4 shows index
        // 2.
        if (canDelete && sliding) {
            if (slideAnimator.update()) {
                if (incomingSlot != null) {
                    incomingSlot.x += slideAnimator.getDeltaX();
                    canvas.save();
                    canvas.translate(incomingSlot.x, incomingSlot.y);
                    if (canvas.clipRect(0, 0, incomingSlot.width, incomingSlot.height)) {
                        incomingSlot.drawSlot(canvas);
                    }
                    canvas.restore();
                }

                if (deletingSlot != null) {
                    deletingSlot.y += slideAnimator.getDeltaY();
                    canvas.save();
                    canvas.translate(deletingSlot.x, deletingSlot.y);
                    if (canvas.clipRect(0, 0, deletingSlot.width, deletingSlot.height)) {
                        deletingSlot.drawSlot(canvas);
                    }
                    canvas.restore();
                }

                invalidate();
                return;
            }

            primarySlot.y = 0;
            primarySlot.x = 0;
            secondarySlot.y = 0;
            secondarySlot.x = 0;
            offset = 0;
            sliding = false;

            int deleteIndex = deletingSlot.index;
            removeAt(deleteIndex);

            if (itemCount > 0) {
                int displayIndex = deleteIndex;
                if (displayIndex >= itemCount - 1) {
                    displayIndex = itemCount - 1;
                }
                primarySlot.bindPage(displayIndex);
                secondarySlot.recycle();
                currentIndex = displayIndex;

                canvas.save();
                primarySlot.x = offset;
                canvas.translate(primarySlot.x, primarySlot.y);
                if (canvas.clipRect(0, 0, primarySlot.width, primarySlot.height)) {
                    primarySlot.drawSlot(canvas);
                }
                canvas.restore();
            }
            return;
        }

        int oldIndex = currentIndex;
        // 滚动到终点
        if (offset >= pageWidth) {
            currentIndex--; // 切换至前一个索引
            offset = offset % pageWidth;
        } else if (offset <= -pageWidth) {
            currentIndex++; // 切换至后一个索引
            offset = offset % pageWidth;
        }

        // 控制向左/向右是否可以无限滑动
        if (!loop || itemCount == 1) {
            if (currentIndex == 0 && offset > 0 || currentIndex == itemCount - 1 && offset < 0) {
                offset = 0;
            }
        } else if (loop) {
            if (currentIndex < 0) {
                currentIndex = itemCount - 1;
            } else if (currentIndex > itemCount - 1) {
                currentIndex = 0;
            }
        }

        // 绘制当前项目
        canvas.save();
        primarySlot.x = offset;
        canvas.translate(primarySlot.x, primarySlot.y);
        if (canvas.clipRect(0, 0, primarySlot.width, primarySlot.height)) {
            int physicalIndex = currentIndex;
            if (physicalIndex < 0) {
                physicalIndex = itemCount - 1;
            } else if (physicalIndex > itemCount - 1) {
                physicalIndex = 0;
            }
            if (primarySlot.index != physicalIndex) {
                primarySlot.bindPage(physicalIndex);
            }
            primarySlot.drawSlot(canvas);
        }
        canvas.restore();
        // 绘制左相邻或右相邻项目
        canvas.save();
        // Offset 0 or more puts the neighbour on the left, showing the previous page. A negative
        // offset puts it on the right, showing the next page. Example: pageWidth 1000 and offset
        // −300 draw the primary at −300 and currentIndex + 1 at 700.
        secondarySlot.x = offset >= 0 ? offset - pageWidth : offset + pageWidth;
        canvas.translate(secondarySlot.x, secondarySlot.y);
        if (canvas.clipRect(0, 0, secondarySlot.width, secondarySlot.height)) {
            int secondaryLogical = offset >= 0 ? currentIndex - 1 : currentIndex + 1;
            int secondaryPhysical = 0;
            if (secondaryLogical < 0) {
                secondaryPhysical = itemCount - 1;
            } else if (secondaryLogical > itemCount - 1) {
                secondaryPhysical = 0;
            } else {
                secondaryPhysical = secondaryLogical;
            }
            if (secondarySlot.index != secondaryPhysical) {
                secondarySlot.bindPage(secondaryPhysical);
            }
            secondarySlot.drawSlot(canvas);
        }
        canvas.restore();

        // 滑动切换，索引产生变化
        if (listener != null && oldIndex != currentIndex) {
            listener.onPageSelected(currentIndex);
        }
        // 定位当前实际索引
        if (offset >= pageWidth / 2) { // 当前索引已移到出右侧
            realIndex = currentIndex - 1;
        } else if (offset < pageWidth / 2 && offset > -(pageWidth / 2)) { // 当前索引还在屏幕上
            realIndex = currentIndex;
        } else if (offset <= -(pageWidth / 2)) { // 当前索引已移到出左侧
            realIndex = currentIndex + 1;
        }
        // 调整index为合法值
        if (realIndex < 0) {
            realIndex = itemCount + realIndex;
        } else if (realIndex > itemCount - 1) {
            realIndex = itemCount - realIndex;
        }
        // 真实索引发生变化
        if (displayIndex != realIndex) {
            displayIndex = realIndex;
        }

        // 渲染圆点、渲染页码
        if (indicatorMode == 10004 || indicatorMode == 10003) {
            drawPageIndicator(canvas);
        }
    }

    /**
     * Unbinding both slots makes the next draw rebind and prefetch them. Nulling every page's
     * rects and stopping its animations makes layout recompute for the new size, resetting any
     * zoom to the fitted view.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        pageWidth = width;
        pageHeight = height;
        primarySlot.setSize(pageWidth, pageHeight);
        secondarySlot.setSize(pageWidth, pageHeight);
        primarySlot.recycle();
        secondarySlot.recycle();
        // 尺寸变化，重置所有页面的动画和绘制区域
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                PageState page = items.get(i); // 取出页面对象
                page.offsetAnim.stop();
                page.scaleAnim.stop();
                page.flingAnim.stop();
                page.drawRect = null;
                page.thumbRect = null;
            }
        }
    }

    /**
     * Ignored when there are no items or during the delete slide. Actions are compared with
     * getAction(), so secondary-pointer down and up events match none of the branches, and pinch
     * is detected from the pointer count during moves.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (itemCount <= 0)
            return false;

        if (sliding)
            return false;

        float nowX = event.getX();
        float nowY = event.getY();
        invalidate();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A press calls onDragEnd, and onDragStart is called later for vertical drags and on
            // release.
            if (touchListener != null) {
                touchListener.onDragEnd();
            }
            lastX = nowX;
            lastY = nowY;
            velocityTracker.clear();
            velocityTracker.addMovement(event);
            pinchSlot = null;

            accumX = 0;
            accumY = 0;
            scrollAnimator.stop();
            handler.removeMessages(1001);
            handler.removeMessages(1002);

            // The press goes to whichever slot's horizontal span contains it, converted to
            // slot-local coordinates. A press in neither span leaves the gesture to paging.
            if (nowX > primarySlot.x && nowX < primarySlot.x + primarySlot.width) {
                activeSlot = primarySlot;
                activeSlot.onDown(nowX - primarySlot.x, nowY - primarySlot.y);
            } else if (nowX > secondarySlot.x && nowX < secondarySlot.x + secondarySlot.width) {
                activeSlot = secondarySlot;
                activeSlot.onDown(nowX - secondarySlot.x, nowY - secondarySlot.y);
            } else {
                activeSlot = null;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            velocityTracker.addMovement(event);
            // 双指缩放
            if (canZoom && event.getPointerCount() > 1) {
                lastX = nowX;
                lastY = nowY;
                float point0X = event.getX(0);
                float point0Y = event.getY(0);
                float point1X = event.getX(1);
                float point1Y = event.getY(1);

                if (pinchSlot == null) { // 未锁定要缩放的项目
                    if (point0X > primarySlot.x && point0X < primarySlot.x + primarySlot.width
                            && point1X > primarySlot.x && point1X < primarySlot.x + primarySlot.width) {
                        pinchSlot = primarySlot;
                    } else if (point0X > secondarySlot.x && point0X < secondarySlot.x + secondarySlot.width
                            && point1X > secondarySlot.x && point1X < secondarySlot.x + secondarySlot.width) {
                        pinchSlot = secondarySlot;
                    }
                    if (pinchSlot != null) {
                        // 锁定中心偏移
                        pinchOffsetX = (int) (((point0X - pinchSlot.x + (point1X - pinchSlot.x)) / 2));
                        pinchOffsetY = (int) (((point0Y - pinchSlot.y + (point1Y - pinchSlot.y)) / 2));
                        pinchDistance = -10000;
                    }
                } else {
                    float distanceX = point0X - point1X;
                    float distanceY = point0Y - point1Y;
                    float distance = (float) Math.sqrt(distanceX * distanceX + distanceY * distanceY);
                    if (pinchDistance != -10000) {
                        pinchSlot.zoomTo((float) (distance - pinchDistance) / 100, pinchOffsetX, pinchOffsetY);
                    }
                    pinchDistance = distance;
                }
            } else {
                // Returning to one finger mid-gesture settles the zoom right away. lastX and lastY
                // are reset so the next delta starts from here.
                if (pinchSlot != null) {
                    // 回弹至正常比例 或 去到放大后拖动的临界点移动
                    lastX = nowX;
                    lastY = nowY;
                    pinchSlot.settleZoom();
                    pinchSlot = null;
                }
                // 算出偏移量
                float deltaX = nowX - lastX;
                float deltaY = nowY - lastY;
                lastX = nowX;
                lastY = nowY;

                // 滚动单个图片
                if (activeSlot != null) {
                    if (activeSlot.onScroll(deltaX, deltaY)) {
                        return true;
                    }
                    activeSlot = null;
                }
                // 左右滚动
                offset += deltaX;
                if (touchListener != null) {
                    accumX += deltaX;
                    accumY += deltaY;
                    float absX = Math.abs(accumX);
                    float absY = Math.abs(accumY);
                    if (absY > 12 && absY > absX) {
                        touchListener.onDragStart();
                    }
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Release restarts the auto-play cycle and settles any pinch before working out where
            // the page should go.
            if (touchListener != null) {
                touchListener.onDragStart();
            }
            if (autoLoop) {
                handler.sendEmptyMessage(1001);
            }

            if (pinchSlot != null) {
                pinchSlot.settleZoom();
                pinchSlot = null;
            }

            // 获取当前松手时手指速度
            velocityTracker.addMovement(event);
            // Velocity in pixels per second, capped at maxFlingVelocity.
            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
            float velocityX = velocityTracker.getXVelocity();
            float velocityY = velocityTracker.getYVelocity();

            // A slot that consumes the release (delete, or inertia on a zoomed image) stops the
            // page from flinging or settling.
            if (activeSlot != null && activeSlot.onUp(nowX - activeSlot.x, nowY - activeSlot.y, velocityX, velocityY)) {
                return true;
            }
            if (!handleFling(velocityX, velocityY)) // 未产生惯性滑动
                settleOffset(); // 回弹
            activeSlot = null;
        }
        return true;
    }

    /**
     * Turning it on starts the 5-second cycle at once. Turning it off removes both pending
     * auto-play messages.
     */
    public void set_auto_loop(boolean autoLoop) {
        this.autoLoop = autoLoop;
        if (autoLoop) {
            handler.sendEmptyMessage(1001);
        } else {
            handler.removeMessages(1001);
            handler.removeMessages(1002);
        }
    }

    public void set_can_delete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    public void set_can_zoom(boolean canZoom) {
        this.canZoom = canZoom;
    }

    public void set_image_type(int imageType) {
        this.imageType = imageType;
    }

    public void set_listen_eventer(GalleryListener listener) {
        this.listener = listener;
    }

    public void set_listen_monopoly(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Read on every frame and touch, so a change applies from the next draw.
     */
    public void set_loop(boolean loop) {
        this.loop = loop;
    }

    public void set_show_page_number(int indicatorMode) {
        this.indicatorMode = indicatorMode;
    }

    /**
     * Callbacks run on the UI thread from onTouchEvent.
     */
    public static interface TouchListener {
        // 纵向拖动或手指抬起时调用
        public void onDragStart();

        // 手指按下时调用
        public void onDragEnd();
    }

    /**
     * Callbacks run on the UI thread: onPageSelected and the removal callbacks from draw, and
     * onItemTapped from a release.
     */
    public static interface GalleryListener {
        // 删除
        void onItemRemoved(int index);

        // 切换
        void onPageSelected(int index);

        // 点击事件
        void onItemTapped(int index, ImageItem item);

        // 分类全部移除
        void onEmpty();
    }

}
