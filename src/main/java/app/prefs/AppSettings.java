/*
 * Process-wide singleton over the private SharedPreferences file "clsetting". init must run once
 * with a Context before getInstance returns anything but null. Each getter re-fetches the file and
 * reads one key with a fixed default, so an unset key always yields that default. Each setter
 * writes one key with apply. A static, in-memory list of ConfigEntry triples sits beside the
 * preferences and is shared by every caller. Some defaults depend on AppConfig.regionCode, and
 * getMainPage also rewrites AppConfig.mainPageUrl.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import app.config.AppConfig;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class AppSettings {
    /**
     * Stays null until init runs; getInstance never creates it.
     */
    private static AppSettings instance;
    /**
     * Public, static and mutable: addEntry appends to it, getEntries hands back this same list,
     * and nothing here persists, removes or deduplicates entries.
     */
    public static ArrayList<ConfigEntry> entries = new ArrayList<ConfigEntry>();
    /**
     * Holds the Context from the first init call for the rest of the process; later init calls
     * with another Context are ignored.
     */
    private Context context;

    public static void init(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
    }

    private AppSettings(Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs(){
        // Android caches SharedPreferences per name within a process, so looking it up on every
        // access returns the same object.
        return context.getSharedPreferences("clsetting", Context.MODE_PRIVATE);
    }

    public static AppSettings getInstance(){
        return instance;
    }

    /**
     * Serializable holder of three strings, set only by the constructor; its fields are
     * package-private and exposed through getters.
     */
    public static class ConfigEntry implements Serializable{
        String first;
        String second;

        public String getThird() {
            return third;
        }

        String third;

        public ConfigEntry(String first,String second,String third){
            this.first = first;
            this.second = second;
            this.third = third;
        }

        public String getFirst() {
            return first;
        }

        public String getSecond() {
            return second;
        }
    }

    /**
     * Static, so it works even before init; duplicates are kept, and the ArrayList is not
     * synchronized.
     */
    public static void addEntry(String first,String second,String third) {

            ConfigEntry configEntry = new ConfigEntry(first,second,third);
            entries.add(configEntry);

    }

    public boolean isOnlyWifi(){
        return this.getPrefs().getBoolean("only_wifi",false);
    }
    public void setOnlyWifi(boolean enable){
        // apply updates the in-memory value at once, so a getter called right after sees it, while
        // the disk write finishes in the background.
        this.getPrefs().edit().putBoolean("only_wifi",enable).apply();
    }
    public boolean isNightMode(){
        return this.getPrefs().getBoolean("night_mode",false);
    }

    /**
     * outline_switch_ad defaults to true in isOutlineSwitchAd, unlike most boolean keys here,
     * which default to false.
     */
    public void setOutlineSwitchAd(boolean enable){
        this.getPrefs().edit().putBoolean("outline_switch_ad",enable).apply();
    }
    public int getOpenAdCount(){
        // Defaults to 100; setOpenAdCount at the end of the class writes this same key, although
        // its parameter is named closeAdCount.
        return this.getPrefs().getInt("open_ad_count",100);
    }

    public void setPosMusicState(int count){
        this.getPrefs().edit().putInt("pos_music_state",count).apply();
    }
    public boolean isOutlineSwitchAd(){
        return this.getPrefs().getBoolean("outline_switch_ad",true);
    }

    public void setPosPicState(int count){
        this.getPrefs().edit().putInt("pos_pic_state",count).apply();
    }

    public int getPosMusicState(){
        return this.getPrefs().getInt("pos_music_state",0);
    }

    public void setPosSettingsState(int count){
        this.getPrefs().edit().putInt("pos_settings_state",count).apply();
    }

    public int getPosPicState(){
        return this.getPrefs().getInt("pos_pic_state",0);
    }

    public void setPosStorageState(int count){
        this.getPrefs().edit().putInt("pos_storage_state",count).apply();
    }

    public int getPosVideoState(){
        return this.getPrefs().getInt("pos_video_state",0);
    }
    public void setPosVideoState(int count){
        this.getPrefs().edit().putInt("pos_video_state",count).apply();
    }

    public int getPosWebState(){
        return this.getPrefs().getInt("pos_web_state",0);
    }
    public void setPosWebState(int count){
        this.getPrefs().edit().putInt("pos_web_state",count).apply();
    }

    public int getReadpoint(){
        return this.getPrefs().getInt("readpoint",0);
    }
    /**
     * readpoint is an int key despite the parameter name.
     */
    public void setReadpoint(int enable){
        this.getPrefs().edit().putInt("readpoint",enable).apply();
    }

    public int getSearcher(){
        // A stored value always wins; with no stored value, region code 1 gives 102 and any other
        // region gives 101.
        return  this.getPrefs().getInt("searcher",AppConfig.regionCode==1?102:101);
    }
    public void setSearcher(int engine){
        // Only 101 and 102 are stored; any other value is silently dropped and the previous value
        // remains, so setSearcher(103) leaves getSearcher unchanged.
        if(engine==101||engine==102) {
            this.getPrefs().edit().putInt("searcher", engine).apply();
        }
    }

    public long getServerRunTime(){
        // Defaults to 1000 when no run time has been stored.
        return this.getPrefs().getLong("server_run_time",1000);
    }

    public void setServerRunTime(long enable){
        this.getPrefs().edit().putLong("server_run_time",enable).apply();
    }

    public void setSubscription(boolean state){
        this.getPrefs().edit().putBoolean("subscription",state).apply();
    }
    public boolean isSubscription(){
        return this.getPrefs().getBoolean("subscription",false);
    }
    public void setThreadNumber(int count){
        this.getPrefs().edit().putInt("thread_number",count).apply();
    }
    public int getThreadNumber(){
        // Defaults to 3 until setThreadNumber writes a value.
        return this.getPrefs().getInt("thread_number",3);
    }

    public void setBooleanPref(String key,boolean value){
        // A null or empty key is ignored. Any other key in the shared file can be written,
        // including keys the named setters use, such as "night_mode".
        if(key==null||key.isEmpty()){
            return;
        }
        this.getPrefs().edit().putBoolean(key,value).apply();
    }
    public boolean getBooleanPref(String key){
        // Has no key guard; a key that was never written returns false.
        return this.getPrefs().getBoolean(key,false);
    }
    public void setTipCount(int count){
        this.getPrefs().edit().putInt("tip_count",count).apply();
    }

    public int getTipCount(){
        return this.getPrefs().getInt("tip_count",0);
    }

    public void setTipUpdate(int count){
        this.getPrefs().edit().putInt("tip_update",count).apply();
    }
    public int getTipUpdate(){
        return this.getPrefs().getInt("tip_update",0);
    }
    public void setUpdate(int version){
        this.getPrefs().edit().putInt("update",version).apply();
    }
    public int getUpdate(){
        return this.getPrefs().getInt("update",0);
    }
    public void setUpdateCount(int count){
        this.getPrefs().edit().putInt("update_count",count).apply();
    }
    public int getUpdateCount(){
        // update_count defaults to 50.
        return this.getPrefs().getInt("update_count",50);
    }
    public void setUpdatePackageName(String packagename){
        this.getPrefs().edit().putString("update_packagename",packagename).apply();
    }
    public String getUpdatePackageName(){
        // Returns an empty string, not null, when no package name has been stored.
        return this.getPrefs().getString("update_packagename","");
    }
    public void setVideoAdsPos(int pos){
        this.getPrefs().edit().putInt("video_ads_pos",pos).apply();
    }
    public int getVideoAdsPos(){
        return this.getPrefs().getInt("video_ads_pos",0);
    }

    public void setVideoBannerType(int type){
        this.getPrefs().edit().putInt("video_banner_type",type).apply();
    }



    public boolean isYoutubePlayClose(){
        return this.getPrefs().getBoolean("youtube_play_close",false);
    }
    public void setYoutubePlayClose(boolean enable){
        this.getPrefs().edit().putBoolean("youtube_play_close",enable).apply();
    }

    public int getYoutubePlayInCount(){
        // Defaults to 100.
        return this.getPrefs().getInt("youtube_play_in_count",100);
    }
    public void setYoutubePlayInCount(int i){
        this.getPrefs().edit().putInt("youtube_play_in_count",i).apply();
    }
    public void setUserAgent(int userAgent){
        // Only 101, 102 and 103 are stored; other values are dropped and getUserAgent keeps
        // returning the previous value, or 101 if none was ever stored.
        if(userAgent==101||userAgent==102||userAgent==103) {
            this.getPrefs().edit().putInt("user_agent", userAgent).apply();
        }
    }
    public int getUserAgent(){
        return  this.getPrefs().getInt("user_agent",101);
    }

    public void setAdmobAppId(String id){
        this.getPrefs().edit().putString("admob_app_id",id).apply();
    }
    public void setAdsPos(int pos){
        this.getPrefs().edit().putInt("ads_pos",pos).apply();
    }
    public void setInterstitialId(String id){
        this.getPrefs().edit().putString("interstitial_id",id).apply();
    }

    public void setRunCount(int count){
        this.getPrefs().edit().putInt("run_count",count).apply();
    }
    public void setRunTime(long time){
        this.getPrefs().edit().putLong("run_time",time).apply();
    }

    public void setBannerType2(int type){
        this.getPrefs().edit().putInt("banner_type2",type).apply();
    }
    public void setBannerId(String id){
        this.getPrefs().edit().putString("banner_id",id).apply();
    }
    public void setBannerType(int type){
        this.getPrefs().edit().putInt("banner_type",type).apply();
    }

    public int getAdsPos(){
        // Unset defaults differ per key: ads_pos 1, banner_type2 2 and banner_type 7.
        return this.getPrefs().getInt("ads_pos",1);
    }
    public int getBannerType2(){
        return this.getPrefs().getInt("banner_type2",2);
    }
    public int getBannerType(){
        return this.getPrefs().getInt("banner_type",7);
    }
    public int getRunCount(){
        return this.getPrefs().getInt("run_count",0);
    }
    public long getRunTime(){
        return this.getPrefs().getLong("run_time",0);
    }
    public String getBannerId(){
        // Returns this literal default until setBannerId stores an id.
        return this.getPrefs().getString("banner_id","YOUR_BANNER_AD_UNIT_ID");
    }

    public void setClickRedpoint(int type){
        this.getPrefs().edit().putInt("click_redpoint",type).apply();
    }
    public int getClickRedpoint(){
        return this.getPrefs().getInt("click_redpoint",0);
    }
    public void setCloseOtherAdsCount(int count){
        this.getPrefs().edit().putInt("close_other_ads_count",count).apply();
    }
    public void setEvaluate(boolean isEvaluate){
        this.getPrefs().edit().putBoolean("evaluate",isEvaluate).apply();
    }
    public void setFirstDownload(boolean state){
        this.getPrefs().edit().putBoolean("first_download",state).apply();
    }
    public void setDownloadEnable(boolean enable){
        this.getPrefs().edit().putBoolean("download_enable",enable).apply();
    }

    public boolean isFirstDownload(){
        return this.getPrefs().getBoolean("first_download",false);
    }

    public boolean isDownloadEnable(){
        // download_enable defaults to true, so downloads count as enabled until set otherwise.
        return this.getPrefs().getBoolean("download_enable",true);
    }
    public boolean isEvaluate(){
        return this.getPrefs().getBoolean("evaluate",false);
    }

    public void setFreeComplete(boolean number){
        this.getPrefs().edit().putBoolean("free_complete",number).apply();
    }
    public void setFreeNumber(int number){
        this.getPrefs().edit().putInt("free_number",number).apply();
    }
    public void setFrequencyShow(int show){
        this.getPrefs().edit().putInt("frequency_show",show).apply();
    }
    public boolean isFreeComplete(){
        return this.getPrefs().getBoolean("free_complete",false);
    }
    public int getFreeNumber(){
        // Unset defaults: free_number 3 and frequency_show 28.
        return this.getPrefs().getInt("free_number",3);
    }
    public int getFrequencyShow(){
        return this.getPrefs().getInt("frequency_show",28);
    }

    public void setFullscreen(boolean enable){
        this.getPrefs().edit().putBoolean("fullscreen",enable).apply();
    }
    public void setHorizontal(boolean enable){
        this.getPrefs().edit().putBoolean("horizontal",enable).apply();
    }
    public void setM3u8MergeMod(boolean enable){
        this.getPrefs().edit().putBoolean("m3u8_merge_mod",enable).apply();
    }
    public void setM3u8MergeModeTip(boolean enable){
        this.getPrefs().edit().putBoolean("m3u8_merge_mode_tip",enable).apply();
    }
    public void setMainPage(String page){
        // A null page is stored as an empty string; once stored, getMainPage returns that empty
        // string rather than the regional default, because the key now exists.
        this.getPrefs().edit().putString("main_page",page==null?"":page).apply();
    }

    public boolean isFullscreen(){
        return this.getPrefs().getBoolean("fullscreen",false);
    }
    public boolean isHorizontal(){
        return this.getPrefs().getBoolean("horizontal",false);
    }
    public boolean isM3u8MergeMod(){
        return this.getPrefs().getBoolean("m3u8_merge_mod",false);
    }
    public boolean isM3u8MergeModeTip(){
        return this.getPrefs().getBoolean("m3u8_merge_mode_tip",false);
    }

    public String getMainPage(){
        // Runs on every call and rewrites the global AppConfig.mainPageUrl (region code 1 gets one
        // search page, every other region another), even when a stored main page makes that value
        // unused.
        if(AppConfig.regionCode == 1) {
            AppConfig.mainPageUrl = "https://www.baidu.com";
        }else{
            AppConfig.mainPageUrl = "https://www.google.com";
        }
        // The stored page wins whenever the key exists; the regional URL is only the fallback for
        // an unset key.
        return this.getPrefs().getString("main_page",AppConfig.mainPageUrl);
    }

    public void setNightMode(boolean enable){
        this.getPrefs().edit().putBoolean("night_mode",enable).apply();
    }
    public void setMusicAdsPos(int pos){
        this.getPrefs().edit().putInt("music_ads_pos",pos).apply();
    }
    public void setNineAdsPos(int pos){
        this.getPrefs().edit().putInt("nine_ads_pos",pos).apply();
    }

    public int getMusicAdsPos(){
        // music_ads_pos defaults to 1, unlike video_ads_pos, which defaults to 0.
        return this.getPrefs().getInt("music_ads_pos",1);
    }
    public void setNewExportDir(String dir){
        // A null or empty directory is ignored and the previous directory is kept.
        if(dir==null||dir.isEmpty()){
            return;
        }
        this.getPrefs().edit().putString("new_export_dir",dir).apply();
    }
    public void setExportDir(String dir){
        if(dir==null||dir.isEmpty()){
            return;
        }
        this.getPrefs().edit().putString("export_dir",dir).apply();
    }

    public String getExportDir(){
        // The default is built on each call from the external storage root plus
        // AppConfig.appFolderName; getNewExportDir uses the same default, so both return the same
        // path while unset.
        return this.getPrefs().getString("export_dir",new File(Environment.getExternalStorageDirectory(), AppConfig.appFolderName).getAbsolutePath());
    }

    public String getNewExportDir(){
        return this.getPrefs().getString("new_export_dir",new File(Environment.getExternalStorageDirectory(), AppConfig.appFolderName).getAbsolutePath());
    }

    public ArrayList<ConfigEntry> getEntries(){
        // Returns the shared static list itself, so changes a caller makes are seen by every other
        // caller.
        return entries;
    }

    public void setOpenAdCount(int closeAdCount){
        this.getPrefs().edit().putInt("open_ad_count",closeAdCount).apply();
    }

}
