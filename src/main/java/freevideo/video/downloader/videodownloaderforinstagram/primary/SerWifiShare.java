/*
 * Runs an Android service that holds a partial wake lock and hosts a small HTTP server, so a
 * browser on the local network can list, play and download the media this app has stored. The
 * static startServer and stopServer methods reach one shared WifiShareServer, which exists only
 * between onCreate and onDestroy. Starting runs on a background thread that copies the bundled web
 * pages into app storage, reads the media lists from the download store, records the password and
 * callback, then starts the HttpServer. Each request goes through handle, which routes by path;
 * when a password is set, only tokens issued by the login command unlock the media lists and the
 * file routes.
 */
package freevideo.video.downloader.videodownloaderforinstagram.primary;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.IBinder;
import android.os.PowerManager;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import app.download.DownloadManager;
import app.download.LocalMediaStore;
import app.download.MediaType;
import app.download.MediaType.DownloadItem;
import app.prefs.FileScanResult;
import app.ui.ScreenUtils;
import app.ui.StatusCallback;

import app.config.AppConfig;

import lion.FileUtils;
import lion.MediaUtils;

import net.zentelor.HttpRequest;
import net.zentelor.HttpResponse;
import net.zentelor.HttpResponse.StatusCode;
import net.zentelor.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started service that owns the wake lock and the shared server; callers control the server
 * through the static methods, not through binding.
 */
public class SerWifiShare extends Service {
    /**
     * Static so the static start and stop methods can reach it; created in onCreate and set back
     * to null in onDestroy.
     */
    private static WifiShareServer server ;
    private Context context;
    /**
     * Acquired in onCreate together with creating the server and released in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Does nothing when the service has not created the server or has already destroyed it.
     */
    public static void stopServer(){
        if (server != null)
            server.stopAll();
    }

    /**
     * Forwards to the shared server, which starts asynchronously; the callback, which may be null,
     * later gets either onComplete or a status of -1.
     */
    public static void  startServer(String password, StatusCallback callback){
        if (server != null){
            server.start(password,callback);
        } else if (callback != null) {
            // The bound service has not been created yet.
            callback.onStatus(-1, "service not ready");
        }
    }

    /**
     * Reads strings through the application context stored in onCreate, so it works only after the
     * service has been created.
     */
    private String getResString(int resid){
        return context.getResources().getString(resid);
    }

