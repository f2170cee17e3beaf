/*
 * Runs one download engine behind static calls. `init` builds it once, and every other entry point
 * returns early (with false, null or a -12 status where a value is expected) while it is absent.
 * The engine keeps a single task list. New tasks go in at index 0, a state-2 marker entry sits
 * below them, and started or restored tasks (state 3) are placed right after the marker. Each
 * change hands that same list to the one registered `TaskListener`. Starting a task writes a
 * database row, picks a path and worker by major type, and the shared `workerListener` records
 * completion in the database and `LocalMediaStore`.
 */
package app.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.PowerManager;

import app.config.AppConfig;
import app.prefs.AppSettings;
import app.ui.ScreenUtils;
import app.ui.StatusCallback;

import lion.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Static entry points only; all task state lives in the private engine, so nothing here works
 * until `init` has run.
 */
public class DownloadManager {

    /**
     * Null until `init`. `reset` drops it and builds a new one, whose list is rebuilt from the
     * database rather than carried over.
     */
    private static DownloadEngine engine;
    /**
     * Only one listener is held. Setting another replaces it, and null stops updates because
     * `notifyListener` checks for it.
     */
    private static TaskListener listener;

    public interface TaskListener {
        void onTasksUpdated(ArrayList<MediaType.DownloadItem> tasks);
    }

    /**
     * Writes `VideoSniffer`'s static field directly, so it takes effect even before `init` or
     * after `reset`.
     */
    public static void setEventHandler(VideoSniffer.SniffListener h) {
        VideoSniffer.listener = h;
    }

    public static void init(Context context) {
        if (engine == null) {
            engine = new DownloadEngine(context);
        }
    }

    /**
     * The lock is released only when held, since releasing an unheld wake lock throws on Android.
     * `init` then builds a fresh engine, which acquires a new lock and reloads tasks from the
     * database.
     */
    public static void reset(Context context) {
        if (engine != null) {
            if (engine.wakeLock != null && engine.wakeLock.isHeld()) {
                engine.wakeLock.release();
            }
            engine = null;
        }
        init(context);
    }

    /**
     * Goes through `insertTask`, which records the task and moves it after the marker but creates
     * no worker.
     */
    public static void resumeTask(MediaType.DownloadItem filem) {
        if (engine == null) {
            return;
        }
        engine.insertTask(filem);
    }

    public static void startTask(MediaType.DownloadItem filem) {
        if (engine == null) {
            return;
        }
        engine.startTask(filem);
    }

    public static void clearFinished() {
        if (engine == null) {
            return;
        }
        engine.clearFinished();
    }

    public static void cancelTask(MediaType.DownloadItem task) {
        if (engine == null) {
            return;
        }
        engine.cancelPending(task);
    }

    public static void removeCompleted(MediaType.DownloadItem task) {
        if (engine == null) {
            return;
        }
        engine.removeCompleted(task);
    }

    /**
     * The database row is deleted first, then the task is dropped from the in-memory list; only
     * these two are touched.
     */
    public static void deleteTask(MediaType.DownloadItem task) {
        if (engine == null) {
            return;
        }
        DownloadDatabase.getInstance().deleteItem(task.id);
        engine.removeTask(task);
    }

    /**
     * Changes only the database row. The in-memory task keeps its old title and no listener update
     * is sent.
     */
    public static void renameTask(MediaType.DownloadItem task, String newName) {
        if (engine == null) {
            return;
        }
        DownloadDatabase.getInstance().renameItem(task.id, newName);
    }

    public static void syncWithServer() {
        if (engine == null) {
            return;
        }
        engine.syncWithServer();
    }

    public static void pushEvent(VideoSniffer.SniffTask ev) {
        if (engine == null) {
            return;
        }
        engine.notifier.enqueue(ev);
    }

    /**
     * Returns false both when no engine exists and when the engine rejects the arguments.
     */
    public static boolean addVideoWithThumbnail(String title, Bitmap bitmap, String url, int major_type, int minor_type, String md5, int seconds, String host) {
        if (engine == null) {
            return false;
        }
        return engine.addVideoWithThumbnail(title, bitmap, url, major_type, minor_type, md5, seconds, host);
    }

