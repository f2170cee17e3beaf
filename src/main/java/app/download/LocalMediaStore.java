/*
 * Keeps the on-disk layout and per-category totals for downloaded media under a "user" folder
 * inside AppConfig.rootDir. Construction builds seven categories and, if external storage is
 * mounted, starts a ScanThread that fills them from DownloadDatabase or from folder listings. The
 * shared scanning flag hides the list from getCategories until the scan ends, and the static
 * listener gets onChanged when it does. addMediaItem and copyMediaFile then update the same
 * FileScanResult objects as new items arrive. The getXDir helpers create folders lazily through
 * ensureDirs before returning a subfolder.
 */
package app.download;

import android.content.Context;

import app.config.AppConfig;
import app.prefs.FileScanResult;
import app.ui.ScreenUtils;
import app.ui.StatusCallback;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import lion.FileUtils;
import lion.MediaUtils;

/**
 * 本地的媒体内容管理
 */
public class LocalMediaStore {
    /**
     * Static, so one listener serves every instance; it must be set before construction to hear
     * the constructor's onError(-100) or the first scan's onChanged.
     */
    private static StoreListener listener;
    /**
     * True from the start of loadCategories until ScanThread finishes or loading stops early;
     * while true, getCategories returns null and copyMediaFile leaves the totals alone.
     */
    private boolean scanning = false;
    /**
     * Seven entries in which index i holds category type i+1; addMediaItem indexes the list on
     * that basis.
     */
    private ArrayList<FileScanResult> categories;
    private Context context;
    private File userDir;//用户下载目录
    /**
     * Only ever read in the code here; every use is guarded by a null check and acts as a second
     * place for pictures and GIFs.
     */
    private File secondaryDir;//备用的二级储存目录

    /**
     * Loads categories at once, so the constructor may start a background scan or report
     * onError(-100).
     */
    protected LocalMediaStore(Context context) {
        this.context = context;
        loadCategories();
    }

    public static void setListener(StoreListener listener) {
        LocalMediaStore.listener = listener;
    }

    /**
     * Leaves userDir null when AppConfig.rootDir is null. Otherwise it sets userDir even if mkdirs
     * fails, so callers still check exists().
     */
    private void ensureDirs(){
        if(AppConfig.rootDir != null){
            if(!AppConfig.rootDir.exists()){
                AppConfig.rootDir.mkdirs();
            }

            // File(parent, child) joins the two, so the leading slash still puts "user" inside
            // rootDir.
            this.userDir = new File(AppConfig.rootDir, "/user");
            if(!this.userDir.exists()){
                this.userDir.mkdirs();
            }

            if(this.userDir.exists()){
                createSubDirs(this.userDir);
            }
        }
    }

    /**
     * Uses mkdir rather than mkdirs, so dir must already exist, which ensureDirs checks first.
     * These seven names are the ones the directory getters and scanFiles build paths with.
     */
    private void createSubDirs(File dir){
        File subDir = new File(dir, "video");
        if(!subDir.exists()){
            subDir.mkdir();
        }

        subDir = new File(dir, "music");
        if(!subDir.exists()){
            subDir.mkdir();
        }

        subDir = new File(dir, "picture");
        if(!subDir.exists()){
            subDir.mkdir();
        }

        subDir = new File(dir, "gif");
        if(!subDir.exists()){
            subDir.mkdir();
        }

        subDir = new File(dir, "doc");
        if(!subDir.exists()){
            subDir.mkdir();
        }

        subDir = new File(dir, "apk");
        if(!subDir.exists()){
            subDir.mkdir();
        }

        subDir = new File(dir, "other");
        if(!subDir.exists()){
            subDir.mkdir();
        }
    }

    /**
     * 装载媒体内容分类数据
     */
    private void loadCategories() {
        // Guards against a second load while a scan is in progress.
        if(scanning) return;
        scanning = true;

        // A new list replaces the old one, so earlier counts and sizes are dropped.
        categories = new ArrayList<>();

        //下载缓存目录
        if(userDir == null){
            ensureDirs();
        }

        // Code -100 means the user folder could not be created or found; scanning is cleared so
        // later calls are not blocked.
        if (userDir == null || !userDir.exists()) {
            scanning = false;
            if(listener != null){
                listener.onError(-100);
            }
            return;
        }

        FileScanResult info;
        // i runs from 1 to 7, so type i is stored at index i-1.
        for (int i = 1; i < 8; i++) {
            info = new FileScanResult();
            switch (i) {
                case 1:
                    info.name = context.getResources().getString(R.string.store_video);
                    info.type = 1;
                    break;
                case 2:
                    info.name = context.getResources().getString(R.string.store_music);
                    info.type = 2;
                    break;
                case 3:
                    info.name = context.getResources().getString(R.string.store_image);
                    info.type = 3;
                    break;
                case 4:
                    info.name = context.getResources().getString(R.string.store_gif);
                    info.type = 4;
                    break;
                case 5:
                    info.name = context.getResources().getString(R.string.store_doc);
                    info.type = 5;
                    break;
                case 6:
                    info.name = context.getResources().getString(R.string.store_apk);
                    info.type = 6;
                    break;
                case 7:
                    info.name = context.getResources().getString(R.string.store_other);
                    info.type = 7;
                    break;
            }
            categories.add(info);
        }

        // Without mounted storage the categories keep only names and types, and no onChanged is
        // sent.
        if (FileUtils.isExternalStorageMounted()) {
            ScanThread scanner = new ScanThread();
            scanner.start();
        } else {
            scanning = false;
        }
    }

