/*
 * Static helpers for local files on Android: copying a file to disk with renaming on a name clash
 * and per-chunk progress, copying a stream to disk, deleting directory trees, finding storage
 * volumes and summing their space, checking the external storage state, and writing a list of
 * segment paths to a text file. The methods are independent except that getStorageSpace builds on
 * getStoragePaths, and both copy routines close their output through closeQuietly. No state is
 * kept between calls.
 */
package lion;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import app.ui.ResultCallback;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件工具包
 */
public class FileUtils {

    /**
     * 拷贝文件，并显示进度
     *
     * @param source   源文件
     * @param target   目标文件
     * @param callback 拷贝进度回调
     */
    public static void copyFileWithProgress(File source, File target, ResultCallback<Float> callback) {
        // A null target returns silently, without copying or calling the callback.
        if (target == null) {
            return;
        }
        // A failed copy deletes what it wrote and is rethrown, so callers can tell it from a
        // finished one.
        FileOutputStream outputStream = null;
        FileInputStream inputStream = null;
        try {
            // 存在重名，自动改名
            if (target.exists()) {
                File newFile = new File(target.getAbsolutePath());
                File parent = target.getParentFile();
                String name = target.getName();
                // Each try is built from the original name, with the counter inserted before the
                // last dot. With a.mp4 and a1.mp4 present, the loop ends on a2.mp4. A name with no
                // dot, such as clip, becomes clip1, clip2 and so on.
                int i = 1;
                while (newFile.exists()) {
                    if (name.contains(".")) {
                        String prefix = name.substring(0, name.lastIndexOf("."));
                        String ext = name.substring(name.lastIndexOf("."));
                        newFile = new File(parent, prefix + i + ext);
                    } else {
                        newFile = new File(parent, name + i);
                    }
                    i++;
                }
                // Reassigning target here means the catch block deletes only the renamed copy this
                // call created, never the file that was already there.
                target = newFile;
            }
            // The output is opened before the source, so if the source cannot be opened, the catch
            // removes the empty target just created.
            outputStream = new FileOutputStream(target);
            inputStream = new FileInputStream(source);
            // Progress is each running total divided by this length, which is read once before
            // copying. A 20000-byte file read in 8192-byte chunks reports about 0.41, then 0.82,
            // then 1.0.
            long fileSize = source.length();
            long transferred = 0;
            int byteRead = 0;
            byte[] buffer = new byte[8192];
            while ((byteRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, byteRead);
                transferred += byteRead;
                if (callback != null) {
                    callback.onResult((transferred * 1.f) / fileSize);
                }
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
            if (outputStream != null) {
                closeQuietly(outputStream);
                target.delete();
            }
            throw new RuntimeException(e);
        } finally {
            // After the success path these closes repeat ones already done, which has no effect,
            // since closing an already-closed file stream does nothing.
            closeQuietly(outputStream);
            closeQuietly(inputStream);
        }
    }

    /**
     * 复制文件
     *
     * @param source 源文件输入流
     * @param target 目标文件
     */
    public static boolean copyStreamToFile(InputStream source, File target) {
        // Returns false on any exception while opening, reading or writing, and true once the
        // stream is drained. The source stream is read to its end but not closed here, so the
        // caller still owns it.
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int byteRead = 0;
            while ((byteRead = source.read(buffer)) != -1) {
                outputStream.write(buffer, 0, byteRead);
            }
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(outputStream);
        }
        return true;
    }

    /**
     * Closes a stream if present, ignoring null and swallowing any IOException, so cleanup code
     * can call it unconditionally.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }


    /**
     * 递归删除磁盘文件
     */
    public static boolean deleteRecursively(File file) {
        // Only a directory is removed; a plain file returns false untouched, and a directory
        // returns true whatever the individual deletes report. Children are emptied first because
        // File.delete cannot remove a non-empty directory.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles yields null on an I/O error, which skips the loop rather than throwing.
            for (int i = 0; files != null && i < files.length; i++) {
                File file2 = files[i];
                if (file2.isDirectory()) {
                    deleteRecursively(file2);
                } else {
                    file2.delete();
                }
            }
            file.delete();
            return true;
        }
        return false;
    }

    /**
     * 获取存储卡地址
     */
    public static ArrayList<File> getStoragePaths(Context context) {
        String[] volumePaths = null;
        try {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            // getVolumePaths is looked up by reflection. Any failure leaves volumePaths null, and
            // the primary external storage directory is then used alone.
            Method getVolumePathsMethod = StorageManager.class.getMethod("getVolumePaths");
            getVolumePathsMethod.setAccessible(true);
            volumePaths = (String[]) getVolumePathsMethod.invoke(storageManager);
        } catch (Exception e) {
        }
        if (volumePaths == null || volumePaths.length == 0) {
            volumePaths = new String[] {Environment.getExternalStorageDirectory().getAbsolutePath()};
        }

        ArrayList<File> disks = new ArrayList<>();
        for (int i = 0; i < volumePaths.length; i++) {
            File reckon = new File(volumePaths[i]);
            // Paths that do not exist or that report zero total space are dropped.
            if (reckon.exists() && reckon.getTotalSpace() > 0) {
                disks.add(reckon);
            }
        }
        // Returns null rather than an empty list, so callers must check for it.
        if (disks.size() == 0) {
            return null;
        }
        return disks;
    }


    /**
     * 获取存储卡容量
     *
     * @return 返回值用2个long型元素，第1个为已使用空间，第2个为总存储空间
     */
    public static long[] getStorageSpace(Context context) {
        long[] diskSpace = new long[2];
        ArrayList<File> disks = getStoragePaths(context);
        if (disks == null) {
            return diskSpace;
        }
        for (int i = 0; i < disks.size(); i++) {
            File reckon = disks.get(i);
            diskSpace[0] += reckon.getUsableSpace();
            diskSpace[1] += reckon.getTotalSpace();
        }
        // Both figures are summed over all volumes, then the first is turned into used space:
        // total 96 and usable 32 give {64, 96}. With no volumes the result stays {0, 0}.
        diskSpace[0] = diskSpace[1] - diskSpace[0];
        return diskSpace;
    }


    /**
     * 判断SD卡是否存在
     */
    public static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only or absent media return false.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    public static void writeConcatList(List<String> segmentFiles, String dest) throws IOException {
        // FileWriter truncates any existing dest file.
        FileWriter fw = new FileWriter(new File(dest));
        BufferedWriter writer = new BufferedWriter(fw);
        try {
        int i = 0;
        int size = segmentFiles.size();
        // Each entry is written as file 'path', with the separator after every entry but the last.
        // So a.ts and b.ts produce file 'a.ts' and file 'b.ts' joined by one separator, and an
        // empty list leaves an empty file.
        for (String segmentFile : segmentFiles) {
            if (i == size - 1) //最后一行
            {
                writer.write("file '" + segmentFile + "'");
            } else {
                writer.write("file '" + segmentFile + "'\t\n");
            }
            i++;
        }
        } finally {
        writer.close();
        fw.close();
        }
    }
}
