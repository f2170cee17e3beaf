/*
 * Robolectric tests for the Wi-Fi share screen and the SerWifiShare server it starts on port 8200,
 * checked with plain HTTP requests to 127.0.0.1. Setup creates a finished video and song plus a
 * loose picture, rescans storage and fakes a connected Wi-Fi network. Each test starts sharing
 * through the screen, then uses open, status, body and json to check redirects, listings, ranged
 * reads, downloads and the password login. Requests that should be refused are checked by status
 * returning -1, meaning the connection failed rather than answered. The server is stopped in
 * close, so port 8200 is free for the next test.
 */
package app.apk.list;

import static app.Screens.bytes;
import static app.Screens.findText;
import static app.Screens.idle;
import static app.Screens.latestDialog;
import static app.Screens.tap;
import static app.Screens.texts;
import static app.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.Downloads;
import app.MediaServer;
import app.Screens;
import app.browser.ToggleSwitch;
import app.config.AppConfig;
import app.download.DownloadManager;
import app.download.MediaType;
import app.prefs.AppSettings;
import freevideo.video.downloader.videodownloaderforinstagram.R;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcyMain;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcyWifiShare;
import freevideo.video.downloader.videodownloaderforinstagram.primary.SerWifiShare;

/** The Wi-Fi share screen, its server on port 8200 and the page it serves. */
@RunWith(RobolectricTestRunner.class)
public class WifiShareTest {