    public static void addSizedTask(int majorType, int minorType, String name, String url, long size, String host, String remark) {
        if (engine == null) {
            return;
        }
        engine.addSizedTask(majorType, minorType, name, url, size, host, remark);
    }

    public static void addTypedTask(int majorType, String protoType, String name, String url, long size, String host) {
        if (engine == null) {
            return;
        }
        engine.addTypedTask(majorType, protoType, name, url, size, host);
    }

    public static void addM3u8Task(String name, String url, String origin, String host, Boolean quality) {
        if (engine == null) {
            return;
        }
        engine.addM3u8Task(name, url, origin, host, quality);
    }

    /**
     * Writes path, duration, length and the downloaded flag for `filem.id`. `workerListener` also
     * calls this when a download finishes, so it writes only while an engine is set.
     */
    public static void updateTaskRecord(MediaType.DownloadItem filem) {
        if (engine == null) {
            return;
        }
        DownloadDatabase.getInstance().updateFile(filem.id, filem.path, filem.duration, filem.length, filem.downloaded);
    }

    /**
     * Pushes the current list at once so a newly set listener starts in sync without waiting for
     * the next change.
     */
    public static void setListener(TaskListener listener) {
        DownloadManager.listener = listener;
        if (engine != null) {
            engine.notifyListener();
        }
    }

    public static MusicManager getMusicManager() {
        if (engine == null) {
            return null;
        }
        return engine.musicManager;
    }

    public static LocalMediaStore getStorage() {
        if (engine == null) {
            return null;
        }
        return engine.storage;
    }

    /**
     * Callers get status -12 with a message instead of silence when the engine is not built;
     * otherwise storage copies the file by id.
     */
    public static void downloadFile(int file_id, String title, File targetFolder, StatusCallback callback) {
        if (engine == null) {
            if (callback != null) {
                callback.onStatus(-12, "system not ready!");
            }
            return;
        }
        engine.storage.copyMediaFile(file_id, title, targetFolder, callback);
    }

    /**
     * Holds the task list, storage, wake lock, sniffer queue and music manager. Its list-changing
     * methods are mostly synchronized on the engine.
     */
    private static class DownloadEngine {

        private Context appContext;
        /**
         * Listeners receive this same object, not a copy, so later changes show through it too.
         */
        private ArrayList<MediaType.DownloadItem> tasks;
        private LocalMediaStore storage;
        /**
         * Partial wake lock acquired in the constructor and released only by `reset`.
         */
        private PowerManager.WakeLock wakeLock;
        private VideoSniffer notifier;
        private MusicManager musicManager;

        /**
         * The order matters: the database is initialised and the list created before
         * `restoreTasks` reads rows into it, and the listener is notified at the end of that
         * restore.
         */
        private DownloadEngine(Context context) {
            this.appContext = context;
            DownloadDatabase.init(context);
            this.storage = new LocalMediaStore(this.appContext);
            this.tasks = new ArrayList<>();
            PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fd_cn:cldl");
            // Acquired without a timeout, so it stays held until `reset` releases it.
            this.wakeLock.acquire();
            this.notifier = new VideoSniffer();
            this.musicManager = new MusicManager(this.appContext);
            restoreTasks();
            ScreenUtils.logInfo("download server was start!!!");
        }

