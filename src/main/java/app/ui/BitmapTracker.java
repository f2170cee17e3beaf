/*
 * Decodes image files into bitmaps scaled down toward a requested size, and writes bitmaps to disk
 * as JPEG reduced toward a byte limit. The static helpers need no instance. An instance also keeps
 * a running byte count: decodeTracked adds to it, recycleBitmap subtracts from it, and
 * isMemoryExceeded compares it with the limit given at construction. Both decode paths use the
 * same sizing rule: read the bounds only, pick an integer sample size, then decode for real. The
 * count stays meaningful only while tracked bitmaps are released through recycleBitmap rather than
 * by calling recycle on them directly.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapTracker {
    private String tag;
    /**
     * Sum in bytes of rowBytes × height, raised by decodeTracked and lowered by recycleBitmap; it
     * is volatile because isMemoryExceeded reads it without taking the lock.
     */
    private volatile int memoryUsage;
    private int maxMemory;

    public BitmapTracker(int max,String tag) {
        this.tag=tag;
        maxMemory =max;
    }

    /**
     * Returns true once the bytes are written, even when the lowest quality is still at or above
     * tarSize. Returns false for a null or recycled source, or when opening or writing the file
     * throws an IOException.
     */
    public static boolean compressAndSave(Bitmap src,int tarSize,String target){
        if(src==null||src.isRecycled())return false;
        try{
            ByteArrayOutputStream bos=new ByteArrayOutputStream();
            src.compress(Bitmap.CompressFormat.JPEG,100,bos);
            int op=100;
            // Quality steps through 100, 80, 60, 40 and 20, then stops at 20. For example, if
            // quality 100 gives 900 KB and 80 gives 450 KB against a 500 KB target, the loop stops
            // and the 80 output is written.
            while((bos.toByteArray().length>=tarSize)&&(op>20)){
                bos.reset();
                op=op-20;
                src.compress(Bitmap.CompressFormat.JPEG,op,bos);
            }
            FileOutputStream fos=new FileOutputStream(target);
            try{
                bos.flush();
                byte[] bits=bos.toByteArray();
                bos.close();
                fos.write(bits);
            }
            finally{
                fos.close();
            }
            return true;
        }
        catch(IOException ioe){
            ScreenUtils.logError("compress and store error!",ioe);
            return false;
        }
    }

    public static Bitmap decodeSampledBitmap(String pathName,int reqWidth, int reqHeight) {
        if(reqWidth<20)reqWidth=20;
        if(reqHeight<20)reqHeight=20;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        // A failed bounds read leaves the sizes at zero or below, so an unreadable or non-image
        // path returns null here without a second decode.
        if(options.mCancel||(options.outWidth<=0)||(options.outHeight<=0)){
            return null;
        }
        // Sampling applies only when both sides exceed the request, and the larger integer ratio
        // wins. A 4000×3000 file with request 1000×500 gives ratios 4 and 6, so inSampleSize is 6.
        // A 4000×400 file decodes at full size because its height is not above 500.
        if ((options.outWidth > reqWidth)&&(options.outHeight > reqHeight)) {
            int ratio=1;
            if(reqWidth>0)
                ratio=options.outWidth/reqWidth;
            if((reqHeight>0)&&(ratio<(options.outHeight/reqHeight))){
                ratio=options.outHeight/reqHeight;
            }
            options.inSampleSize = ratio;
        }
        else {
            options.inSampleSize = 1;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }

    private void logMemory(String msg){
        if(tag!=null)
            ScreenUtils.logInfo(tag+"$"+msg);
        else
            ScreenUtils.logInfo(msg);
    }

    public synchronized Bitmap decodeTracked(String pathName, int reqWidth, int reqHeight) {
        if(reqWidth<20)reqWidth=20;
        if(reqHeight<20)reqHeight=20;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        if(options.mCancel||(options.outWidth<=0)||(options.outHeight<=0)){
            return null;
        }
        if ((options.outWidth > reqWidth)&&(options.outHeight > reqHeight)) {
            int ratio=1;
            if(reqWidth>0)
                ratio=options.outWidth/reqWidth;
            if((reqHeight>0)&&(ratio<(options.outHeight/reqHeight))){
                ratio=options.outHeight/reqHeight;
            }
            options.inSampleSize = ratio;
        }
        else {
            options.inSampleSize = 1;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap= BitmapFactory.decodeFile(pathName, options);
        if(bitmap!=null){
            // Adds the decoded pixel bytes to the count. The method is synchronized so this
            // read-modify-write cannot interleave with the one in recycleBitmap.
            memoryUsage+=(bitmap.getRowBytes()* bitmap.getHeight());
            logMemory("create memory:"+memoryUsage);
        }
        return bitmap;
    }

    public synchronized void recycleBitmap(Bitmap bitmap){
        // Skipping already recycled bitmaps keeps one bitmap from being subtracted twice. Note
        // that any live bitmap passed in is subtracted, whether decodeTracked counted it or not.
        if(bitmap!=null&&!bitmap.isRecycled()) {
            memoryUsage-=(bitmap.getRowBytes()* bitmap.getHeight());
            bitmap.recycle();
            logMemory("recycle memory:"+memoryUsage);
        }
    }

    public boolean isMemoryExceeded(){
        // The comparison is strict, so usage equal to the limit does not count as exceeded.
        return (memoryUsage > maxMemory);
    }
}
