/*
 * Recognises Vimeo player URLs and turns the player's JSON config into a sniff result of MP4
 * download links. accept() tests three patterns in a fixed order: config endpoint, autoplay embed,
 * then any player page. The first fetches the JSON directly, while the other two fetch HTML and
 * cut the config out of a "var config" line. Each path ends in parseConfig(), which collects MP4
 * items and a title and dispatches the result only when at least one item was found. Returning
 * true means the URL was claimed, even when nothing was dispatched.
 */
package app.video;

import android.text.TextUtils;

import app.config.AppConfig;

import app.download.VideoSniffer;

import app.ui.ScreenUtils;

import app.ui.UrlUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class VimeoFetcher implements VideoSniffer.RequestFilter {
    private Pattern vimeoConfigPattern = Pattern.compile("(.*)(://player\\.vimeo\\.com/video/)(.*)(/config\\?)(.+)");
    /**
     * This pattern matches any URL with text after /video/, so it also matches the other two
     * shapes and must be tried last.
     */
    private Pattern vimeoPlayerPattern = Pattern.compile("(.*)(://player\\.vimeo\\.com/video/)(.+)");
    private Pattern vimeoAutoplayPattern = Pattern.compile("(.*)(://player\\.vimeo\\.com/video/)(.*)(\\?autoplay=1)");

    /**
     * If the video, thumbs, request, files or progressive key is missing, getJSONObject or
     * getJSONArray throws JSONException before anything is dispatched.
     */
    private void parseConfig(String configStr) throws Exception{
        VideoSniffer.SniffResult sniffResult = new VideoSniffer.SniffResult();
        JSONObject jSONObject = new JSONObject(configStr);
        JSONObject video = jSONObject.getJSONObject("video");
        JSONObject thumbs = video.getJSONObject("thumbs");

        JSONArray progressive = jSONObject.getJSONObject("request").getJSONObject("files")
                .getJSONArray("progressive");
        if (progressive != null && progressive.length() > 0) {
            for (int i=0; i<progressive.length(); i++) {
                JSONObject itemJO = progressive.getJSONObject(i);
                String mime = itemJO.getString("mime");
                    // Only progressive entries whose mime is exactly video/mp4 become media items,
                    // and their last MediaItem argument is always empty.
                    if (mime.equals("video/mp4")) {
                        String url = itemJO.getString("url");
                        String quality = itemJO.getString("quality");
                        String width = itemJO.getString("width");
                        String height = itemJO.getString("height");
                        sniffResult.items.add(new VideoSniffer.MediaItem(url, quality, width, height, ""));
                    }
            }
        }
        // pick the thumbnail with the smallest numeric size key
        int minK = 222222;
        String title = null;
        if (thumbs != null) {
            for(Iterator<String> iterator = thumbs.keys(); iterator.hasNext();) {
                String key = iterator.next();
                String thumb = thumbs.getString(key);
                try {
                    // Keys that are not integers throw from parseInt and are skipped by the empty
                    // catch; with keys 640, 960 and base, 640 wins and its value goes to
                    // pageTitle. Only keys below the starting bound of 222222 can be chosen.
                    int k = Integer.parseInt(key);
                    if (k < minK) {
                        minK = k;
                        title = thumb;
                    }
                } catch (Exception ex) {

                }
            }
            // If no numeric key qualified, pageTitle is not set here.
            if (title != null) {
                sniffResult.pageTitle = title;
            }
        }
        // The video's title is stored in pageUrl, first passed through cleanFileName and, if
        // isValidFileName still rejects it, through toValidFileName.
        String pageUrl = video.getString("title");
        pageUrl = UrlUtils.cleanFileName(pageUrl);
        if (!UrlUtils.isValidFileName(pageUrl))
            pageUrl = UrlUtils.toValidFileName(pageUrl);
        sniffResult.pageUrl = pageUrl;
        sniffResult.type = "vimeo";
        // An empty item list means no dispatch, though accept() still returns true.
        if (sniffResult.items.size() > 0)
            VideoSniffer.dispatchResult(sniffResult);
    }

    @Override
    public boolean accept(SniffRequest sniffRequest, String url) throws Exception {
        Matcher vimeoMatcher = vimeoConfigPattern.matcher(url);
        // Config endpoint: the response body is already JSON. Unlike the other branches, this one
        // has no catch, so network and JSON errors propagate to the caller of accept().
        if (vimeoMatcher.find()) {
            ScreenUtils.logInfo("on website interest:" + url);

            HttpURLConnection connection = null;
            if (url.startsWith("http://")) {
                connection = (HttpURLConnection) new URL(url).openConnection();
            } else if (url.startsWith("https://")) {
                connection = (HttpsURLConnection) new URL(url).openConnection();
            }
            // Connect and read each time out after 5000 ms, and the app's configured user agent is
            // sent.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", AppConfig.userAgent);
            connection.connect();
            final String real_url = connection.getURL().toString();

            byte[] buffer = new byte[8 * 1024];
            int read;
            InputStream input = null;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The body is copied into memory in 8 KB chunks; the finally block closes the stream
            // and disconnects even when reading fails.
            try {
                input = connection.getInputStream();
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            } finally {
                if (input != null) {
                    input.close();
                }
                connection.disconnect();
            }
            output.flush();

            byte[] responseBytes = output.toByteArray();
            // The bytes are decoded as UTF-8 whatever charset the response headers give.
            final String json = new String(responseBytes, "utf8");
            parseConfig(json);
            return true;
        }

        vimeoMatcher = vimeoAutoplayPattern.matcher(url);
        // Autoplay embed: fetched like the player branch below but with a fixed Referer header
        // added, after which the HTML is scanned for the config line.
        if (vimeoMatcher.find()) {
            try {
                ScreenUtils.logInfo("on website interest:" + url);

                HttpURLConnection connection = null;
                if (url.startsWith("http://")) {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                } else if (url.startsWith("https://")) {
                    connection = (HttpsURLConnection) new URL(url).openConnection();
                }
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("User-Agent", AppConfig.userAgent);
                connection.setRequestProperty("Referer", "https://pr.inversapub.com/");
                connection.connect();
                final String real_url = connection.getURL().toString();


                InputStream inputStream = connection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line;
                String json = "";

                try {
                    // the player page embeds its config as a "var config = {...}" line
                    while ((line = bufferedReader.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("var config")) {
                            // Takes everything from the first opening brace to the last closing
                            // brace, so var config = {"video":{}}; yields {"video":{}}. A line
                            // with no brace makes substring throw, which the catch below absorbs.
                            int s = line.indexOf("{");
                            int e = line.lastIndexOf("}");
                            json = line.substring(s, e + 1);
                            break;
                        }
                    }
                } finally {
                    // Closing happens in finally, so the connection is released whether or not a
                    // config line was found.
                    inputStreamReader.close();
                    bufferedReader.close();
                    connection.disconnect();
                }

                // With no config line, json stays empty, parseConfig is skipped and the URL is
                // still claimed.
                if (!TextUtils.isEmpty(json)) {
                    parseConfig(json);
                }
                return true;
            } catch (Exception e) {

            }
            // Every failure in this branch, from connecting to parsing, is swallowed and the URL
            // still counts as handled.
            return true;
        }

        vimeoMatcher = vimeoPlayerPattern.matcher(url);
        // Any other player page: fetched with only the user agent header and scanned exactly like
        // the autoplay branch.
        if (vimeoMatcher.find()) {
            try {
                ScreenUtils.logInfo("on website interest:" + url);

                HttpURLConnection connection = null;
                if (url.startsWith("http://")) {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                } else if (url.startsWith("https://")) {
                    connection = (HttpsURLConnection) new URL(url).openConnection();
                }
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("User-Agent", AppConfig.userAgent);
                connection.connect();
                final String real_url = connection.getURL().toString();


                InputStream inputStream = connection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line;
                String json = "";

                try {
                    while ((line = bufferedReader.readLine()) != null) {
                        line = line.trim();
                        // As above, only the first trimmed line beginning with var config is used.
                        if (line.startsWith("var config")) {
                            int s = line.indexOf("{");
                            int e = line.lastIndexOf("}");
                            json = line.substring(s, e + 1);
                            break;
                        }
                    }
                } finally {
                    inputStreamReader.close();
                    bufferedReader.close();
                    connection.disconnect();
                }

                if (!TextUtils.isEmpty(json)) {
                    parseConfig(json);
                }
                return true;
            } catch (Exception e) {

            }
            // As in the autoplay branch, errors are swallowed and true is returned.
            return true;
        }

        // URLs matching none of the three patterns are not claimed.
        return false;
    }
}