        /**
         * Puts the marker first, then adds every visible database row whose file still exists. The
         * list therefore starts as marker followed by restored tasks in database order.
         */
        private void restoreTasks() {
            // Marker entry with state 2; started tasks are inserted right after it.
            MediaType.DownloadItem adVideo = new MediaType.DownloadItem();
            adVideo.state = 2;
            this.tasks.add(adVideo);
            ArrayList<MediaType.DownloadItem> list = DownloadDatabase.getInstance().listVisible();
            for (int i = 0; i < list.size(); i++) {
                MediaType.DownloadItem filem = list.get(i);
                // A null item or null path is skipped.
                if (filem == null || filem.path == null) {
                    continue;
                }
                File file = new File(filem.path);
                // A row whose file is gone from disk is deleted from the database, so it will not
                // come back on a later restore.
                if (!file.exists()) {
                    DownloadDatabase.getInstance().deleteItem(filem.id);
                } else {
                    // Restored tasks get state 3, the same state started tasks get, so
                    // `clearFinished` and `syncWithServer` treat them alike.
                    filem.state = 3;
                    this.tasks.add(filem);
                    ScreenUtils.logInfo("major:" + filem.typeMajor + " minor:" + filem.typeMinor + " duration:" + filem.duration);
                    if (!filem.downloaded) {
                        // Unfinished tasks get a worker and listener here but it is not started;
                        // `createWorker` keeps the stored path.
                        filem.group = createWorker(filem);
                        if (filem.group != null) {
                            filem.group.setListener(workerListener);
                        }
                    }
                }
            }
            notifyListener();
        }

        /**
         * Removes only a task with no worker and state 1. The database is not touched, since such
         * a task has no row written by this class.
         */
        private synchronized void cancelPending(MediaType.DownloadItem task) {
            if (task == null) {
                return;
            }
            if (task.group != null) {
                return;
            }
            if (task.state != 1) {
                return;
            }
            this.tasks.remove(task);
            notifyListener();
        }

        /**
         * Needs a worker and state 3. Deletes the database row but leaves the task in the list, so
         * it stays visible until `syncWithServer` drops state-3 entries missing from the database.
         */
        private synchronized void removeCompleted(MediaType.DownloadItem task) {
            if (task == null) {
                return;
            }
            if (task.group == null) {
                return;
            }
            if (task.state != 3) {
                return;
            }
            DownloadDatabase.getInstance().deleteItem(task.id);
            notifyListener();
        }

        private void notifyListener() {
            if (listener != null) {
                listener.onTasksUpdated(tasks);
            }
        }

        /**
         * Invalid input is ignored silently: empty name or url, size of zero or less, or major
         * type 0. The task is added at index 0, above the marker, and gets no database row until
         * `startTask`.
         */
        private synchronized void addSizedTask(int majorType, int minorType, String name, String url, long size, String host, String remark) {
            if (name == null || name.isEmpty()) {
                return;
            }
            if (url == null || url.isEmpty()) {
                return;
            }
            if (size <= 0) {
                return;
            }
            if (majorType == 0) {
                return;
            }
            String combined = buildSizedId(majorType, minorType, name, url, size);
            // A task is a duplicate if its digest matches any list entry or any database row;
            // either check ends the call with no change.
            String digest = MediaUtils.md5(combined);
            for (int i = 0; i < tasks.size(); i++) {
                String vmd5 = tasks.get(i).identMd5;
                if (vmd5 != null) {
                    if (vmd5.equals(digest)) {
                        return;
                    }
                }
            }
            if (DownloadDatabase.getInstance().existsByMd5(digest)) {
                return;
            }
            MediaType.DownloadItem task = MediaType.DownloadItem.create(combined, name, url, majorType, minorType, size, host);
            task.identMd5 = digest;
            task.note = remark;
            this.tasks.add(0, task);
            notifyListener();
        }

        /**
         * Same checks as `addSizedTask`, but the id uses the `protoType` string in place of the
         * minor type. Example: 4000, "pdf", "a", "u", 10 gives "4000pdfau10". `createWithSuffix`
         * receives the `protoType`.
         */
        private synchronized void addTypedTask(int majorType, String protoType, String name, String url, long size, String host) {
            if (name == null || name.isEmpty()) {
                return;
            }
            if (url == null || url.isEmpty()) {
                return;
            }
            if (size <= 0) {
                return;
            }
            if (majorType == 0) {
                return;
            }
            String combined = buildTypedId(majorType, protoType, name, url, size);
            String digest = MediaUtils.md5(combined);
            for (int i = 0; i < tasks.size(); i++) {
                String vmd5 = tasks.get(i).identMd5;
                if (vmd5 != null) {
                    if (vmd5.equals(digest)) {
                        return;
                    }
                }
            }
            if (DownloadDatabase.getInstance().existsByMd5(digest)) {
                return;
            }
            MediaType.DownloadItem task = MediaType.DownloadItem.createWithSuffix(combined, name, url, majorType, protoType, size, host);
            task.identMd5 = digest;
            this.tasks.add(0, task);
            notifyListener();
        }

