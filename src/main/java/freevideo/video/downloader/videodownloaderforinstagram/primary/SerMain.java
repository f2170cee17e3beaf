/*
 * Runs as a background service with two jobs, each on its own thread. ServerConfigLoader posts a
 * request to a config server and retries on any failure, with longer waits as failures pile up. It
 * then decrypts the AES/CBC reply and copies the matching version's settings into AppSettings and
 * AppConfig. EvaluateScheduler waits a fixed delay and then, if conditions allow, opens the
 * AcyEvaluate screen. Both helpers keep a static instance so repeated service creation or
 * startEvaluation calls do not start a second thread while one is held.
 */
package freevideo.video.downloader.videodownloaderforinstagram.primary;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import app.prefs.AppSettings;
import app.ui.ScreenUtils;

import ads.NetworkListener;

import app.config.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class SerMain extends Service {
    /**
     * Set when the service is created and read by startEvaluation and by the update-tip code in
     * applyConfig; it stays null until then.
     */
    public static Context appContext;
    /**
     * Twenty minutes, 20 × 60,000 = 1,200,000 ms, slept once before the evaluation prompt is
     * considered.
     */
    public static int evaluateDelayMs = 60000 * 20;

    public static void startEvaluation(){
        // Does nothing until the service has been created at least once.
        if( appContext == null)
           return;
        EvaluateScheduler.startOnce(appContext.getApplicationContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the config thread starts because applyConfig passes appContext to
        // NetworkListener.
        appContext = this;
        ServerConfigLoader.start2(getApplicationContext());
        // Schedules the evaluation only when AppSettings reports a first download; startEvaluation
        // can schedule it later otherwise.
        if(AppSettings.getInstance().isFirstDownload()) {
            EvaluateScheduler.startOnce(getApplicationContext());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is only started.
        return null;
    }

    /**
     * Ensures a single pending evaluation thread; instance is set while a thread is waiting and
     * cleared when it ends, after which startOnce may schedule again.
     */
    private static class EvaluateScheduler{
        public EvaluateScheduler(Context ctx){
            context = ctx;
            runEvaluation();
        }

        /**
         * Skips scheduling entirely once AppSettings reports the evaluation as done, and skips it
         * while another scheduler is still pending.
         */
        private static void startOnce(Context context){
            if( AppSettings.getInstance().isEvaluate() )
                return;
            if( instance == null)
                instance = new EvaluateScheduler(context);
        }

        private static EvaluateScheduler instance;
        private Context context;

        /**
         * After the delay, returns at once if Mainly.initialized is set. Otherwise it polls every
         * 3 seconds and launches AcyEvaluate the first time AppOpenManager reports an active
         * activity. It stops without launching if appInForeground is set after a wait.
         */
        private void runEvaluation(){
            new Thread(){
                public void run() {
                    try {
                        SystemClock.sleep(evaluateDelayMs);
                        if( Mainly.initialized )
                            return;
                        while( true ){
                            // The activity count is checked before each wait, so a count that is
                            // already nonzero launches the screen with no extra 3-second wait.
                            if( AppOpenManager.activeActivityCount != 0 ){
                                Intent intent = new Intent(context, AcyEvaluate.class);
                                // NEW_TASK is needed because the context is the application
                                // context, not an activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                                break;
                            }
                            Thread.sleep(3000);
                            if( AppOpenManager.appInForeground )
                                break;
                        }
                    }catch (Exception e){
                        ScreenUtils.logError("evaluate server error:" + e.toString(), e);
                    }finally {
                        // Cleared on every exit path, including the early return and exceptions,
                        // so a later startOnce can create a new scheduler.
                        instance = null;
                    }
                }
            }.start();
        }
    }

    /**
     * Fetches and applies remote settings once per process: start2 creates the single instance,
     * and instance is never cleared, so later service creations do not fetch again.
     */
    private static class ServerConfigLoader{
        private static ServerConfigLoader instance;

        public static void start2(Context context){
            if(instance == null){
                instance = new ServerConfigLoader(context);
                instance.startFetching();
            }
        }

        /**
         * The context argument is not kept.
         */
        private ServerConfigLoader(Context context){
        }

        private void startFetching(){
            new Thread(){
                // Copies each key that is present into settings and leaves absent ones unchanged.
                // A key of the wrong type makes getInt, getBoolean or getString throw, which
                // aborts the rest of this call and sends run into another attempt; settings
                // written before the bad key stay written.
                public void applyConfig(JSONObject jo) throws Exception {
                    if (jo.has("outline_switch_ad")) {
                        boolean outline_switch_ad = jo.getBoolean("outline_switch_ad");
                        ScreenUtils.logInfo("outline_switch_ad:" + outline_switch_ad);
                        AppSettings.getInstance().setOutlineSwitchAd(outline_switch_ad);
                    }

                    if (jo.has("switch_ad")) {
                        AppConfig.switchAd = jo.getBoolean("switch_ad");
                        ScreenUtils.logInfo("switch_ad:" + AppConfig.switchAd);
                    }

                    if (jo.has("frequency_show")) {
                        int frequency_show = jo.getInt("frequency_show");
                        ScreenUtils.logInfo("frequency_show:" + frequency_show);
                        AppSettings.getInstance().setFrequencyShow(frequency_show);
                    }

                    if (jo.has("ads_pos")) {
                        int admob_pos = jo.getInt("ads_pos");
                        AppSettings.getInstance().setAdsPos(admob_pos);
                    }
                    if (jo.has("nine_ads_pos")) {
                        int admob_pos = jo.getInt("nine_ads_pos");
                        AppSettings.getInstance().setNineAdsPos(admob_pos);
                    }
                    if (jo.has("video_ads_pos")) {
                        int admob_pos = jo.getInt("video_ads_pos");
                        AppSettings.getInstance().setVideoAdsPos(admob_pos);
                    }
                    if (jo.has("music_ads_pos")) {
                        int admob_pos = jo.getInt("music_ads_pos");
                        AppSettings.getInstance().setMusicAdsPos(admob_pos);
                    }
                    if( jo.has("download_enable")){
                        boolean download_enabled = jo.getBoolean("download_enable");
                        AppSettings.getInstance().setDownloadEnable(download_enabled);
                    }
                    // The nested "update" object is read in key order, so tip_count is stored
                    // before tip_update, and the comparison below uses the freshly received tip
                    // count.
                    if (jo.has("update")) {
                        JSONObject update = jo.getJSONObject("update");
                        if (update.has("state")) {
                            int state = update.getInt("state");
                            AppSettings.getInstance().setUpdate(state);
                        }

                        if (update.has("packagename")) {
                            String packagename = update.getString("packagename");
                            AppSettings.getInstance().setUpdatePackageName(packagename);
                        }

                        if (update.has("count")) {
                            int count = update.getInt("count");
                            AppSettings.getInstance().setUpdateCount(count);
                        }

                        if(update.has("tip_count")){
                            int count = update.getInt("tip_count");
                            AppSettings.getInstance().setTipCount(count);
                        }

                        if(update.has("tip_update")){
                            int tip_update = update.getInt("tip_update");
                            AppSettings.getInstance().setTipUpdate(tip_update);
                            if (update.has("redpoint")) {
                                int readpoint = update.getInt("redpoint");
                                AppSettings.getInstance().setReadpoint(readpoint);
                            }

                            // A stored counter of 0 shows the tip and red point right away.
                            // Otherwise the counter counts up once per applied config. For
                            // example, with tip count 3 and counter 1 it becomes 2, then 3, and on
                            // the next pass 3 ≥ 3 shows the tip and resets it to 0.
                            if(AppSettings.getInstance().getTipUpdate() == 1){
                                if (AppSettings.getInstance().getClickRedpoint() == 0) {
                                    NetworkListener.markUpdateTip(appContext, true);
                                    NetworkListener.markUpdateRedPoint(appContext, true);
                                } else {
                                    int i = AppSettings.getInstance().getClickRedpoint();
                                    if (i >= AppSettings.getInstance().getTipCount()) {
                                        NetworkListener.markUpdateTip(appContext, true);
                                        NetworkListener.markUpdateRedPoint(appContext, true);
                                        AppSettings.getInstance().setClickRedpoint(0);
                                    } else if (i != 0) {
                                        i++;
                                        AppSettings.getInstance().setClickRedpoint(i);
                                    }
                                }
                            }
                        }
                    }

                    // The nested "admob" object holds banner layouts and ids, plus a
                    // "banner_pos_state" object of per-screen states and counters.
                    if (jo.has("admob")) {
                        JSONObject googleadmob = jo.getJSONObject("admob");
                        if (googleadmob.has("banner_type")) {
                            int banner_type = googleadmob.getInt("banner_type");
                            AppSettings.getInstance().setBannerType(banner_type);
                        }

                        if (googleadmob.has("banner_type2")) {
                            int banner_type2 = googleadmob.getInt("banner_type2");
                            AppSettings.getInstance().setBannerType2(banner_type2);
                        }

                        if (googleadmob.has("video_banner_type")) {
                            int video_banner_type = googleadmob.getInt("video_banner_type");
                            AppSettings.getInstance().setVideoBannerType(video_banner_type);
                        }

                        if (googleadmob.has("banner_id")) {
                            String banner_id = googleadmob.getString("banner_id");
                            AppSettings.getInstance().setBannerId(banner_id);
                        }

                        if (googleadmob.has("interstitial_id")) {
                            String interstitial_id = googleadmob.getString("interstitial_id");
                            AppSettings.getInstance().setInterstitialId(interstitial_id);
                        }

                        if (googleadmob.has("app_id")) {
                            String app_id = googleadmob.getString("app_id");
                            AppSettings.getInstance().setAdmobAppId(app_id);
                        }
                        if (googleadmob.has("banner_pos_state")) {
                            JSONObject jstate = googleadmob.getJSONObject("banner_pos_state");

                            if (jstate.has("web")) {
                                int web_state = jstate.getInt("web");
                                AppSettings.getInstance().setPosWebState(web_state);
                            }
                            if (jstate.has("music")) {
                                int music_state = jstate.getInt("music");
                                AppSettings.getInstance().setPosMusicState(music_state);
                            }
                            if (jstate.has("pic")) {
                                int music_state = jstate.getInt("pic");
                                AppSettings.getInstance().setPosPicState(music_state);
                            }
                            if (jstate.has("video")) {
                                int video_state = jstate.getInt("video");
                                AppSettings.getInstance().setPosVideoState(video_state);
                            }
                            if (jstate.has("storage")) {
                                int storage_state = jstate.getInt("storage");
                                AppSettings.getInstance().setPosStorageState(storage_state);
                            }
                            if (jstate.has("settings")) {
                                int settings_state = jstate.getInt("settings");
                                AppSettings.getInstance().setPosSettingsState(settings_state);
                            }
                            if (jstate.has("youtube_play_close")) {
                                boolean state = jstate.getBoolean("youtube_play_close");
                                AppSettings.getInstance().setYoutubePlayClose(state);
                            }
                            if (jstate.has("youtube_play_in_count")) {
                                int state = jstate.getInt("youtube_play_in_count");
                                AppSettings.getInstance().setYoutubePlayInCount(state);
                            }
                            if (jstate.has("open_ad_count")) {
                                int state2 = jstate.getInt("open_ad_count");
                                AppSettings.getInstance().setOpenAdCount(state2);
                            }
                            // Read as a long, unlike the other numeric settings here.
                            if (jstate.has("app_run_time")) {
                                long server_run_time = jstate.getLong("app_run_time");
                                AppSettings.getInstance().setServerRunTime(server_run_time);
                            }
                            if (jstate.has("close_other_ads_count")) {
                                int state = jstate.getInt("close_other_ads_count");
                                AppSettings.getInstance().setCloseOtherAdsCount(state);
                            }
                        }
                    }

                    // Each array element must carry package, title and image strings; a missing
                    // one throws and stops the loop, keeping the entries already added.
                    if (jo.has("apks")) {
                        JSONArray ja = jo.getJSONArray("apks");
                        if (ja != null) {
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject item = ja.getJSONObject(i);
                                String packageName = item.getString("package");
                                String title = item.getString("title");
                                String picUrl = item.getString("image");
                                AppSettings.getInstance().addEntry(packageName, title, picUrl);
                            }
                        }
                    }
                }

                // Loops until one full fetch, decrypt and apply succeeds; any exception counts as
                // a failure and the loop repeats.
                public void run() {
                    int nRepeat = 0;
                    while (true) {
                        try {
                            // 前面一段短时间频率高，后面长时间频率低
                            if ( nRepeat < 30 )
                                Thread.sleep(1000);
                            else if (nRepeat < 60)
                                Thread.sleep(5000);
                            else
                                Thread.sleep(60000);
                            // The sleep happens before every attempt, including the first: the
                            // first 30 attempts wait 1 s, attempts 31–60 wait 5 s, and later ones
                            // wait 60 s.
                            URL url = new URL("http://appconfig.example:8200/service");
                            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                            try {

                            connection.setRequestMethod("POST");
                            // setDoOutput must be enabled before connecting so the body below can
                            // be written.
                            connection.setDoOutput(true);

                            final int timeout_milliseconds = 8000;
                            connection.setConnectTimeout(timeout_milliseconds);
                            // Both connecting and each read give up after 8 seconds, throwing into
                            // the retry path.
                            connection.setReadTimeout(timeout_milliseconds);

                            connection.connect();

                            // The request body is a single form-style field.
                            String msg = "command=basic";
                            OutputStream postOutput = connection.getOutputStream();
                            byte[] msg_bytes = msg.getBytes("utf8");
                            postOutput.write(msg_bytes);
                            postOutput.close();

                            InputStream is = connection.getInputStream();
                            int nRead = 5120;
                            byte[] temp = new byte[nRead];
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            // Reads the whole response in 5,120-byte chunks until end of stream,
                            // collecting it into one byte array.
                            while( true ){
                                nRead = is.read(temp);
                                if( nRead == -1 )
                                    break;
                                output.write(temp, 0, nRead);
                            }
                            temp = output.toByteArray();
                            output.close();
                            is.close();
                            // Response layout: 16-byte IV followed by the AES/CBC ciphertext
                            byte[] keybytes = "AES_KEY_16_BYTES".getBytes("utf8");
                            SecretKeySpec k = new SecretKeySpec( keybytes, "AES");
                            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                            byte[] iv = new byte[16];
                            // A reply shorter than 16 bytes makes this copy throw, which is
                            // handled as a failed attempt.
                            System.arraycopy(temp, 0, iv, 0, 16);
                            IvParameterSpec ivSpec = new IvParameterSpec(iv);
                            c.init(Cipher.DECRYPT_MODE, k, ivSpec);
                            // Decrypts only the bytes after the IV; wrong padding or a bad key
                            // throws and leads to a retry.
                            temp = c.doFinal(temp, 16, temp.length - 16);
                            // Decoded with the platform default charset.
                            String strRet = new String(temp);

                            JSONObject jo = new JSONObject(strRet);
                            // The decrypted JSON must have a "versions" array, or parsing throws
                            // and the fetch is retried.
                            JSONArray versions = jo.getJSONArray("versions");
                            for( int i = 0; i < versions.length(); i++){
                                JSONObject ver = versions.getJSONObject(i);
                                // Only entries whose "ver" equals "ver4" are applied; if several
                                // match, each is applied in order, so later ones overwrite earlier
                                // values.
                                if( ver.getString("ver").compareTo("ver4") == 0){
                                    applyConfig(ver);
                                }
                            }
                            } finally {
                                // Disconnects whether the attempt succeeded or threw, before the
                                // outer catch decides to retry.
                                connection.disconnect();
                            }
                            // Reached only when everything above succeeded, ending the retry loop
                            // and the thread.
                            break;
                        } catch (Exception e) {
                            // The failure count drives the back-off at the top of the loop.
                            nRepeat = nRepeat + 1;
                            ScreenUtils.logError("get server config error", e);
                        }
                    }
                }
            }.start();
        }
    }
}