    /**
     * The user download folder, or null while storage is not ready.
     */
    public File getRootDir() {
        // Creates the folders on first use; still null when AppConfig.rootDir is null.
        if(userDir == null){
            ensureDirs();
        }
        return userDir;
    }

    /**
     * Returns userDir/apk without checking that the apk folder exists. It gives null when userDir
     * is unavailable or ensureDirectory reports failure.
     */
    protected File getApkDir() {
        if(userDir == null){
            ensureDirs();
        }

        if(userDir == null) return null;

        if(!MediaUtils.ensureDirectory(userDir.getAbsolutePath())) return null;

        return new File(userDir, "apk");
    }

    /**
     * 获取分类列表
     */
    public ArrayList<FileScanResult> getCategories() {
        // Returns null during a scan; callers should wait for onChanged. Unlike the other getters
        // it runs ensureDirs on every call, which recreates deleted folders.
        if(scanning) return null;

        ensureDirs();

        if(userDir == null || !userDir.exists()){
            if(listener != null){
                listener.onError(-100);
            }
            return null;
        }

        return categories;
    }

    protected File getDocDir() {
        if(userDir == null){
            ensureDirs();
        }

        if(userDir == null) return null;


        if(!MediaUtils.ensureDirectory(userDir.getAbsolutePath())) return null;

        return new File(userDir, "doc");
    }

    /**
     * Only 1000 (picture), 1005 (gif) and 2000 (video) map to folders; any other code gives null,
     * 1002 included, even though copyMediaFile files 1002 as a picture.
     */
    public File getDirByType(int type){
        ensureDirs();

        if(userDir == null || !userDir.exists()) return null;

        if(type == 1000){
            return new File(userDir, "picture");
        }else if(type == 1005){
            return new File(userDir, "gif");
        }else if(type == 2000){
            return new File(userDir, "video");
        }

        return null;
    }

    /**
     * Same mapping as getDirByType, but only for picture and gif.
     */
    public File getSecondaryDirByType(int type){
        ensureDirs();

        if(secondaryDir == null || !secondaryDir.exists()) return null;

        if(type == 1000){
            return new File(secondaryDir, "picture");
        }else if(type == 1005){
            return new File(secondaryDir, "gif");
        }

        return null;
    }

    protected File getMusicDir() {
        if(userDir == null){
            ensureDirs();
        }

        if(userDir == null) return null;

        if(!MediaUtils.ensureDirectory(userDir.getAbsolutePath())) return null;


        return new File(userDir, "music");
    }

    protected File getOtherDir() {
        if(userDir == null){
            ensureDirs();
        }

        if(userDir == null) return null;

        if(!MediaUtils.ensureDirectory(userDir.getAbsolutePath())) return null;
        return new File(userDir, "other");
    }