        /**
         * Major and minor are fixed at 8000 and size at 0, so the id depends on name and url only:
         * "80008000" + name + url + "0". There is no size check because size is always 0 here.
         */
        private synchronized void addM3u8Task(String name, String url, String origin, String host, Boolean quality) {
            if (name == null || name.isEmpty()) {
                return;
            }
            if (url == null || url.isEmpty()) {
                return;
            }
            String combined = buildSizedId(8000, 8000, name, url, 0);
            String digest = MediaUtils.md5(combined);
            for (int i = 0; i < tasks.size(); i++) {
                String vmd5 = tasks.get(i).identMd5;
                if (vmd5 != null) {
                    if (vmd5.equals(digest)) {
                        return;
                    }
                }
            }
            if (DownloadDatabase.getInstance().existsByMd5(digest)) {
                return;
            }
            // `origin` is passed where the other add methods pass host, while `host` is kept in
            // `note` and `quality` in `hidden`.
            MediaType.DownloadItem task = MediaType.DownloadItem.create(combined, name, url, 8000, 8000, 0, origin);
            task.identMd5 = digest;
            task.note = host;
            task.hidden = quality;
            tasks.add(0, task);
            notifyListener();
        }

        private synchronized void insertTask(MediaType.DownloadItem task) {
            int majorType = task.typeMajor;
            int minorType = task.typeMinor;
            String name = task.title;
            String url = task.url;
            // The length is cast to int before the size check and the id, so a length above the
            // int range does not give the same digest text as the long value.
            int size = (int) task.length;
            if (name == null || name.isEmpty()) {
                return;
            }
            if (url == null || url.isEmpty()) {
                return;
            }
            if (size <= 0) {
                return;
            }
            if (majorType == 0) {
                return;
            }
            String combined = buildSizedId(majorType, minorType, name, url, size);
            String digest = MediaUtils.md5(combined);
            // Returns if any list entry, this task included, already carries this digest.
            for (int i = 0; i < this.tasks.size(); i++) {
                String vmd5 = this.tasks.get(i).identMd5;
                if (vmd5 != null) {
                    if (vmd5.equals(digest)) {
                        return;
                    }
                }
            }
            boolean exists = DownloadDatabase.getInstance().existsByMd5(digest);
            if (exists) {
                return;
            }
            task.identMd5 = digest;
            // Proceeds only if the task was in the list. It is then moved to just after the
            // marker, given a database row and state 3, but no worker is created.
            boolean removed = this.tasks.remove(task);
            if (removed) {
                for (int i = 0; i < this.tasks.size(); i++) {
                    MediaType.DownloadItem item = this.tasks.get(i);
                    ScreenUtils.logInfo("_type2.show_type = " + item.state);
                    if (item.state == 2) {
                        // Both branches place the task directly after the marker, whether or not
                        // the marker is the last entry.
                        if (i + 1 <= this.tasks.size() - 1) {
                            this.tasks.add(i + 1, task);
                        } else {
                            this.tasks.add(task);
                        }
                        task.id = DownloadDatabase.getInstance().insert(task);
                        task.state = 3;
                        File videoDir = this.storage.getVideoDir();
                        // A missing path becomes the video folder plus `identMd5` with no suffix,
                        // recorded with downloaded set to true.
                        if (task.path == null) {
                            task.path = new File(videoDir, task.identMd5).getAbsolutePath();
                            DownloadDatabase.getInstance().updateFile(task.id, task.path, task.duration, task.length, true);
                        }
                        break;
                    }
                }
            }
            notifyListener();
        }

        /**
         * Hides downloaded rows in the database, then drops state-3 downloaded tasks from the
         * list. `i--` keeps the loop on the element that slid into the removed slot.
         */
        private void clearFinished() {
            DownloadDatabase.getInstance().hideDownloaded();
            for (int i = 0; i < this.tasks.size(); i++) {
                MediaType.DownloadItem task = this.tasks.get(i);
                if (task.state == 3) {
                    if (task.downloaded) {
                        this.tasks.remove(i);
                        i--;
                    }
                }
            }
            notifyListener();
        }