    /**
     * Shared state is rebuilt by start before each test and released by close after it.
     */
    private Application app;
    private ActivityController<AcyMain> main;
    private ServiceController<SerWifiShare> service;
    private ActivityController<AcyWifiShare> share;
    private MediaServer files;
    /**
     * The finished video and song whose on-disk bytes the server's responses are compared with.
     */
    private MediaType.DownloadItem video;
    private MediaType.DownloadItem song;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The export folder is set before the main activity is set up, so the engine's storage is
        // rooted in the mounted external storage.
        AppSettings.getInstance().setExportDir(new File(Environment.getExternalStorageDirectory(), AppConfig.appFolderName).getAbsolutePath());
        main = Robolectric.buildActivity(AcyMain.class).setup();
        DownloadManager.reset(app);
        files = new MediaServer(0);
        video = Downloads.finished(files, 2000, "mp4", "clip", bytes(6000, 1));
        song = Downloads.finished(files, 3000, "mp3", "tune", bytes(4000, 2));
        // The picture is written straight into the picture folder and not downloaded, so the
        // second reset must rescan the folders to list it.
        File picture = new File(DownloadManager.getStorage().getDirByType(1000), "photo.jpg");
        Files.write(picture.toPath(), bytes(900, 3));
        DownloadManager.reset(app);
        // The rescan finishes off the main thread; the tests need the categories loaded before the
        // server lists them.
        waitFor(() -> DownloadManager.getStorage().getCategories() != null);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(info).setSSID("HomeNet");
        // The faked connection supplies the SSID and IP address that the share screen must show.
        shadowOf(wifi).setConnectionInfo(info);
        service = Robolectric.buildService(SerWifiShare.class).create();
    }

    @After
    public void close() {
        // The static server is stopped first, so port 8200 is released even if the screen was
        // never opened.
        SerWifiShare.stopServer();
        if (share != null) share.pause().stop().destroy();
        service.destroy();
        files.stop();
        main.pause().stop().destroy();
    }

    /** Opens the share screen, sets the password if one is given, and taps Start. */
    private View startSharing(String password) throws Exception {
        share = Robolectric.buildActivity(AcyWifiShare.class).setup();
        idle();
        View screen = share.get().getWindow().getDecorView();
        if (password != null) {
            ToggleSwitch toggle = Screens.find(screen, ToggleSwitch.class);
            long now = SystemClock.uptimeMillis();
            toggle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            toggle.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5, 5, 0));
            idle();
            Screens.find(latestDialog(), EditText.class).setText(password);
            tap(latestDialog(), app.getString(R.string.yes));
        }
        tap(screen, app.getString(R.string.tip_web_service_start));
        waitFor(() -> findText(screen, app.getString(R.string.tip_web_service_stop)) != null);
        return screen;
    }

    @Test
    public void screenShowsTheNetworkStartsAndStopsTheServer() throws Exception {
        View screen = startSharing(null);
        // The network name and the address, the faked IP with port 8200, must both be shown.
        assertTrue(texts(screen).toString(), texts(screen).stream().anyMatch(t -> t.contains("HomeNet")));
        assertTrue(texts(screen).contains("http://192.168.1.23:8200"));
        assertEquals(200, status("/ajax?command=need_login"));

        tap(screen, app.getString(R.string.tip_web_service_stop));
        // After Stop the server must stop accepting connections, so the request fails and status
        // returns -1.
        waitFor(() -> status("/ajax?command=need_login") == -1);
        assertNotNull(findText(screen, app.getString(R.string.tip_web_service_start)));
    }

    /**
     * A socket held on 8200 makes the server's bind fail; the screen must show the failure toast
     * and go back to Start instead of waiting. The try block releases the port afterwards.
     */
    @Test
    public void aTakenPortEndsTheStartWithTheFailureInsteadOfHanging() throws Exception {
        try (ServerSocket taken = new ServerSocket(8200)) {
            share = Robolectric.buildActivity(AcyWifiShare.class).setup();
            idle();
            View screen = share.get().getWindow().getDecorView();
            tap(screen, app.getString(R.string.tip_web_service_start));
            waitFor(() -> app.getString(R.string.tip_web_service_fail).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
            assertNotNull(findText(screen, app.getString(R.string.tip_web_service_start)));
        }
    }

    @Test
    public void serverListsAndServesWhatStorageHolds() throws Exception {
        startSharing(null);
        // Redirects are not followed, so the 302 and its Location header can be checked.
        HttpURLConnection root = open("/");
        root.setInstanceFollowRedirects(false);
        assertEquals(302, root.getResponseCode());
        assertEquals("/common/pc.html", root.getHeaderField("Location"));

        JSONArray videos = json("/ajax?command=data&category=video").getJSONArray("datas");
        JSONObject clip = named(videos, "clip");
        assertArrayEquals(Files.readAllBytes(new File(video.path).toPath()), body(clip.getString("src_path")));
        HttpURLConnection ranged = open(clip.getString("src_path"));
        // The video is 6000 bytes, so a range starting at 5990 must give a 206 holding the last 10
        // bytes.
        ranged.setRequestProperty("Range", "bytes=5990-");
        assertEquals(206, ranged.getResponseCode());
        assertEquals(10, ranged.getInputStream().readAllBytes().length);

        JSONObject tune = named(json("/ajax?command=data&category=music").getJSONArray("datas"), "tune");
        assertArrayEquals(Files.readAllBytes(new File(song.path).toPath()), body(tune.getString("src_path")));
        HttpURLConnection download = open(tune.getString("download_url"));
        assertTrue(download.getHeaderField("Content-Disposition").contains("attachment"));

        JSONArray pictures = json("/ajax?command=data&category=picture").getJSONArray("datas");
        // The loose picture is listed under /picture/ by file name and must serve all 900 of its
        // bytes.
        assertEquals("/picture/photo.jpg", pictures.getJSONObject(0).getString("src_path"));
        assertEquals(900, body("/picture/photo.jpg").length);

        // An absolute path to the app's own page through the play URL, and an encoded ../ path
        // under /picture/, must both get no response at all.
        assertEquals(-1, status("/video?category=play&path=" + URLEncoder.encode(new File(app.getFilesDir(), "common/pc.html").getAbsolutePath(), "utf8")));
        assertEquals(-1, status("/picture/..%2F..%2Fcommon%2Fpc.html"));
    }

    @Test
    public void pageAsksForThePasswordAndListsEachCategoryWithTheKeysTheServerWrites() throws Exception {
        // The password holds an ampersand, so the login below must send it encoded as %26 to be
        // read whole.
        startSharing("12&4");
        String page = new String(body("/common/pc.html"), "utf8");
        assertTrue(body("/favicon.ico").length > 0);

        JSONObject needLogin = json("/ajax?command=need_login&token=");
        assertTrue(needLogin.getBoolean("need_login"));
        // Every tip_title and tip_ok key that the page's script reads from the answer object must
        // be present in the need_login reply.
        for (String key : readKeys(page, "answer")) {
            if (key.startsWith("tip_title") || key.startsWith("tip_ok")) assertTrue(key, needLogin.has(key));
        }
        assertFalse(json("/ajax?command=login&token=&password=9999").getBoolean("status"));
        // Without a valid token, data and picture requests must get no response.
        assertEquals(-1, status("/ajax?command=data&category=picture&token=wrong"));
        assertEquals(-1, status("/picture/photo.jpg"));
        JSONObject login = json("/ajax?command=login&token=&password=12%264");
        assertTrue(login.getBoolean("status"));
        String token = login.getString("token");
        assertFalse(json("/ajax?command=verification&token=" + token).getBoolean("need_login"));
        assertEquals(900, body("/picture/photo.jpg?token=" + token).length);

        // The page's categories array is cut out of its script; each of its seven names needs a
        // tip_ label in the login reply, and each key the data items carry must be read by the
        // page.
        String declared = page.substring(page.indexOf("var categories = ["), page.indexOf("];", page.indexOf("var categories = [")));
        Matcher categories = Pattern.compile("\"(video|music|picture|gif|doc|apk|other)\"").matcher(declared);
        int listed = 0;
        while (categories.find()) {
            assertTrue(login.has("tip_" + categories.group(1)));
            JSONArray datas = json("/ajax?command=data&category=" + categories.group(1) + "&token=" + token).getJSONArray("datas");
            for (int i = 0; i < datas.length(); i++) {
                JSONObject data = datas.getJSONObject(i);
                for (String key : new String[]{"thumb", "src_path", "download_url"}) {
                    if (data.has(key)) assertTrue(key, page.contains("data." + key));
                }
            }
            listed++;
        }
        assertEquals(7, listed);
    }

    /** The keys the page's script reads from an object of that name, e.g. answer.tip_title. */
    private static java.util.List<String> readKeys(String page, String object) {
        java.util.List<String> keys = new java.util.ArrayList<>();
        Matcher m = Pattern.compile(object + "\\.([a-z_]+)").matcher(page);
        while (m.find()) keys.add(m.group(1));
        assertTrue(keys.contains("tip_title") && keys.contains("tip_ok"));
        return keys;
    }

    /**
     * Returns the first entry whose name matches, or fails listing the whole array so a missing
     * item is easy to see.
     */
    private static JSONObject named(JSONArray datas, String name) throws Exception {
        for (int i = 0; i < datas.length(); i++) {
            if (name.equals(datas.getJSONObject(i).optString("name"))) return datas.getJSONObject(i);
        }
        throw new AssertionError(name + " not in " + datas);
    }

    /**
     * The three-second timeouts turn a server that hangs into a failed request instead of a
     * blocked test.
     */
    private static HttpURLConnection open(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8200" + path).openConnection();
        c.setConnectTimeout(3000);
        c.setReadTimeout(3000);
        return c;
    }

    /**
     * getResponseCode returns 4xx and 5xx codes without throwing, so -1 only means no HTTP reply
     * arrived, such as a refused or dropped connection.
     */
    private static int status(String path) {
        try {
            return open(path).getResponseCode();
        } catch (Exception refused) {
            return -1;
        }
    }

    /**
     * The stream is closed after reading; getInputStream throws for an error status, so a failed
     * request fails the test.
     */
    private static byte[] body(String path) throws Exception {
        try (InputStream in = open(path).getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * The body is decoded as UTF-8 before parsing, matching how the page text is read.
     */
    private static JSONObject json(String path) throws Exception {
        return new JSONObject(new String(body(path), "utf8"));
    }
}
