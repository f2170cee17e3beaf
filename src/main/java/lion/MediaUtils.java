/*
 * Static helpers for media handling: reading a URL's scheme and host, formatting byte sizes and
 * millisecond durations as short text, hashing a string with MD5, guessing an image extension or
 * media MIME type from leading bytes, and starting activities to install an APK or to play a file
 * or URL. Both sniffing methods compare header bytes after passing each through toUnsignedByte,
 * and return null when nothing matches. openFile and openPlayer both start LookVideo, passing name
 * and path under the same extra keys. The class keeps no state.
 */
package lion;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.prefs.PlayList;
import freevideo.video.downloader.videodownloaderforinstagram.primary.LookVideo;
import app.ui.ScreenUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MediaUtils {

    /**
     * Returns null for a string that is not a valid URI, and also when the URI has no scheme, such
     * as a relative path.
     */
    public static String getUrlScheme(String url) {
        try {
            URI netUri = new URI(url);
            return netUri.getScheme();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * 格式化文件大小
     */
    public static String formatFileSize(long size) {
        // Picks the largest unit with a nonzero count and adds two truncated decimals taken from
        // the next unit down. For 1.5 GB that is 1 GB and 512 MB, and 512/1024*100 = 50, giving
        // 1.50G. Kilobyte values get no decimals, and values under 1 KB are shown in bytes, such
        // as 512B.
        StringBuffer sb = new StringBuffer();
        int intValue = 0;
        long GB = 1024 * 1024 * 1024;//定义GB的计算常量
        long MB = 1024 * 1024;//定义MB的计算常量
        long KB = 1024;//定义KB的计算常量
        long gbInt = size / GB;//GB的数量
        long gbLeft = size % GB;//剩下的容量大小
        long mbLeft = gbLeft % MB;
        long mbInt = gbLeft / MB;
        long kbInt = mbLeft / KB;
        if (gbInt > 0) {//大于1GB时
            sb.append(gbInt);//赋值GB
            if (mbInt > 0) {
                // Truncation to int means a remainder under 11 MB yields 0 and prints .00, while
                // 50 MB yields 4, which is padded to .04.
                intValue = (int) ((mbInt / (float) 1024) * 100);
                if (intValue > 0) {
                    sb.append('.');
                    if (intValue < 10) {
                        sb.append("0");
                    }
                    sb.append(intValue);
                } else {
                    sb.append(".00");
                }

            } else {
                sb.append(".00");
            }
            sb.append('G');
        } else if (mbInt > 0) {//小于1GB且大于1MB时
            sb.append(mbInt);//赋值MB
            if (kbInt > 0) {
                // The same two-digit fraction as in the GB case, computed from the leftover KB
                // within the current MB: 1536 KB gives 1.50M.
                intValue = (int) ((kbInt / (float) 1024) * 100);
                if (intValue > 0) {
                    sb.append('.');
                    if (intValue < 10) {
                        sb.append("0");
                    }
                    sb.append(intValue);
                } else {
                    sb.append(".00");
                }
            } else {
                sb.append(".00");
            }
            sb.append('M');
        } else if (kbInt > 0) {//小于1MB且大于1KB时
            // Whole kilobytes only, truncated, so 2047 bytes gives 1K.
            sb.append(kbInt);//赋值KB
            sb.append('K');
        } else {//小于1KB时按字节显示
            sb.append(size + "B");
        }
        return sb.toString();
    }

    public static String md5(String s) {
        MessageDigest digest;
        String str = null;
        try {
            // Any exception, including one from a null input, is swallowed and null is returned.
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("utf-8"));
            byte[] messageDigest = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer(messageDigest.length * 2);
            for (byte msg : messageDigest) {
                int value = (int) msg & 0xFF;
                // Values below 16 need a leading zero so each byte yields exactly two hex digits,
                // giving 32 characters for the 16-byte digest.
                if (value < 16) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(value));
            }
            str = hexString.toString();

        } catch (Exception e) {
        }
        return str;
    }

    /**
     * 格式化短时间
     */
    public static String formatShortDuration(int duration) {
        // Input is in milliseconds and is truncated to whole seconds, so anything under one second
        // prints the zero form. 30000 gives 30″ and 75000 gives 1′15″; seconds are not
        // zero-padded.
        duration = duration / 1000;
        if (duration == 0) {
            return "0′0″";
        }
        if (duration >= 60) {
            return (duration / 60) + "′" + (duration % 60) + "″";
        } else {
            return duration + "″";
        }
    }

    /**
     * 格式化时间进度
     */
    public static String formatClock(int duration) {
        StringBuffer sb = new StringBuffer();
        // Hours appear only when nonzero, minutes and seconds are always two digits, and partial
        // seconds are dropped. 3723000 gives 1:02:03 and 65000 gives 01:05.
        int hours = duration / 3600000;
        if (hours > 0) {
            sb.append(hours);
            sb.append(':');
        }
        int minutes = (duration % 3600000) / 60000;
        if (minutes < 10) {
            sb.append(0);
            sb.append(minutes);
            sb.append(':');
        } else {
            sb.append(minutes);
            sb.append(':');
        }
        int seconds = (duration % 60000) / 1000;
        if (seconds < 10) {
            sb.append(0);
            sb.append(seconds);
        } else {
            sb.append(seconds);
        }
        return sb.toString();
    }

    /**
     * Returns the host with the URL's port, if it names one; null for a malformed URL or one
     * without a host part.
     */
    public static String getUrlHost(String url) {
        try {
            URI netUri = new URI(url);
            // A host with port 8080 comes back as host:8080. getPort is -1 when no port is
            // written, and the null-host test keeps a port from being appended to null.
            return netUri.getPort() == -1 || netUri.getHost() == null ? netUri.getHost() : netUri.getHost() + ":" + netUri.getPort();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public static String getImageExtension(String fileName) {
        try {
            // Reads once into a 16-byte buffer; if that read returns fewer than 16 bytes,
            // including -1 for an empty file, the result is null.
            FileInputStream fileInputStream = new FileInputStream(fileName);
            byte[] buff = new byte[16];
            int len = fileInputStream.read(buff);
            fileInputStream.close();
            if (len < 16) {
                return null;
            }
            // Signatures are tested in the fixed order jpg, png, gif, bmp, webp, and the first
            // match wins. Each test compares unsigned values because Java bytes are signed. Any
            // exception is logged and null is returned.
            if (toUnsignedByte(buff[0]) == 0xFF && toUnsignedByte(buff[1]) == 0xD8) {
                return "jpg";
            }
            if (toUnsignedByte(buff[0]) == 0x89 && toUnsignedByte(buff[1]) == 0x50
                    && toUnsignedByte(buff[2]) == 0x4E && toUnsignedByte(buff[3]) == 0x47
                    && toUnsignedByte(buff[4]) == 0x0D && toUnsignedByte(buff[5]) == 0x0A
                    && toUnsignedByte(buff[6]) == 0x1A && toUnsignedByte(buff[7]) == 0x0A) {
                return "png";
            }
            if (toUnsignedByte(buff[0]) == 0x47 && toUnsignedByte(buff[1]) == 0x49
                    && toUnsignedByte(buff[2]) == 0x46 && toUnsignedByte(buff[3]) == 0x38
                    && (toUnsignedByte(buff[4]) == 0x39 || toUnsignedByte(buff[4]) == 0x37)
                    && toUnsignedByte(buff[5]) == 0x61) {
                return "gif";
            }
            if (toUnsignedByte(buff[0]) == 0x42 && toUnsignedByte(buff[1]) == 0x4D) {
                return "bmp";
            }
            // Only the first four bytes are checked here, the same test getMediaMimeType applies
            // before it looks for its wav text.
            if (toUnsignedByte(buff[0]) == 0x52
                    && toUnsignedByte(buff[1]) == 0x49
                    && toUnsignedByte(buff[2]) == 0x46
                    && toUnsignedByte(buff[3]) == 0x46) {
                return "webp";
            }
        } catch (Exception e) {
            ScreenUtils.logError("parser image format error:" + e.toString(), e);
        }
        return null;
    }

    public static String getMediaMimeType(byte[] header) {
        // At least 32 bytes are needed; shorter or null input gives null before any index is read.
        if (header == null || header.length < 32) {
            return null;
        }
        // When bytes 4 to 7 match this signature, 28 bytes from offset 4 are decoded as text and
        // lowercased. That text is searched for m4a, then 3gp, then the general keyword that
        // yields video/mp4. If none is present, the method falls through to null.
        if (toUnsignedByte(header[4]) == 0x66
                && toUnsignedByte(header[5]) == 0x74
                && toUnsignedByte(header[6]) == 0x79
                && toUnsignedByte(header[7]) == 0x70) {
            String str = new String(header, 4, 28).toLowerCase();
            if (str.contains("m4a")) {
                return "audio/m4a";
            }
            if (str.contains("3gp")) {
                return "video/3gpp";
            }
            if (str.contains("ftyp")) {
                return "video/mp4";
            }
        } else {
            // Otherwise the whole header is decoded with the platform default charset, and
            // matroska anywhere in it wins before any byte signature is tested.
            String str = new String(header);
            if (str.contains("matroska")) {
                return "video/mkv";
            }
            if (toUnsignedByte(header[0]) == 0x49
                    && toUnsignedByte(header[1]) == 0x44
                    && toUnsignedByte(header[2]) == 0x33) {
                return "audio/mp3";
            }
            // A second pattern for mp3: the first byte is all ones and the top three bits of the
            // second byte are set, checked by masking with 0xE0.
            if (toUnsignedByte(header[0]) == 0xFF
                    && (toUnsignedByte(header[1]) & 0xE0) == 0xE0) {
                return "audio/mp3";
            }
            if (toUnsignedByte(header[0]) == 0x4F
                    && toUnsignedByte(header[1]) == 0x67
                    && toUnsignedByte(header[2]) == 0x67
                    && toUnsignedByte(header[3]) == 0x53) {
                return "audio/ogg";
            }
            if (toUnsignedByte(header[0]) == 0x66
                    && toUnsignedByte(header[1]) == 0x4C
                    && toUnsignedByte(header[2]) == 0x61
                    && toUnsignedByte(header[3]) == 0x43) {
                return "audio/flac";
            }
            // This signature returns wav only when the text also contains WAVEfmt. Without it the
            // method returns null, because the later else-if branches are then skipped.
            if (toUnsignedByte(header[0]) == 0x52
                    && toUnsignedByte(header[1]) == 0x49
                    && toUnsignedByte(header[2]) == 0x46
                    && toUnsignedByte(header[3]) == 0x46) {
                if (str.contains("WAVEfmt")) {
                    return "audio/wav";
                }
            } else if (toUnsignedByte(header[0]) == 0x23
                    && toUnsignedByte(header[1]) == 0x45
                    && toUnsignedByte(header[2]) == 0x58
                    && toUnsignedByte(header[3]) == 0x54) {
                // Only the first 7 bytes are decoded again and lowercased, so the check ignores
                // case.
                str = new String(header, 0, 7).toLowerCase();
                if (str.contains("#extm3u")) {
                    return "video/m3u8";
                }
            } else if (toUnsignedByte(header[0]) == 0x1A
                    && toUnsignedByte(header[1]) == 0x45
                    && toUnsignedByte(header[2]) == 0xDF
                    && toUnsignedByte(header[3]) == 0xA3) {
                return "video/webm";
            }
        }
        return null;
    }

    /**
     * Yields the byte as 0 to 255: the shift is zero and the mask clears sign extension, so byte
     * -1 becomes 255 and can equal 0xFF.
     */
    private static int toUnsignedByte(byte b) {
        return 0x00 << 24 | b & 0xff;
    }

    /**
     * 安装apk
     */
    public static void installApk(Context context, String path) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-Activity context start the installer.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 24 a content URI from FileProvider with a read grant is used; older versions
        // take a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FileProvider 适配
            Uri apkUri = FileProvider.getUriForFile(context,
                    "video.downloader.browser.fileprovider", file);
            // addFlags keeps the NEW_TASK flag set above, whereas calling setFlags here would
            // replace it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    public static boolean ensureDirectory(String dir) {
        File directory = new File(dir);
        // Returns true when the path already exists or when mkdirs creates it along with any
        // missing parents, and false when mkdirs fails.
        if (directory.exists() == false) {
            boolean result = directory.mkdirs();
            if (result == false) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public static void openFile(Context context, String path) {
        // LookVideo receives the bare file name under name and the full path under path.
        Intent intent = new Intent(context, LookVideo.class);
        intent.putExtra("name", new File(path).getName());
        intent.putExtra("path", path);
        context.startActivity(intent);
    }

    public static void openPlayer(Context context, String url) {
        Intent intent = new Intent();
        // A single URL is wrapped in a one-item PlayList. The URL itself serves as the list name
        // and as the path extra, and the item list goes under url.
        PlayList list = new PlayList();
        ArrayList<String> playItems = new ArrayList<>(10);
        playItems.add(url);
        list.setItems(playItems);
        list.setName(url);
        intent.putExtra("name", list.getName());
        intent.putExtra("url", list.getItems());
        intent.putExtra("path", url);
        intent.setClass(context, LookVideo.class);
        context.startActivity(intent);
    }

    /**
     * 读取输入流的全部字节，读取完毕后关闭输入流
     */
    public static byte[] readAllBytes(InputStream inputstream) throws IOException {
        try {
            // Reads 4096-byte chunks until end of stream. The finally block closes the input even
            // when a read throws, so the stream cannot be reused after this call.
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int read = inputstream.read(buf);
            while (read != -1) {
                bytestream.write(buf, 0, read);
                read = inputstream.read(buf);
            }
            bytestream.flush();
            return bytestream.toByteArray();
        } finally {
            if (inputstream != null) {
                inputstream.close();
            }
        }
    }

    public static String[] splitString(String str, String chars, boolean ignoreEmpty) {
        // Null, empty or whitespace-only input gives an empty array, and input without the
        // separator comes back unchanged as a single element.
        if (str == null || str.trim().length() == 0) {
            return new String[0];
        }
        if (str.length() == 0 || str.contains(chars) == false) {
            return new String[] {str};
        }
        StringBuilder builder = new StringBuilder(str);
        List<String> list = new LinkedList<String>();
        // Repeatedly takes the text before the next separator, then deletes that text along with
        // the separator. For a,,b, split on a comma, ignoreEmpty gives a and b, and without it the
        // result is a, an empty string and b. Text after the last separator is kept only if it is
        // non-empty.
        int index = builder.indexOf(chars);
        while (index != -1) {
            String sub = builder.substring(0, index);
            if (ignoreEmpty == false || sub.isEmpty() == false) {
                list.add(sub);
            }
            builder.delete(0, index + chars.length());
            index = builder.indexOf(chars);
        }
        if (builder.length() > 0) {
            list.add(builder.toString());
        }
        return list.toArray(new String[list.size()]);
    }
}