        /**
         * The event is counted before anything else, even when the task turns out not to be in the
         * list. A task with an unhandled major type gets state 3 and a row but no worker, so
         * `group` stays null.
         */
        private synchronized void startTask(MediaType.DownloadItem task) {
            if (task == null) {
                return;
            }
            if (task.typeMajor == 2000) {
                AppConfig.countEvent("dl_video");
            } else if (task.typeMajor == 3000) {
                AppConfig.countEvent("dl_music");
            } else if (task.typeMajor == 5000) {
                AppConfig.countEvent("dl_apk");
            } else if (task.typeMajor == 4000) {
                AppConfig.countEvent("dl_doc");
            } else if (task.typeMajor == 8000) {
                AppConfig.countEvent("dl_m3u8");
            } else {
                AppConfig.countEvent("dl_other");
            }
            boolean removed = this.tasks.remove(task);
            if (removed) {
                for (int i = 0; i < this.tasks.size(); i++) {
                    MediaType.DownloadItem item = this.tasks.get(i);
                    if (item.state == 2) {
                        if (i + 1 <= this.tasks.size() - 1) {
                            this.tasks.add(i + 1, task);
                        } else {
                            this.tasks.add(task);
                        }
                        // The row is inserted before `createWorker` so `task.id` exists when
                        // `createWorker` records the new path under that id.
                        task.id = DownloadDatabase.getInstance().insert(task);
                        task.state = 3;
                        Downloader d = createWorker(task);
                        task.group = d;
                        if (d != null) {
                            d.setListener(workerListener);
                            // Only a worker made here is started; restored workers are left
                            // unstarted.
                            d.start4();
                        }
                        break;
                    }
                }
            }
            notifyListener();
        }

        /**
         * Picks the target folder and the worker type from typeMajor. A path already on the task
         * is kept, and only a new path is written to the database. Video, music and apk files are
         * named by identMd5 plus a suffix, and doc and other files by their sanitized title, plus
         * the suffix unless the title already ends with it. 8000
         * files are named by identMd5 with no suffix and use M3u8Downloader.
         */
        private Downloader createWorker(MediaType.DownloadItem task) {
            if (task.typeMajor == 2000) {
                File videoDir = this.storage.getVideoDir();
                MediaUtils.ensureDirectory(videoDir.getAbsolutePath());
                if (task.path == null) {
                    String suffix = task.typeMajor == 8000 ? "M3U8" : MediaType.suffixFromCode(task.typeMinor);
                    task.path = new File(videoDir, task.identMd5 + "." + suffix).getAbsolutePath();
                    DownloadDatabase.getInstance().updateFile(task.id, task.path, task.duration, task.length, false);
                }
                return new Downloader(task);
            } else if (task.typeMajor == 8000) {
                File videoDir = this.storage.getVideoDir();
                MediaUtils.ensureDirectory(videoDir.getAbsolutePath());
                if (task.path == null) {
                    task.path = new File(videoDir, task.identMd5).getAbsolutePath();
                    DownloadDatabase.getInstance().updateFile(task.id, task.path, task.duration, task.length, false);
                }
                return new M3u8Downloader(task);
            } else if (task.typeMajor == 3000) {
                File musicDir = this.storage.getMusicDir();
                MediaUtils.ensureDirectory(musicDir.getAbsolutePath());
                if (task.path == null) {
                    String suffix = MediaType.suffixFromCode(task.typeMinor);
                    task.path = new File(musicDir, task.identMd5 + "." + suffix).getAbsolutePath();
                    DownloadDatabase.getInstance().updateFile(task.id, task.path, task.duration, task.length, false);
                }
                return new Downloader(task);
            } else if (task.typeMajor == 4000) {
                File docDir = this.storage.getDocDir();
                MediaUtils.ensureDirectory(docDir.getAbsolutePath());
                if (task.path == null) {
                    String suffix = task.suffix != null ? task.suffix : MediaType.suffixFromCode(task.typeMinor);
                    task.path = new File(docDir, fileNameOf(task.title, suffix)).getAbsolutePath();
                    DownloadDatabase.getInstance().updateFile(task.id, task.path, task.duration, task.length, false);
                }
                return new Downloader(task);
            } else if (task.typeMajor == 5000) {
                File apkDir = this.storage.getApkDir();
                MediaUtils.ensureDirectory(apkDir.getAbsolutePath());
                if (task.path == null) {
                    String suffix = MediaType.suffixFromCode(task.typeMinor);
                    task.path = new File(apkDir, task.identMd5 + "." + suffix).getAbsolutePath();
                    DownloadDatabase.getInstance().updateFile(task.id, task.path, task.duration, task.length, false);
                }
                return new Downloader(task);
            } else if (task.typeMajor == 6000) {
                File otherDir = this.storage.getOtherDir();
                MediaUtils.ensureDirectory(otherDir.getAbsolutePath());
                if (task.path == null) {
                    String suffix = task.suffix != null ? task.suffix : MediaType.suffixFromCode(task.typeMinor);
                    task.path = new File(otherDir, fileNameOf(task.title, suffix)).getAbsolutePath();
                    DownloadDatabase.getInstance().updateFile(task.id, task.path, task.duration, task.length, false);
                }
                return new Downloader(task);
            }
            return null;
        }

