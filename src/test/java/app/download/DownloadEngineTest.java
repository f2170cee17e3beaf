/*
 * Exercises the download engine end to end: each test serves bytes or playlists from a
 * MediaServer, feeds URLs in through DownloadManager.pushEvent or the add methods, then compares
 * the saved file with the served bytes. The engine reports its task list through the listener set
 * in startApp, and the volatile tasks field holds the latest list. snapshot, count and awaitTask
 * read that field, and await polls any condition because the work runs on other threads.
 * assertInCategory then checks that the storage scan filed the finished item, and some tests also
 * read DownloadDatabase directly.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.MediaServer;
import app.prefs.AppSettings;
import app.prefs.FileScanResult;
import app.ui.StatusCallback;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcyMain;

/**
 * The download engine as AcyMain starts it once storage is allowed, fed from a web server on this
 * machine. The engine lives for the whole run, as it does in the app, so every test uses its own
 * URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {

    /**
     * AES-128 key served as each playlist's key file; the encrypt helpers use the same bytes, so a
     * correct download reproduces the plaintext.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();
    /**
     * Written into playlists as the key tag's IV; it matches the IV that encrypt(byte[]) builds
     * byte by byte as 0 to 15.
     */
    private static final String IV = "0x000102030405060708090a0b0c0d0e0f";

    private Application app;
    private ActivityController<AcyMain> main;
    private MediaServer server;
    /**
     * The engine's listener replaces this whole list from its own threads; it is volatile so the
     * polling test thread sees each new list.
     */
    private volatile ArrayList<MediaType.DownloadItem> tasks = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Mounted state and granted storage permissions must be in place before AcyMain is built,
        // since the engine starts once storage is allowed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(AcyMain.class).setup();
        DownloadManager.setListener(list -> tasks = list);
        server = new MediaServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
        main.pause().stop().destroy();
        // The HLS test turns subscription on, so resetting it here keeps later tests from
        // inheriting it.
        AppSettings.getInstance().setSubscription(false);
    }

    @Test
    public void sniffedVideoIsOnePendingTaskThatDownloadsInRangedBlocksIntoStorage() throws Exception {
        byte[] video = randomBytes(700000, 1);
        server.put("/a/clip.mp4", "video/mp4", video);
        String url = server.url("/a/clip.mp4");

        // The same sniff is pushed twice and must still yield one task; the half-second sleep
        // before counting gives a duplicate time to appear.
        DownloadManager.pushEvent(new VideoSniffer.SniffTask(url, "Clip A", (String) null));
        DownloadManager.pushEvent(new VideoSniffer.SniffTask(url, "Clip A", (String) null));
        MediaType.DownloadItem task = awaitTask(url);
        Thread.sleep(500);
        assertEquals(1, count(url));
        // Before startTask the task is in state 1 and already knows the full served length.
        assertEquals(1, task.state);
        assertEquals(video.length, task.length);

        DownloadManager.startTask(task);
        await("download finished", () -> task.downloaded);

        assertTrue(task.path.endsWith(".mp4"));
        assertArrayEquals(video, Files.readAllBytes(new File(task.path).toPath()));
        // Ranged blocks are 307200 bytes, as the resumed range in the next test shows, so 700000
        // bytes take three requests starting at 0, 307200 and 614400.
        assertEquals(3, server.ranges.size());
        assertInCategory(1, task);
        assertTrue(DownloadDatabase.getInstance().listDownloadedByType(2000).stream().anyMatch(row -> row.id == task.id));
        await("first download noted", () -> AppSettings.getInstance().isFirstDownload());
    }

    @Test
    public void pausedDownloadResumesFromWhatIsOnDisk() throws Exception {
        byte[] song = randomBytes(1500000, 2);
        server.put("/b/song.mp3", "audio/mpeg", song);
        // A 300 ms delay on each ranged response leaves time to pause after the first block
        // reaches disk but before the 1500000-byte file completes.
        server.rangeDelayMillis = 300;
        String url = server.url("/b/song.mp3");
        DownloadManager.pushEvent(new VideoSniffer.SniffTask(url, "Song B", (String) null));
        MediaType.DownloadItem task = awaitTask(url);

        DownloadManager.startTask(task);
        await("first block written", () -> new File(task.path).length() > 0);
        task.group.pause();
        // Status 5002 is the state awaited as paused; the file length read after it is where
        // resume must continue.
        await("paused", () -> task.group.getStatus() == 5002);
        long kept = new File(task.path).length();
        assertTrue(kept > 0 && kept < song.length);

        server.rangeDelayMillis = 0;
        task.group.start4();
        await("download finished", () -> task.downloaded);

        assertTrue(task.path.endsWith(".mp3"));
        assertArrayEquals(song, Files.readAllBytes(new File(task.path).toPath()));
        // Resume asks for the next 307200-byte block from the byte count on disk instead of
        // restarting at 0; for example, kept 307200 gives bytes=307200-614399.
        assertTrue(server.ranges.contains("/b/song.mp3 bytes=" + kept + "-" + (kept + 307199)));
        assertInCategory(2, task);
    }

    @Test
    public void encryptedHlsFromAMasterPlaylistEndsAsOneVideo() throws Exception {
        // whole collects the plaintext segments in playlist order, and downloaded sums their
        // encrypted sizes, which the task length must equal after the merge.
        byte[][] segments = {randomBytes(1000, 3), randomBytes(2000, 4), randomBytes(3000, 5)};
        // The master playlist names one variant by a root-relative path, and the task that appears
        // is keyed by that media playlist URL, not the master.
        server.put("/hls/master.m3u8", "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n/hls/media.m3u8\n".getBytes());
        StringBuilder media = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=" + IV + "\n");
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        int downloaded = 0;
        for (int i = 0; i < segments.length; i++) {
            media.append("#EXTINF:4.0,\nseg").append(i).append(".ts\n");
            byte[] encrypted = encrypt(segments[i]);
            server.put("/hls/seg" + i + ".ts", "video/mp2t", encrypted);
            downloaded += encrypted.length;
            whole.write(segments[i]);
        }
        server.put("/hls/media.m3u8", "application/vnd.apple.mpegurl", media.append("#EXT-X-ENDLIST\n").toString().getBytes());
        server.put("/hls/key.bin", "application/octet-stream", KEY);
        AppSettings.getInstance().setSubscription(true);

        DownloadManager.pushEvent(new VideoSniffer.SniffTask(server.url("/hls/master.m3u8"), "Show B", (String) null));
        MediaType.DownloadItem task = awaitTask(server.url("/hls/media.m3u8"));
        // The task first carries type 8000 and becomes 2000/2001 once the segments are merged into
        // one file.
        assertEquals(8000, task.typeMajor);
        DownloadManager.startTask(task);
        await("stream merged", () -> task.downloaded);

        assertEquals(2000, task.typeMajor);
        assertEquals(2001, task.typeMinor);
        assertEquals(downloaded, task.length);
        assertArrayEquals(whole.toByteArray(), Files.readAllBytes(new File(task.path).toPath()));
        // The path without its last four characters, where the await label places the segments,
        // must stop existing after the merge.
        await("segments removed", () -> !new File(task.path.substring(0, task.path.length() - 4)).exists());
        assertInCategory(1, task);
        assertTrue(DownloadDatabase.getInstance().listDownloadedByType(2000).stream().anyMatch(row -> row.id == task.id));
    }

    @Test
    public void oneSegmentPlaylistWithRootRelativeUrisOnItsPortIsDecrypted() throws Exception {
        byte[] segment = randomBytes(4096, 6);
        server.put("/one/list.m3u8", "application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"/one/k\",IV=" + IV + "\n#EXTINF:4.0,\n/one/s.ts\n#EXT-X-ENDLIST\n").getBytes());
        server.put("/one/s.ts", "video/mp2t", encrypt(segment));
        server.put("/one/k", "application/octet-stream", KEY);

        DownloadManager.pushEvent(new VideoSniffer.SniffTask(server.url("/one/list.m3u8"), "One", (String) null));
        MediaType.DownloadItem task = awaitTask(server.url("/one/list.m3u8"));
        DownloadManager.startTask(task);
        await("stream merged", () -> task.downloaded);

        assertArrayEquals(segment, Files.readAllBytes(new File(task.path).toPath()));
    }

    @Test
    public void keyWithoutIvDecryptsBySequenceNumberUntilMethodNoneEndsEncryption() throws Exception {
        // The media sequence starts at 7, so a.ts and b.ts are encrypted with IVs whose last byte
        // is 7 and 8; after METHOD=NONE, c.ts is served unencrypted and must be copied as is.
        byte[] first = randomBytes(3000, 7), second = randomBytes(2000, 8), plain = randomBytes(1000, 9);
        server.put("/seq/list.m3u8", "application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:7\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n#EXTINF:4.0,\na.ts\n#EXTINF:4.0,\nb.ts\n"
                + "#EXT-X-KEY:METHOD=NONE\n#EXTINF:4.0,\nc.ts\n#EXT-X-ENDLIST\n").getBytes());
        server.put("/seq/a.ts", "video/mp2t", encrypt(first, 7));
        server.put("/seq/b.ts", "video/mp2t", encrypt(second, 8));
        server.put("/seq/c.ts", "video/mp2t", plain);
        server.put("/seq/k", "application/octet-stream", KEY);

        DownloadManager.pushEvent(new VideoSniffer.SniffTask(server.url("/seq/list.m3u8"), "Sequence", (String) null));
        MediaType.DownloadItem task = awaitTask(server.url("/seq/list.m3u8"));
        DownloadManager.startTask(task);
        await("stream merged", () -> task.downloaded);

        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (byte[] part : new byte[][]{first, second, plain}) whole.write(part);
        assertArrayEquals(whole.toByteArray(), Files.readAllBytes(new File(task.path).toPath()));
    }

    @Test
    public void vimeoConfigGivesItsFormatsAndTheChosenOneDownloads() throws Exception {
        byte[] video = randomBytes(50000, 7);
        server.put("/v/360.mp4", "video/mp4", video);
        // A second server on port 80 holds the config under the path of the player.vimeo.com URL
        // pushed below; finally stops it even if the wait times out.
        MediaServer vimeo = new MediaServer(80);
        vimeo.put("/video/42/config", "application/json", ("{\"video\":{\"title\":\"Sea: waves?\",\"thumbs\":{\"base\":\"b\",\"640\":\"http://i/640.jpg\",\"960\":\"http://i/960.jpg\"}},"
                + "\"request\":{\"files\":{\"progressive\":[{\"mime\":\"video/webm\",\"url\":\"x\",\"quality\":\"720p\",\"width\":1280,\"height\":720},"
                + "{\"mime\":\"video/mp4\",\"url\":\"" + server.url("/v/360.mp4") + "\",\"quality\":\"360p\",\"width\":640,\"height\":360}]}}}").getBytes());
        final VideoSniffer.SniffResult[] found = new VideoSniffer.SniffResult[1];
        // Captures the parsed result; the media and stream callbacks are ignored in this test.
        DownloadManager.setEventHandler(new VideoSniffer.SniffListener() {
            public void onSniffed(VideoSniffer.SniffResult result) { found[0] = result; }
            public void onMediaFound(String mimeType, String url, long size, String mediaType) { }
            public void onStreamFound(String streamType, String url, long size, String mediaType, FileEntry entry) { }
        });
        try {
            DownloadManager.pushEvent(new VideoSniffer.SniffTask("http://player.vimeo.com/video/42/config?autoplay=0", "Vimeo", (String) null));
            await("config read", () -> found[0] != null);
        } finally {
            vimeo.stop();
        }
        VideoSniffer.SniffResult result = found[0];
        // Only the mp4 format is kept, and the result's fields hold values other than their names:
        // pageTitle gets the 640 thumbnail URL, mimeType the quality and title the width.
        assertEquals("vimeo", result.type);
        assertEquals("http://i/640.jpg", result.pageTitle);
        assertEquals(1, result.items.size());
        VideoSniffer.MediaItem format = result.items.get(0);
        assertEquals("360p", format.mimeType);
        assertEquals("640", format.title);

        // Adding the chosen format with its length starts the download with no startTask call, and
        // the task's title becomes the result's pageUrl.
        assertTrue(DownloadManager.addVideoWithThumbnail(result.pageUrl, null, format.url, 2000, 2001, "vimeo", video.length, ""));
        MediaType.DownloadItem task = awaitTask(format.url);
        await("download finished", () -> task.downloaded);
        assertEquals(result.pageUrl, task.title);
        assertArrayEquals(video, Files.readAllBytes(new File(task.path).toPath()));
        assertInCategory(1, task);
    }

    @Test
    public void fileLinksAreSavedWithTheirOwnExtensions() throws Exception {
        // Each row holds type, extension, file name and expected storage category; "report" has no
        // extension of its own, yet its saved path must end in .pdf and must not contain "null".
        String[][] links = {{"5000", "apk", "app.apk", "6"}, {"4000", "pdf", "report", "5"}, {"6000", "zip", "bundle", "7"}};
        for (String[] link : links) {
            // Seeding with the extension's hash gives each file different but repeatable bytes.
            byte[] body = randomBytes(5000, link[1].hashCode());
            server.put("/f/" + link[2], "application/octet-stream", body);
            String url = server.url("/f/" + link[2]);
            DownloadManager.addTypedTask(Integer.parseInt(link[0]), link[1], link[2], url, body.length, "");
            MediaType.DownloadItem task = awaitTask(url);
            DownloadManager.startTask(task);
            await(link[2] + " finished", () -> task.downloaded);

            assertTrue(task.path, task.path.endsWith("." + link[1]));
            assertFalse(task.path.contains("null"));
            assertArrayEquals(body, Files.readAllBytes(new File(task.path).toPath()));
            assertInCategory(Integer.parseInt(link[3]), task);
        }
    }

    @Test
    public void savedPictureIsCopiedIntoStorageOnce() throws Exception {
        // Categories stay null until the first storage scan, so this waits for one before asking
        // for the type 1000 folder.
        await("storage scanned", () -> DownloadManager.getStorage().getCategories() != null);
        File source = new File(app.getCacheDir(), "picture.jpg");
        Files.write(source.toPath(), randomBytes(3000, 8));
        File saved = new File(DownloadManager.getStorage().getDirByType(1000), "abc.jpg");
        AtomicInteger done = new AtomicInteger();
        // done adds 1 per completion and 1000 times the code per status report, so one counter
        // tells both apart; for example, a status of -10 after two completions gives 2 - 10000.
        StatusCallback callback = new StatusCallback() {
            public void onComplete() { done.incrementAndGet(); }
            public void onStatus(int code, String reason) { done.addAndGet(1000 * code); }
        };

        DownloadManager.downloadFile(1002, "abc", source, callback);
        await("copied", () -> done.get() == 1);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(saved.toPath()));
        assertTrue(DownloadManager.getStorage().getCategories().get(2).files.contains(saved));

        // A second save under the same name counts as complete but leaves the 3000-byte copy in
        // place, though the source is now 10 bytes.
        Files.write(source.toPath(), randomBytes(10, 9));
        DownloadManager.downloadFile(1002, "abc", source, callback);
        await("found already saved", () -> done.get() == 2);
        assertEquals(3000, saved.length());

        // Type 2001 is refused with status code -10, read off the 2 - 10000 total.
        DownloadManager.downloadFile(2001, "abc", source, callback);
        await("refused", () -> done.get() == 2 - 10000);
    }

    @Test
    public void restoreSkipsRowsWithoutPathOrFileAndKeepsTheOthers() throws Exception {
        File kept = new File(app.getCacheDir(), "kept.mp4");
        Files.write(kept.toPath(), randomBytes(100, 10));
        // Three stored rows: one with no path, one whose path holds a real file, and one pointing
        // at a file that was never written.
        MediaType.DownloadItem pathless = MediaType.DownloadItem.create("x", "No path", "http://n/1", 2000, 2001, 100, null);
        MediaType.DownloadItem other = MediaType.DownloadItem.create("y", "Kept", "http://n/2", 2000, 2001, 100, null);
        MediaType.DownloadItem gone = MediaType.DownloadItem.create("z", "Gone", "http://n/3", 2000, 2001, 100, null);
        other.path = kept.getAbsolutePath();
        gone.path = new File(app.getCacheDir(), "gone.mp4").getAbsolutePath();
        DownloadDatabase.getInstance().insert(pathless);
        DownloadDatabase.getInstance().insert(other);
        DownloadDatabase.getInstance().insert(gone);

        // After reset the listener is set again so that tasks follows the engine's list as rebuilt
        // from the database.
        DownloadManager.reset(app);
        DownloadManager.setListener(list -> tasks = list);

        assertEquals(1, count("http://n/2"));
        assertEquals(0, count("http://n/1") + count("http://n/3"));
        // Only the row with a file on disk comes back, in state 3.
        assertEquals(3, awaitTask("http://n/2").state);
    }

    @Test
    public void storageIsReadyWhenExternalStorageIsNotMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Even with storage removed, the store still offers seven categories, the same 1 to 7 that
        // assertInCategory indexes.
        assertEquals(7, new LocalMediaStore(app).getCategories().size());
    }

    private static byte[] encrypt(byte[] plain) throws Exception {
        byte[] iv = new byte[16];
        for (int i = 0; i < 16; i++) iv[i] = (byte) i;
        return encrypt(plain, iv);
    }

    /** Encrypted as a key tag without IV asks: the IV is the segment's sequence number. */
    private static byte[] encrypt(byte[] plain, int sequence) throws Exception {
        // Only the last IV byte is set; for example, sequence 7 gives fifteen zero bytes followed
        // by 7.
        byte[] iv = new byte[16];
        iv[15] = (byte) sequence;
        return encrypt(plain, iv);
    }

    private static byte[] encrypt(byte[] plain, byte[] iv) throws Exception {
        // PKCS5 padding rounds each segment up to the next multiple of 16 and adds a full block
        // when it is already aligned: 1000, 2000 and 3000 bytes become 1008, 2016 and 3008, so the
        // HLS task length is 6032.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(plain);
    }

    private static byte[] randomBytes(int size, long seed) {
        byte[] bytes = new byte[size];
        // A fixed seed makes the bytes the same on every run.
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    /** Waits for the item in the storage category of that type (1 video ... 7 other). */
    private void assertInCategory(int type, MediaType.DownloadItem task) throws Exception {
        await(task.title + " in category " + type, () -> {
            ArrayList<FileScanResult> categories = DownloadManager.getStorage().getCategories();
            // The category index is type - 1, and the type check confirms that the list is ordered
            // that way.
            return categories != null && categories.get(type - 1).type == type
                    && categories.get(type - 1).items.stream().anyMatch(item -> item.id == task.id);
        });
    }

    private ArrayList<MediaType.DownloadItem> snapshot() {
        while (true) {
            try {
                // A copy that throws is retried at once until one succeeds, so callers get a list
                // that no other thread changes.
                return new ArrayList<>(tasks);
            } catch (RuntimeException changing) {
                // the engine's threads are changing the live list
            }
        }
    }

    private int count(String url) {
        // Null entries are skipped and duplicates are counted, which is how the sniff test detects
        // a second task.
        return (int) snapshot().stream().filter(item -> item != null && url.equals(item.url)).count();
    }

    private MediaType.DownloadItem awaitTask(String url) throws Exception {
        await("task for " + url, () -> count(url) > 0);
        // The copy holds the engine's own item objects, not copies of them, so tests can keep
        // polling fields like downloaded and path on the result.
        return snapshot().stream().filter(item -> item != null && url.equals(item.url)).findFirst().get();
    }

    private static void await(String what, BooleanSupplier condition) throws Exception {
        // Checks the condition, then sleeps 50 ms, for up to 30 seconds; a condition already true
        // returns without sleeping.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out waiting: " + what);
    }
}