    /**
     * Unlike its siblings, a failed ensureDirectory leads to mkdirs and the path is still
     * returned. Any exception gives null.
     */
    protected File getVideoDir() {
        try {
            if(userDir == null){
                ensureDirs();
            }

            if(userDir == null) return null;

            if(!MediaUtils.ensureDirectory(userDir.getAbsolutePath())) userDir.mkdirs();

            return new File(userDir, "video");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 添加媒体内容项目到管理容器上，无需复制文件
     */
    public void addMediaItem(MediaType.DownloadItem item){
        // Only items with a positive id are accepted.
        if(item == null) return;
        if(item.id <= 0) return;
        // Items that arrive before categories are built are dropped, not queued.
        if(categories == null || categories.size() == 0) return;

        //map the item's major type to the category index
        int type = -1;
        switch (item.typeMajor){
            case 3000:
                type = 1;
                break;
            case 4000:
                type = 4;
                break;
            case 5000:
                type = 5;
                break;
            case 6000:
                type = 6;
                break;
            case 2000:
            case 8000:
                type = 0;
                break;
        }
        if(type != -1){
            if(categories.size() == 0) return;

            FileScanResult scan = categories.get(type);
            //check only one
            for(int i = 0;i < scan.items.size();i++){
                if(item.id == scan.items.get(i).id){
                    return;
                }
            }

            // Added at the front, so the newest item comes first.
            scan.items.add(0, item);
            scan.count ++;
            scan.size += item.length;
            if(listener != null){
                listener.onChanged();
            }
        }
    }

    //copy exist image file to storage.
    protected void copyMediaFile(final int type, final String title, final File srcFile, final StatusCallback callback){
        // Invalid arguments return silently, with no callback.
        if(type == 0) return;
        if(title == null) return;
        if(srcFile == null) return;
        if(callback == null) return;

        // Copying runs on a new thread, so the callback is invoked off the caller's thread.
        new Thread(){
            public void run(){
                try{

                    File picDir = null;

                    int idx = 0;
                    // Codes 1001 to 1004 are pictures and 1005 is GIF; the existence check uses
                    // MediaType.suffixFromCode.
                    if(type == 1002 || type == 1001 || type == 1003 || type == 1004){
                        //check
                        if(userDir == null){
                            ensureDirs();
                        }

                        // A file already in either the user or the secondary picture folder counts
                        // as done without copying.
                        if(userDir != null && (picDir = new File(userDir, "picture")).exists() &&
                                new File(picDir, title + "." + MediaType.suffixFromCode(type)).exists()){
                            callback.onComplete();
                            return;
                        }else if(secondaryDir != null && (picDir = new File(secondaryDir, "picture")).exists() &&
                                new File(picDir, title + "." + MediaType.suffixFromCode(type)).exists()){
                            callback.onComplete();
                            return;
                        }


                        // idx is the category type (3 for pictures) whose totals are updated after
                        // the copy.
                        idx = 3;
                    }else if(type == 1005){
                        if(userDir == null){
                            ensureDirs();
                        }

                        if((userDir != null && (picDir = new File(userDir, "gif")).exists() &&
                                new File(picDir, title + "." + MediaType.suffixFromCode(type)).exists()) || (secondaryDir != null && (picDir = new File(secondaryDir, "gif")).exists() &&
                                new File(picDir, title + "." + MediaType.suffixFromCode(type)).exists())){
                            callback.onComplete();
                            return;
                        }

                        idx = 4;
                    }else{
                        // Any other code gets status -10 and nothing is copied.
                        callback.onStatus(-10, "not support picture format");
                        return;
                    }

                    File destFile = null;
                    String ext = "unknown";

                    if(type == 1002 || type == 1001 || type == 1003 || type == 1004){
                        AppConfig.countEvent("dl_picture");
                        if(type == 1002){
                            ext = "jpg";
                        }else if(type == 1001){
                            ext = "png";
                        }else if(type == 1003){
                            ext = "bmp";
                        }else if(type == 1004){
                            ext = "webp";
                        }

                        // Example: a 2 MB source needs strictly more than 2 MB usable in userDir;
                        // otherwise secondaryDir is tried, and if that fails too the callback gets
                        // -11.
                        if(userDir != null && userDir.getUsableSpace() > srcFile.length()){
                            destFile = new File(userDir, "picture/" +title + "." + ext);
                        }else if(secondaryDir != null && secondaryDir.getUsableSpace() > srcFile.length()){
                            destFile = new File(secondaryDir, "picture/" +title + "." + ext);
                        }else{
                            //no space to storage
                            callback.onStatus(-11, "no space to storage!");
                            return;
                        }
                    }else if(type == 1005){
                        if(type == 1005){
                            ext = "gif";
                        }

                        AppConfig.countEvent("dl_gif");

                        if(userDir != null && userDir.getUsableSpace() > srcFile.length()){
                            destFile = new File(userDir, "gif/" +title + "." + ext);
                        }else if(secondaryDir != null && secondaryDir.getUsableSpace() > srcFile.length()){
                            destFile = new File(secondaryDir, "gif/" +title + "." + ext);
                        }else{
                            //no space to storage
                            callback.onStatus(-11, "no space to storage!");
                            return;
                        }
                    }


                    // Copies in 8 KB chunks. The nested finally blocks close both streams on
                    // failure, and the outer catch reports the exception as -1.
                    FileInputStream is = new FileInputStream(srcFile);
                    try{
                        FileOutputStream os = new FileOutputStream(destFile);
                        try{
                            int readLen;
                            byte[] buff = new byte[8192];
                            while((readLen = is.read(buff)) != -1){
                                os.write(buff, 0, readLen);
                            }
                            os.flush();
                        }finally{
                            os.close();
                        }
                    }finally{
                        is.close();
                    }
                    // onComplete fires before the totals are updated.
                    callback.onComplete();
                    //update fileScanResult
                    if(!scanning && categories != null){
                        FileScanResult ss = null;
                        for(int i = 0;i < categories.size();i++){
                            ss = categories.get(i);
                            if(ss.type == idx){
                                ss.files.add(destFile);
                                ss.count ++;
                                ss.size += srcFile.length();
                            }
                        }
                    }

                }catch (Exception ex){
                    callback.onStatus(-1, ex.toString());
                }
            }
        }.start();
    }

    /**
     * 媒体内容刷新监听
     */
    public interface StoreListener {
        void onChanged();

        void onError(int code);
    }

    /**
     * 媒体内容扫描
     */
    private class ScanThread extends Thread {
        /**
         * Adds 1 and item.length per item onto the current count and size; neither is reset first.
         */
        private void updateStats(FileScanResult scanResult) {
            if(scanResult.items == null) return;

            MediaType.DownloadItem item;
            for (int i = 0; i < scanResult.items.size(); i++) {
                item = scanResult.items.get(i);
                scanResult.count++;
                scanResult.size += item.length;
            }
        }

        /**
         * Only types 3 and 4 get folders; for other types f1 and f2 stay null and the result is an
         * empty list.
         */
        private void scanFiles(FileScanResult scanResult) {
            File f1 = null;
            File f2 = null;

            if(userDir != null){
                MediaUtils.ensureDirectory(userDir.getAbsolutePath());
            }

            if(secondaryDir != null){
                MediaUtils.ensureDirectory(secondaryDir.getAbsolutePath());
            }

            if(scanResult.type == 3){
                //图片资源
                if(userDir != null && userDir.exists()){
                    f1 = new File(userDir, "picture");
                }

                if(secondaryDir != null && secondaryDir.exists()){
                    f2 = new File(secondaryDir, "picture");
                }
            }else if(scanResult.type == 4){
                //GIF处理
                if(userDir != null && userDir.exists()){
                    f1 = new File(userDir, "gif");
                }

                if(secondaryDir != null && secondaryDir.exists()){
                    f2 = new File(secondaryDir, "gif");
                }
            }

            // mkdir relies on the parent directory existing; its result is ignored.
            if(f1 != null && !f1.exists()){
                f1.mkdir();
            }

            if(f2 != null && !f2.exists()){
                f2.mkdir();
            }

            // The files list is replaced, but size is added onto its current value. The listing
            // counts every entry listFiles returns, including subfolders.
            scanResult.files = new ArrayList<File>();
            File[] list;
            if(f1 != null){
                list = f1.listFiles();
                if(list != null && list.length > 0){
                    for(int  i = 0; i < list.length; i ++){
                        scanResult.files.add(list[i]);
                        scanResult.size += list[i].length();
                    }
                }
            }

            if(f2 != null){
                list = f2.listFiles();
                if(list != null && list.length > 0){
                    for(int  i = 0; i < list.length; i ++){
                        scanResult.files.add(list[i]);
                        scanResult.size += list[i].length();
                    }
                }
            }

            // count is the combined number of entries from both folders.
            scanResult.count = scanResult.files.size();

        }

        public void run() {
            ScreenUtils.logInfo("start scan...");
            try {
                FileScanResult scanResult;
                // Video merges major codes 2000 and 8000. Music, doc, apk and other each read one
                // code. Pictures and GIFs come from the disk instead of the database.
                for (int j = 0; j < categories.size(); j++) {
                    scanResult = categories.get(j);
                    if (scanResult.type == 1) {
                        scanResult.items = DownloadDatabase.getInstance().listDownloadedByType(2000);
                        scanResult.items.addAll(DownloadDatabase.getInstance().listDownloadedByType(8000));
                        updateStats(scanResult);
                    } else if (scanResult.type == 2) {
                        scanResult.items = DownloadDatabase.getInstance().listDownloadedByType(3000);
                        updateStats(scanResult);
                    }else if(scanResult.type == 5){
                        scanResult.items = DownloadDatabase.getInstance().listDownloadedByType(4000);
                        updateStats(scanResult);
                    } else if(scanResult.type == 6){
                        scanResult.items = DownloadDatabase.getInstance().listDownloadedByType(5000);
                        updateStats(scanResult);
                    } else if(scanResult.type == 7){
                        scanResult.items = DownloadDatabase.getInstance().listDownloadedByType(6000);
                        updateStats(scanResult);
                    } else if (scanResult.type == 3
                            || scanResult.type == 4) {
                        //check files
                        scanFiles(scanResult);
                    }
                }

                ScreenUtils.logInfo("end scan!");

            } catch (Exception ex) {
                ScreenUtils.logError("scaner error:" + ex.toString(), ex);
            }finally {
                scanning = false;

                if(listener != null){
                    listener.onChanged();
                }
            }
        }

    }
}