        /**
         * Replaces both slash kinds so a title cannot add sub-folders, e.g. "a/b\c" becomes
         * "a_b_c", and adds "." + suffix unless the title already ends with it. A null title
         * gives the text "null" in the file name.
         */
        private String fileNameOf(String title, String suffix) {
            String name = String.valueOf(title).replace('/', '_').replace('\\', '_');
            return name.endsWith("." + suffix) ? name : name + "." + suffix;
        }

        private String buildSizedId(int majorType, int minorType, String name, String url, long size) {
            StringBuffer sb = new StringBuffer();
            // Plain joining with no separators. Example: 2000, 1, "a", "u", 10 gives "20001au10",
            // and the MD5 of that text becomes the task's `identMd5`.
            sb.append(majorType).append(minorType).append(name).append(url).append(size);
            return sb.toString();
        }

        private String buildTypedId(int majorType, String protoType, String name, String url, long size) {
            StringBuffer sb = new StringBuffer();
            sb.append(majorType).append(protoType).append(name).append(url).append(size);
            return sb.toString();
        }

        /**
         * The id includes the current time, so the same video added twice gets different digests,
         * and no duplicate check is made. The `md5` argument is only checked for null. The task is
         * placed after the marker and started at once.
         */
        private synchronized boolean addVideoWithThumbnail(String name, Bitmap vthumb, String url, int majorType, int minorType, String md5, int size, String host) {
            if (majorType <= 0) {
                return false;
            }
            if (minorType <= 0) {
                return false;
            }
            if (size <= 0) {
                return false;
            }
            if (name == null) {
                return false;
            }
            if (url == null) {
                return false;
            }
            if (md5 == null) {
                return false;
            }
            AppConfig.countEvent("dl_video");
            StringBuffer sb = new StringBuffer();
            // `System.currentTimeMillis()` is appended after the size, making each call's `verid`
            // and digest distinct.
            sb.append(majorType).append(minorType).append(name).append(url).append(size).append(System.currentTimeMillis());
            String verid = sb.toString();
            String digest = MediaUtils.md5(verid);
            MediaType.DownloadItem task = MediaType.DownloadItem.create(verid, name, url, majorType, minorType, size, host);
            task.identMd5 = digest;
            for (int i = 0; i < this.tasks.size(); i++) {
                MediaType.DownloadItem item = this.tasks.get(i);
                if (item.state == 2) {
                    if (i + 1 <= this.tasks.size() - 1) {
                        this.tasks.add(i + 1, task);
                    } else {
                        this.tasks.add(task);
                    }
                    task.id = DownloadDatabase.getInstance().insert(task);
                    task.state = 3;
                    File videoDir = this.storage.getVideoDir();
                    // The path is the video folder plus the digest with no suffix, written with
                    // downloaded set to false.
                    task.path = new File(videoDir, task.identMd5).getAbsolutePath();
                    DownloadDatabase.getInstance().updateFile(task.id, task.path, task.duration, task.length, false);
                    if (vthumb != null) {
                        try {
                            // The thumbnail name is the task path with slashes turned into
                            // underscores, e.g. "/x/v/ab" becomes "_x_v_ab", stored flat in
                            // `AppConfig.thumbDir` as a JPEG at quality 80.
                            String tmpImgPath = task.path.replace('/', '_');
                            File dstImg = new File(AppConfig.thumbDir, tmpImgPath);
                            OutputStream stream = new FileOutputStream(dstImg);
                            try {
                                vthumb.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                                stream.flush();
                            } finally {
                                stream.close();
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Built directly rather than through `createWorker`, because the path is
                    // already set.
                    Downloader d = new Downloader(task);
                    task.group = d;
                    d.setListener(workerListener);
                    d.start4();
                    break;
                }
            }
            notifyListener();
            return true;
        }

        /**
         * Keeps only state-3 tasks whose id is still among the visible database rows; new tasks
         * and the marker are never removed. Example: rows with ids {4, 7} and state-3 tasks 4 and
         * 5 leave task 4 and drop task 5.
         */
        private void syncWithServer() {
            ArrayList<MediaType.DownloadItem> list = DownloadDatabase.getInstance().listVisible();
            if (list.size() == 0) {
                // With no visible rows at all, every state-3 task is dropped, and `i--` keeps the
                // index on the shifted element.
                for (int i = 0; i < tasks.size(); i++) {
                    MediaType.DownloadItem item = tasks.get(i);
                    if (item.state == 3) {
                        tasks.remove(i);
                        i--;
                    }
                }
            } else {
                for (int i = 0; i < tasks.size(); i++) {
                    MediaType.DownloadItem item = tasks.get(i);
                    if (item.state != 3) {
                        continue;
                    }
                    // A matching id stops the scan and keeps the task; reaching the last row
                    // without a match removes it.
                    for (int n = 0; n < list.size(); n++) {
                        MediaType.DownloadItem item_update = list.get(n);
                        if (item.id == item_update.id) {
                            break;
                        }
                        if (n == list.size() - 1) {
                            tasks.remove(i);
                            i--;
                            ScreenUtils.logInfo("on server force update:" + item.id);
                            break;
                        }
                    }
                }
            }
            notifyListener();
        }

        /**
         * Joins every worker the engine creates: a finished download is marked downloaded, saved,
         * added to storage, and the task list is pushed to the listener on each change.
         */
        private final Downloader.DownloadListener2 workerListener = new Downloader.DownloadListener2() {
            @Override
            public void onProgress(MediaType.DownloadItem item, long dlSize, float ratio) {
                // Each progress tick pushes the whole list, not just the changed item.
                notifyListener();
            }

            @Override
            public void onError(MediaType.DownloadItem item, int error) {
                ScreenUtils.logInfo("download error " + error + ": " + item.url);
            }

            @Override
            public void onStateChanged(MediaType.DownloadItem item, int state) {
                // The downloaded flag guards against recording the same completion twice if state
                // 5003 is reported again.
                if (state == 5003 && !item.downloaded) {
                    item.downloaded = true;
                    updateTaskRecord(item);
                    // Recording goes through the static `updateTaskRecord`, then the finished item
                    // is added to storage and a first-download setting is raised.
                    storage.addMediaItem(item);
                    AppSettings.getInstance().setFirstDownload(true);
                }
                notifyListener();
            }

            @Override
            public void onCompleted(MediaType.DownloadItem item, boolean removed) {
                notifyListener();
            }
        };

        /**
         * Called by `deleteTask` after the row is deleted. It is not synchronized, unlike most
         * list-changing methods here.
         */
        public void removeTask(MediaType.DownloadItem task) {
            this.tasks.remove(task);
            notifyListener();
        }

    }

}