    @Override
    public void onCreate() {
        // Sets up the context first, because the server's start thread and getResString both read
        // it later.
        super.onCreate();
        context = getApplicationContext();
        if (server == null){
            // A partial wake lock keeps the CPU running while the screen is off, so the server can
            // keep answering requests.
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            this.wakeLock.acquire();
            server = new WifiShareServer();
            ScreenUtils.logInfo("Wifi share Server was create!");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        wakeLock.release();
        stopServer();
        server = null;
        ScreenUtils.logInfo("Wifi share Server was destory!");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Serves every HTTP request through handle and receives the HttpServer's start and stop
     * events, which it reports to the caller's callback.
     */
    private class WifiShareServer implements HttpServer.ServerEvents {
        /**
         * A new instance is created on each call to start.
         */
        private HttpServer httpServer ;
        /**
         * Directory under the app's files dir that holds the copied web pages; /common and the
         * favicon are served from here.
         */
        private File 	    webRoot;
        /**
         * Thumbnail folder; /video and /apk thumbnail requests are resolved inside it.
         */
        private File 	    thumbDir;
        /**
         * Download store that supplied the lists below and that the /picture and /gif routes use
         * to find directories.
         */
        private LocalMediaStore mediaStore;
        /**
         * Plain file lists; clients reach these by bare file name under /picture/ and /gif/.
         */
        private ArrayList<File> pictures;
        private ArrayList<File> gifs;
        /**
         * Item lists that also act as allow-lists: the play and download routes serve a path only
         * if it equals one of these items' paths.
         */
        private ArrayList<DownloadItem> videos;
        private ArrayList<DownloadItem> musics;
        private ArrayList<DownloadItem> docs;
        private ArrayList<DownloadItem> apks;
        private ArrayList<DownloadItem> others;
        /**
         * Null means no password, so every client counts as logged in.
         */
        private String password = null;
        private StatusCallback callback = null;
        /**
         * Tokens issued by login; they are removed only by stopAll, so they stay valid until the
         * server is stopped.
         */
        private Set<String> tokens = new HashSet<>();
        /**
         * True from onStart until the next onStop; onStop uses it to tell a failed start from a
         * normal shutdown.
         */
        private boolean listening;

        /**
         * Adds the localized category labels to a successful login reply, one key per category.
         */
        private void putTips(JSONObject obj) throws  Exception {
            obj.put("tip_video", getResString(R.string.store_video))
                    .put("tip_music", getResString(R.string.store_music))
                    .put("tip_picture", getResString(R.string.store_image))
                    .put("tip_gif", getResString(R.string.store_gif))
                    .put("tip_doc", getResString(R.string.store_doc))
                    .put("tip_apk", getResString(R.string.store_apk))
                    .put("tip_other", getResString(R.string.store_other));
        }

        /**
         * Exact string match against item paths, with no normalisation: if an item has path
         * "/sdcard/a.mp4", then "/sdcard/a.mp4" matches but "/sdcard/./a.mp4" does not. A null
         * list or a null path gives false.
         */
        private boolean isListed(ArrayList<DownloadItem> items, String path) {
            if (items == null || path == null)
                return false;
            for (DownloadItem item : items) {
                if (path.equals(item.path))
                    return true;
            }
            return false;
        }

        /**
         * Canonical paths resolve ".." and links before the prefix test. With base "/x/thumbs", a
         * request for "../a" resolves to "/x/a" and fails. The separator is appended so that
         * "/x/thumbs2/b" also fails, and so does the base directory itself. IOException from
         * resolving propagates out of handle.
         */
        private boolean isInside(File base, File file) throws IOException {
            String basePath = base.getCanonicalPath();
            return file.getCanonicalPath().startsWith(basePath + File.separator);
        }


        @Override
        public void handle(HttpRequest request, HttpResponse response) throws Exception {
            // With a password set, lists and files go only to clients holding a token from login.
            boolean loggedIn = password == null || tokens.contains(request.params.get("token"));
            // root path
            if (request.path.equals("/")) {
                // The root path serves the favicon from webRoot as favicon.png; any other file
                // name is answered with a redirect to the main page.
                String fileName = request.fileName;
                if (fileName != null && fileName.equals("favicon.ico")) {
                    File file = new File(this.webRoot, "favicon.png");
                    if (file.exists()){
                        response.setFile(file);
                        response.send();
                    }
                } else {
                    String agent = request.headers.get("User-Agent");
                    if (agent != null && ! agent.toLowerCase().contains("mobile")) {
                        // Both the desktop and the mobile branch of the User-Agent test redirect
                        // to the same page.
                        response.sendRedirect("/common/pc.html");
                    } else {
                        response.sendRedirect("/common/pc.html");
                    }
                }
            } else
            // common file
            if (request.path.equals("/common")) {
                // Static web files are looked up by bare file name in webRoot, and nothing is sent
                // when the file is missing.
                if (request.fileName != null) {
                    File file = new File(this.webRoot, request.fileName);
                    if (file.exists()) {
                        response.setFile(file);
                        response.send();
                    }
                }
            } else
            // ajax request
            if (request.path.equals("/ajax")) {
                // Ajax commands are need_login, login, verification and data. The first three
                // answer whether or not the client is logged in; data checks loggedIn itself.
                if (request.params.containsKey("command")) {
                    String command = request.params.get("command");

                    ScreenUtils.logInfo("++++++++++ on ajax request ++++++++++:" + command);

                    // check android device login
                    if (command.equals("need_login")) {
                        // Returns need_login false for a known token or when no password is set;
                        // otherwise it returns true along with the localized prompt title and
                        // button text. Every stored token is written to the log.
                        String token = request.params.get("token");
                        ScreenUtils.logInfo("need login:" + token);
                        for (String s : tokens) {
                            ScreenUtils.logInfo("session:"+s);
                        }
                        // check old token
                        if (token != null && tokens.contains(token)) {
                            ScreenUtils.logInfo("need login false");

                            response.setStatus(StatusCode.Code_200);
                            // The wildcard CORS header lets a page from any origin read this JSON.
                            response.setHeader("Access-Control-Allow-Origin", "*");
                            JSONObject obj = new JSONObject();
                            obj.put("need_login", false);
                            response.setBody(obj.toString().getBytes("utf8"));
                            response.send();
                        }
                        // no password set
                        else if (password == null) {
                            ScreenUtils.logInfo("need login false");

                            response.setStatus(StatusCode.Code_200);
                            response.setHeader("Access-Control-Allow-Origin", "*");
                            JSONObject obj = new JSONObject();
                            obj.put("need_login", false);
                            response.setBody(obj.toString().getBytes("utf8"));
                            response.send();
                        }
                        // need login
                        else {
                            ScreenUtils.logInfo("need login true");

                            response.setStatus(StatusCode.Code_200);
                            response.setHeader("Access-Control-Allow-Origin", "*");
                            JSONObject obj = new JSONObject();
                            obj.put("need_login", true)
                                    .put("tip_title", getResString(R.string.tip_web_enter_pwd))
                                    .put("tip_ok", getResString(R.string.yes));
                            response.setBody(obj.toString().getBytes("utf8"));
                            response.send();
                        }
                    }
                    // check input password correct
                    else if (command.equals("login")) {
                        // With a password set, a known token is echoed back, a matching password
                        // mints a new token, and anything else gets status false. Without a
                        // password, every call mints a token.
                        String pwd      = request.params.get("password");
                        String token    = request.params.get("token");

                        ScreenUtils.logInfo("login token:"+token);

                        if (password != null) {
                            // old key
                            if (token != null && tokens.contains(token)){
                                response.setStatus(StatusCode.Code_200);
                                response.setHeader("Access-Control-Allow-Origin", "*");
                                JSONObject obj = new JSONObject();
                                obj.put("status", true);
                                obj.put("token", token);
                                putTips(obj);
                                response.setBody(obj.toString().getBytes("utf8"));
                                response.send();
                                ScreenUtils.logInfo("login 1");
                            } else
                            // check key
                            if (pwd != null && pwd.equals(password)) {
                                response.setStatus(StatusCode.Code_200);
                                response.setHeader("Access-Control-Allow-Origin", "*");
                                JSONObject obj = new JSONObject();
                                obj.put("status", true);
                                // The token is the md5 of the current millisecond count joined as
                                // text to a SecureRandom long; millis 123 and random 45 would hash
                                // the string "12345". It is added to tokens before the reply goes
                                // out.
                                String key = MediaUtils.md5(System.currentTimeMillis() + "" + new SecureRandom().nextLong());
                                tokens.add(key);
                                obj.put("token", key);
                                putTips(obj);
                                response.setBody(obj.toString().getBytes("utf8"));
                                response.send();
                                ScreenUtils.logInfo("login 2");
                            } else {
                                response.setStatus(StatusCode.Code_200);
                                response.setHeader("Access-Control-Allow-Origin", "*");
                                JSONObject obj = new JSONObject();
                                obj.put("status", false);
                                response.setBody(obj.toString().getBytes("utf8"));
                                response.send();
                                ScreenUtils.logInfo("login 3");
                            }
                        } else {
                            // Without a password, each login still adds a new token to the set, so
                            // repeated calls keep growing it until stopAll.
                            response.setStatus(StatusCode.Code_200);
                            response.setHeader("Access-Control-Allow-Origin", "*");
                            JSONObject obj = new JSONObject();
                            obj.put("status", true);
                            String key = MediaUtils.md5(System.currentTimeMillis() + "" + new SecureRandom().nextLong());
                            tokens.add(key);
                            obj.put("token", key);
                            putTips(obj);
                            response.setBody(obj.toString().getBytes("utf8"));
                            response.send();
                            ScreenUtils.logInfo("login 22");
                        }
                    }
                    // check token
                    else if (command.equals("verification")){
                        // Unlike need_login, the answer depends only on the token: with no
                        // password set, a request without a known token still gets need_login
                        // true.
                        String token = request.params.get("token");
                        response.setStatus(StatusCode.Code_200);
                        response.setHeader("Access-Control-Allow-Origin", "*");
                        JSONObject obj = new JSONObject();
                        if (token != null && tokens.contains(token)){
                            obj.put("need_login", false);
                        } else {
                            obj.put("need_login", true);
                        }
                        response.setBody(obj.toString().getBytes("utf8"));
                        response.send();
                    }
                    // get data
                    else if (command.equals("data")) {
                        // A missing category or a client that is not logged in returns without any
                        // reply. Each category answers with {"datas": [...]}, one object per
                        // stored entry.
                        String category = request.params.get("category");

                        ScreenUtils.logInfo(""+category);

                        if (category == null || !loggedIn)
                            return;

                        // get video data
                        if (category.equals("video")) {
                            response.setStatus(StatusCode.Code_200);
                            response.setHeader("Access-Control-Allow-Origin", "*");
                            JSONObject obj = new JSONObject();
                            JSONArray array = new JSONArray();
                            obj.put("datas", array);

                            // Each entry uses the item's name, or its title if the name is null.
                            // The play and download URLs embed the raw stored path, which the
                            // routes below check against the lists.
                            for (int i=0 ; i<videos.size(); ++i){
                                DownloadItem item = videos.get(i);
                                JSONObject obj2 = new JSONObject();
                                String name = item.name;
                                if (name == null) {
                                    name = item.title;
                                }
                                obj2.put("name", name);
                                // Replacing every '/' turns the stored path into one file name
                                // inside thumbDir: "/sdcard/v/a.mp4" becomes "_sdcard_v_a.mp4".
                                obj2.put("thumb", "/video?category=thumb&path=" +item.path.replace('/','_') );
                                obj2.put("src_path", "/video?category=play&path=" +item.path );
                                // The suggested download name is the display name plus an
                                // extension derived from the item's minor type code.
                                obj2.put("download_url", "/download?path="+item.path+"&name="+obj2.getString("name")+"." + MediaType.suffixFromCode(item.typeMinor));
                                array.put(obj2);
                            }

                            response.setBody(obj.toString().getBytes("utf8"));
                            response.send();
                        } else
                        // get music data
                        if (category.equals("music")) {
                            response.setStatus(StatusCode.Code_200);
                            response.setHeader("Access-Control-Allow-Origin", "*");
                            JSONObject obj = new JSONObject();
                            JSONArray array = new JSONArray();
                            obj.put("datas", array);

                            // Music entries have no thumbnail; playback goes through /music using
                            // the raw path.
                            for (int i=0 ; i<musics.size(); ++i){
                                DownloadItem item = musics.get(i);
                                JSONObject obj2 = new JSONObject();
                                String name = item.name;
                                if (name == null) {
                                    name = item.title;
                                }
                                obj2.put("name", name);
                                obj2.put("src_path", "/music?path=" +item.path);
                                obj2.put("download_url", "/download?path="+item.path+"&name="+obj2.getString("name")+"." + MediaType.suffixFromCode(item.typeMinor));
                                array.put(obj2);
                            }

                            response.setBody(obj.toString().getBytes("utf8"));
                            response.send();
                        } else
                        // get picture data
                        if (category.equals("picture")) {
                            response.setStatus(StatusCode.Code_200);
                            response.setHeader("Access-Control-Allow-Origin", "*");
                            JSONObject obj = new JSONObject();
                            JSONArray array = new JSONArray();
                            obj.put("datas", array);

                            // Pictures are exposed only by file name; /picture then searches the
                            // store's directories for that name.
                            for (int i=0 ; i<pictures.size(); ++i){
                                JSONObject obj2 = new JSONObject();
                                obj2.put("src_path", "/picture/" + pictures.get(i).getName());
                                array.put(obj2);
                            }

                            response.setBody(obj.toString().getBytes("utf8"));
                            response.send();
                        } else
                        // get gif data
                        if (category.equals("gif")) {
                            response.setStatus(StatusCode.Code_200);
                            response.setHeader("Access-Control-Allow-Origin", "*");
                            JSONObject obj = new JSONObject();
                            JSONArray array = new JSONArray();
                            obj.put("datas", array);

                            // Gifs follow the same name-only scheme as pictures, served under
                            // /gif/.
                            for (int i=0 ; i<gifs.size(); ++i){
                                JSONObject obj2 = new JSONObject();
                                obj2.put("src_path", "/gif/" + gifs.get(i).getName());
                                array.put(obj2);
                            }

                            response.setBody(obj.toString().getBytes("utf8"));
                            response.send();
                        } else
                        // get doc data
                        if (category.equals("doc")) {
                            response.setStatus(StatusCode.Code_200);
                            response.setHeader("Access-Control-Allow-Origin", "*");
                            JSONObject obj = new JSONObject();
                            JSONArray array = new JSONArray();
                            obj.put("datas", array);

                            // Documents take their extension from the item's own suffix field
                            // rather than from a type code.
                            for (int i=0 ; i<docs.size(); ++i){
                                DownloadItem item = docs.get(i);
                                JSONObject obj2 = new JSONObject();
                                String name = item.name;
                                if (name == null) {
                                    name = item.title;
                                }
                                obj2.put("name", name);
                                obj2.put("download_url", "/download?path="+item.path+"&name="+obj2.getString("name")+"." + item.suffix);
                                array.put(obj2);
                            }

                            response.setBody(obj.toString().getBytes("utf8"));
                            response.send();
                        } else
                        // get apk data
                        if (category.equals("apk")) {
                            response.setStatus(StatusCode.Code_200);
                            response.setHeader("Access-Control-Allow-Origin", "*");
                            JSONObject obj = new JSONObject();
                            JSONArray array = new JSONArray();
                            obj.put("datas", array);

                            // Apks get a flattened thumbnail name like videos, and their download
                            // name always ends in ".apk".
                            for (int i=0 ; i<apks.size(); ++i){
                                DownloadItem item = apks.get(i);
                                JSONObject obj2 = new JSONObject();
                                String name = item.name;
                                if (name == null) {
                                    name = item.title;
                                }
                                obj2.put("name", name);
                                obj2.put("thumb", "/apk?category=thumb&path=" +item.path.replace('/','_') );
                                obj2.put("download_url", "/download?path="+item.path+"&name="+obj2.getString("name")+".apk");
                                array.put(obj2);
                            }

                            response.setBody(obj.toString().getBytes("utf8"));
                            response.send();
                        } else
                        // get other
                        if (category.equals("other")) {
                            response.setStatus(StatusCode.Code_200);
                            response.setHeader("Access-Control-Allow-Origin", "*");
                            JSONObject obj = new JSONObject();
                            JSONArray array = new JSONArray();
                            obj.put("datas", array);

                            // Other files also take their extension from the item's suffix field.
                            for (int i=0 ; i<others.size(); ++i){
                                DownloadItem item = others.get(i);
                                JSONObject obj2 = new JSONObject();
                                String name = item.name;
                                if (name == null) {
                                    name = item.title;
                                }
                                obj2.put("name", name);
                                obj2.put("download_url", "/download?path="+item.path+"&name="+obj2.getString("name")+"."+item.suffix);
                                array.put(obj2);
                            }

                            response.setBody(obj.toString().getBytes("utf8"));
                            response.send();
                        }
                    }
                }
            } else
            if (!loggedIn) {
                // Login gate: every route after this point returns with no reply for a client that
                // lacks a valid token while a password is set.
                return;
            } else
            if (request.path.equals("/picture")) {
                // Looks in the store's primary directory for this type code first, then in the
                // secondary one; bfind keeps a file found in the first directory from being sent
                // twice.
                if (request.fileName != null) {
                    File dir = mediaStore.getDirByType(1000);
                    boolean bfind = false;
                    if (dir != null) {
                        File f = new File(dir, request.fileName);
                        if (f.exists()) {
                            response.setContentType("image/*");
                            response.setFile(f);
                            response.send();
                            bfind = true;
                        }
                    }

                    if (!bfind) {
                        dir = mediaStore.getSecondaryDirByType(1000) ;
                        if (dir != null) {
                            File f = new File(dir, request.fileName);
                            if (f.exists()) {
                                response.setContentType("image/*");
                                response.setFile(f);
                                response.send();
                            }
                        }
                    }
                }
            } else
            if (request.path.equals("/gif")) {
                if (request.fileName != null) {
                    // Same two-directory search as /picture, using the type code for gifs.
                    File dir = mediaStore.getDirByType(1005);
                    boolean bfind = false;
                    if (dir != null){
                        File f = new File(dir, request.fileName);
                        if (f.exists()) {
                            response.setContentType("image/*");
                            response.setFile(f);
                            response.send();
                            bfind = true;
                        }
                    }

                    if (!bfind) {
                        dir = mediaStore.getSecondaryDirByType(1005) ;
                        if (dir != null) {
                            File f = new File(dir, request.fileName);
                            if (f.exists()) {
                                response.setContentType("image/*");
                                response.setFile(f);
                                response.send();
                            }
                        }
                    }

                }
            } else
            if (request.path.equals("/video")) {
                // Handles two categories, thumb and play; the path parameter means a flattened
                // thumbnail name for thumb and a full stored path for play.
                String category = request.params.get("category");
                String video = request.params.get("path");

                if (category != null) {
                    // handle video thumb
                    if (category.equals("thumb")) {
                        ScreenUtils.logInfo("video thumb:"+video);
                        File file = new File(this.thumbDir, video);
                        // The thumbnail must resolve inside thumbDir, so a name containing ".."
                        // cannot reach other folders.
                        if (isInside(this.thumbDir, file) && file.exists()) {
                            response.setContentType("image/*");
                            response.setFile(file);
                            response.send();
                        }
                    } else
                    // handle video play
                    if (category.equals("play")) {
                        ScreenUtils.logInfo("video play:"+video);
                        File file = new File(video);
                        // Only paths listed among the videos are played. Without a Range header
                        // the whole file is sent by setFile; with one, a 206 partial reply is
                        // written by hand.
                        if (isListed(videos, video) && file.exists()) {
                            // handle normal play
                            if (request.range == null){
                                response.setContentType("video/mp4");
                                response.setFile(file);
                                response.send();
                            } else {
                                // fix video end
                                if (request.range.end > file.length() - 1){
                                    // An end past the last byte is clamped to the last byte. For a
                                    // 1000-byte file, a range of 900-1999 becomes 900-999: 100
                                    // bytes with Content-Range 900-999/1000. If the end falls
                                    // below the start, no reply is sent.
                                    request.range.end = file.length() - 1;
                                }
                                // handle range play
                                if (request.range.end >= request.range.start) {
                                    // handle send length
                                    long content_length = request.range.end - request.range.start + 1;
                                    // send header
                                    response.setStatus(StatusCode.Code_206);
                                    response.setContentLength(String.valueOf(content_length));
                                    response.setContentRange(request.range.start, request.range.end, file.length());
                                    response.setContentType("video/mp4");
                                    // send here writes only the status and headers; the body bytes
                                    // are then written straight to the output stream.
                                    response.send();
                                    // send content
                                    InputStream inputStream = new FileInputStream(file);
                                    OutputStream outputStream = response.getOutputStream();
                                    byte[] buffer = new byte[64 * 1024];
                                    int len;
                                    long len_read = 0;

                                    // After skipping to the start, 64 KB chunks are copied until
                                    // content_length bytes have gone out. For 100000 bytes, the
                                    // first chunk writes 65536; the second brings len_read to
                                    // 131072, so 65536 - 31072 = 34464 bytes are written, giving
                                    // exactly 100000.
                                    inputStream.skip(request.range.start);
                                    while ((len = inputStream.read(buffer)) != -1) {
                                        len_read += len;
                                        if (len_read >= content_length) {
                                            outputStream.write(buffer, 0, len - (int) (len_read - content_length));
                                            break;
                                        } else {
                                            outputStream.write(buffer, 0, len);
                                        }
                                    }
                                    inputStream.close();
                                }
                            }
                        }

                    }
                }
            } else
            if (request.path.equals("/music")){
                // Audio uses the same scheme as video playback: the exact path must be in musics,
                // the whole file goes out without a Range, and a clamped 206 partial reply goes
                // out with one.
                String music = request.params.get("path");
                if (music != null) {
                    ScreenUtils.logInfo("music play:"+music);
                    File file = new File(music);
                    if (isListed(musics, music) && file.exists()) {
                        // handle normal play
                        if (request.range == null){
                            response.setContentType("audio/*");
                            response.setFile(file);
                            response.send();
                        } else {
                            // fix range end
                            if (request.range.end > file.length() - 1){
                                request.range.end = file.length() - 1;
                            }
                            // handle range play
                            if (request.range.end >= request.range.start) {
                                // handle send length
                                long content_length = request.range.end - request.range.start + 1;
                                // send header
                                response.setStatus(StatusCode.Code_206);
                                response.setContentLength(String.valueOf(content_length));
                                response.setContentRange(request.range.start, request.range.end, file.length());
                                response.setContentType("audio/*");
                                response.send();
                                // send content
                                InputStream inputStream = new FileInputStream(file);
                                OutputStream outputStream = response.getOutputStream();
                                byte[] buffer = new byte[64 * 1024];
                                int len;
                                long len_read = 0;

                                // Copies the requested span in 64 KB chunks and trims the last
                                // chunk so no more than content_length bytes are written.
                                inputStream.skip(request.range.start);
                                while ((len = inputStream.read(buffer)) != -1) {
                                    len_read += len;
                                    if (len_read >= content_length) {
                                        outputStream.write(buffer, 0, len - (int) (len_read - content_length));
                                        break;
                                    } else {
                                        outputStream.write(buffer, 0, len);
                                    }
                                }
                                inputStream.close();
                            }
                        }
                    }
                }
            } else
            if (request.path.equals("/apk")) {
                String category = request.params.get("category");
                String video = request.params.get("path");

                // Apk thumbnails need a non-null path and must resolve inside thumbDir, like video
                // thumbnails.
                if (category != null && category.equals("thumb") && video != null) {
                    ScreenUtils.logInfo("apk thumb:"+video);
                    File file = new File(this.thumbDir, video);
                    if (isInside(this.thumbDir, file) && file.exists()) {
                        response.setContentType("image/*");
                        response.setFile(file);
                        response.send();
                    }
                }
            } else
            if (request.path.equals("/download")){
                // The path must appear in one of the five item lists; picture and gif paths are
                // not checked here, so this route does not serve them. The client-supplied name
                // goes into the attachment filename.
                String path = request.params.get("path");
                String name = request.params.get("name");
                ScreenUtils.logInfo("download : " + path);
                ScreenUtils.logInfo("downlaod : " + name);
                boolean listed = isListed(videos, path) || isListed(musics, path)
                        || isListed(docs, path) || isListed(apks, path) || isListed(others, path);
                File file = new File(path);
                if (listed && file.exists()){
                    response.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
                    response.setContentType("*/*");
                    response.setFile(file);
                    response.send();
                }
            }
        }

        @Override
        public void onStart() {
            ScreenUtils.logInfo("web server was start");
            listening = true;
            if (callback != null)
                callback.onComplete();
        }

        @Override
        public void onStop() {
            ScreenUtils.logInfo("web server was exit");
            // A server that never listened failed to start, e.g. on a port already taken.
            if (!listening && callback != null)
                callback.onStatus(-1, "start fail");
            listening = false;
        }


        /**
         * Clearing the tokens means every client must log in again after a restart.
         */
        public void stopAll(){
            if (httpServer != null) {
                httpServer.stop();
            }
            tokens.clear();
        }

        /**
         *  启动服务器,异步启动,使用event 回调结果
         */
        public void  start(final String password, final StatusCallback callback){
            // The HttpServer is created on the caller's thread, and stopAll can reach it from then
            // on; asset copying, the media scan and the actual start happen on a new thread.
            this.httpServer = new HttpServer(this);
            Thread thread = new Thread(){
                @Override
                public void run() {
                    try
                    {
                        // Copies each file under the "common" asset folder into the app's files
                        // dir, keeping any file already there and copying only the missing ones.
                        File storageHome = new File(context.getFilesDir(), "common");
                        if (!storageHome.exists()){
                            storageHome.mkdir();
                        }

                        AssetManager  assets = context.getAssets();
                        String[] fs = assets.list("common");
                        for (int i = 0 ; i < fs.length ; ++i){
                            File tmpFile = new File(storageHome, fs[i]);
                            if (!tmpFile.exists()) {
                                InputStream in = assets.open("common/"+fs[i]);
                                FileUtils.copyStreamToFile(in, tmpFile);
                            }
                        }

                        // These fields are filled before httpServer.start, so handle sees the web
                        // root, the thumbnail folder and the lists as soon as requests arrive.
                        webRoot     = storageHome;
                        thumbDir 	= AppConfig.thumbDir;
                        mediaStore = DownloadManager.getStorage();
                        ArrayList<FileScanResult> files_ = mediaStore.getCategories();
                        // Each scan result's type code picks the list it fills; a code matching
                        // none of the branches is ignored, and a category absent from the results
                        // leaves its field unchanged.
                        for (int i = 0 ; i < files_.size(); ++i){
                            FileScanResult result = files_.get(i);
                            if (result.type == 3)
                                pictures = result.files;
                            else if (result.type == 1)
                                videos = result.items;
                            else if (result.type == 4)
                                gifs = result.files;
                            else if (result.type == 2)
                                musics = result.items;
                            else if (result.type == 5)
                                docs = result.items;
                            else if (result.type == 6)
                                apks = result.items;
                            else if (result.type == 7)
                                others = result.items;
                        }

                        // Stored just before starting, so onStart and onStop report to this call's
                        // callback and login checks this call's password.
                        WifiShareServer.this.password = password;
                        WifiShareServer.this.callback = callback;
                        httpServer.start();
                    }
                    catch (Exception err) {
                        // Any failure while copying assets, scanning or starting is logged and
                        // reported through the callback parameter as status -1, "init fail".
                        ScreenUtils.logError("copy file error:"+err.toString(), err);
                        if (callback != null)
                            callback.onStatus(-1, "init fail");
                    }
                }
            };

            thread.start();
        }

    }
}
