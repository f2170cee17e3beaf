/*
 * Inspects URLs requested by a page and reports the ones that serve audio, video or HLS playlists.
 * Callers pass SniffTask objects to enqueue, which appends them to a shared list and wakes the
 * three worker threads started by the constructor. Each worker takes the oldest task and skips
 * URLs that a RequestFilter accepts or that look like static page assets. For the rest it opens a
 * connection with the task's headers, and the first 32 bytes plus the Content-Type decide what is
 * reported. Every report goes to the static listener; while it is null, tasks are dequeued and
 * dropped without any request.
 */
package app.download;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import app.config.AppConfig;
import lion.MediaUtils;
import app.video.FindEventFilter;
import app.video.SniffRequest;
import app.video.VimeoFetcher;
import app.ui.ScreenUtils;

public class VideoSniffer {

	/**
	 * Checked before each task; a worker blocked in wait only sees a change after it is notified.
	 */
	private boolean running = true;

	/**
	 * Shared by all instances and every worker thread.
	 */
	protected static SniffListener listener;

	/**
	 * Guarded by its own monitor; index 0 is always the oldest pending task.
	 */
	private ArrayList<SniffTask> queue = new ArrayList<SniffTask>();

	/**
	 * Checked in insertion order; the first filter that accepts a URL makes the worker skip that
	 * URL.
	 */
	protected ArrayList<RequestFilter> filters = new ArrayList<RequestFilter>();

	protected VideoSniffer() {
		Map<String, String> paramsTest = new HashMap<>();

		filters.add(new VimeoFetcher());
		FindEventFilter filter2 = new FindEventFilter(null);

		filters.add(filter2);

		// The workers share one queue, so up to three URLs are probed at once and reports can
		// arrive out of enqueue order.
		for (int i = 0; i < 3; i++) {
			SniffThread thread = new SniffThread();
			thread.start();

		}
	}

	/**
	 * Tasks with a null item or URL are ignored; notifyAll wakes every waiting worker, and the
	 * first to get the monitor takes the task.
	 */
	protected void enqueue(SniffTask item) {

		if (item == null || item.url == null) {
			return;
		}

		synchronized (queue) {
			queue.add(item);
			queue.notifyAll();
		}
	}

	private class SniffThread extends Thread {

		public void run() {
			while (running) {
				SniffTask item = null;
				HttpURLConnection conn = null;

				try {

					synchronized (queue) {

						// Going back to the top after waking makes the loop check running and
						// emptiness again, since another worker may have taken the task already.
						if (queue.isEmpty()) {
							queue.wait();
							continue;
						}

						item = queue.remove(0);

					}

					String pageUrl = item.url;
					ScreenUtils.logInfo("Sam _item1 = " + pageUrl);

					// Filters are consulted only while a listener is set; an accepting filter
					// takes over the URL, so no request is made here.
					if ((listener != null && passesFilters(item.request, pageUrl)) || isStaticResource(pageUrl) || isStaticExtension(pageUrl)) {
						continue;
					}

					// URLs containing any of these four substrings, anywhere in the text, are
					// skipped.
					if (pageUrl.contains("youtube") || pageUrl.contains("googleusercontent")
							|| pageUrl.contains(".googlevideo.") || pageUrl.contains("encrypted-vtbn0")) {
						continue;
					}

					if (listener != null) {
						conn = null;

						// Only http and https URLs are fetched; other schemes leave conn null and
						// the task is dropped.
						if (pageUrl.startsWith("http://")) {
							conn = (HttpURLConnection) new URL(pageUrl).openConnection();
						} else if (pageUrl.startsWith("https://")) {
							conn = (HttpsURLConnection) new URL(pageUrl).openConnection();
						}

						if (conn == null) {
							continue;
						}

						conn.setDoInput(true);
						conn.setUseCaches(false);
						conn.setConnectTimeout(10000);
						// A timeout throws into the catch below, and the worker moves on to the
						// next task.
						conn.setReadTimeout(10000);

						ScreenUtils.logInfo("Sam _item2 = " + pageUrl);

						Map<String, String> map = new HashMap<String, String>();
						// Supplied headers replace the default User-Agent, which is sent only when
						// no headers are given.
						if (item.headers != null && item.headers.length() > 0) {
							// headers come as "name[=+v+=]value" pairs joined by "[this<>map<>list]"
							String[] pairs = MediaUtils.splitString(item.headers,
									"[this<>map<>list]", false);
							// When splitString returns null, the whole string is parsed as a
							// single name/value pair.
							if (pairs != null) {
								for (int idx = 0; idx < pairs.length; idx++) {
									String[] values = MediaUtils.splitString(pairs[idx],
											"[=+v+=]", false);
									// A repeated header name keeps the last value, because
									// HashMap.put overwrites.
									map.put(values[0], values[1]);
								}
							} else {
								String[] values = MediaUtils.splitString(item.headers,
										"[=+v+=]", false);
								map.put(values[0], values[1]);
							}

							if (map.size() > 0) {
								Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
								while (it.hasNext()) {
									Map.Entry<String, String> entry = it.next();
									conn.setRequestProperty(entry.getKey(), entry.getValue());
								}
							}
						} else {
							conn.setRequestProperty("User-Agent", AppConfig.userAgent);
						}
						conn.connect();

						int responseCode = conn.getResponseCode();

						if (responseCode >= 200 && responseCode <= 206) {
							String contentType = conn.getContentType();
							if (contentType != null) {
								contentType = contentType.toLowerCase();
							}

							long fileSize = 0L;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								fileSize = conn.getContentLengthLong();
							} else {
								fileSize = conn.getContentLength();
							}
							// After redirects this is the final URL; it is both reported and used
							// to resolve relative playlist entries.
							String mediaUrl = conn.getURL().toString();

							// only a full 32-byte header is used for detection
							byte[] incoming = new byte[32];
							// A single read may return fewer bytes, so reading continues until 32
							// bytes or end of stream; an empty body gives -1.
							int len = conn.getInputStream().read(incoming);
							while (len > 0 && len < incoming.length) {
								int n = conn.getInputStream().read(incoming, len, incoming.length - len);
								if (n == -1) {
									break;
								}
								len += n;
							}
							// Bodies shorter than 32 bytes are discarded here, so they are
							// classified by Content-Type alone.
							if (len < incoming.length) {
								incoming = null;
							}

							// The playlist marker is matched case-insensitively anywhere within
							// the first 32 bytes.
							if (len > 0 && incoming != null
									&& new String(incoming).toUpperCase().contains("#EXTM3U") && mediaUrl != null) {
								if (listener != null) {
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									baos.write(incoming);

									// The rest of the body is appended after the 32 bytes already
									// read, so the reader sees the whole playlist.
									incoming = new byte[4096];
									while ((len = conn.getInputStream()
											.read(incoming)) != -1) {
										baos.write(incoming, 0, len);
									}
									baos.flush();

									byte[] data = baos.toByteArray();
									baos.close();
									BufferedReader reader = new BufferedReader(
											new InputStreamReader(
													new ByteArrayInputStream(data)));

									// Stays 0 until a line that is exactly #EXTM3U, so tags before
									// that line are ignored.
									int searchState = 0;

									ArrayList<FileEntry> list = new ArrayList<FileEntry>();
									FileEntry file = new FileEntry();

									String directory = mediaUrl.substring(0, mediaUrl.lastIndexOf('/') + 1);
									String streamUrl = MediaUtils.getUrlScheme(mediaUrl) + "://"
											+ MediaUtils.getUrlHost(mediaUrl);
									String tmp = null;
									String tmpU = null;

									while ((tmp = reader.readLine()) != null) {
										tmpU = tmp.toUpperCase();
										if (TextUtils.equals(tmpU, "#EXTM3U")) {
											if (searchState == 0) {
												searchState = 1;
											}
										} else if (searchState != 0 && tmpU.startsWith("#EXT-X-STREAM-INF")) {
											// variant stream: attributes on this line, its URL on the next one
											FileEntry stream = new FileEntry();
											// For example,
											// "#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=1280x720"
											// gives path "BANDWIDTH=1280000" and title
											// "RESOLUTION=1280x720".
											tmp = tmp.substring(tmp.indexOf(":") + 1);
											String[] pairs = tmp.split(",");
											if (pairs.length > 0) {
												for (int idx = 0; idx < pairs.length; idx++) {
													if (pairs[idx]
															.startsWith("BANDWIDTH")) {
														stream.path = pairs[idx];
													} else if (pairs[idx].startsWith("RESOLUTION")) {
														stream.title = pairs[idx];
													}
												}
											}

											if ((tmp = reader.readLine()) != null) {
												stream.mimeType = tmp;

												if (!stream.mimeType.startsWith("http")) {
													if (!stream.mimeType.startsWith("/")) {
														stream.mimeType = directory + stream.mimeType;
													} else {
														stream.mimeType = streamUrl + stream.mimeType;
													}
												}
											}

											list.add(stream);
										} else if (searchState != 0 && tmpU.startsWith("#EXTINF")) {
											file.size += 1;
										} else if (searchState != 0 && tmpU.startsWith("#EXT-X-ENDLIST")) {
											// Lines after the end-of-list tag are not read.
											break;
										}

									}

									if (list.size() > 0) {
										// mark the variant with the highest bandwidth as selected
										int index = -1;
										long pos = 0;
										for (int index0 = 0; index0 < list.size(); index0++) {
											FileEntry e = list.get(index0);
											if(e.path != null){
												// "BANDWIDTH=" is 10 characters, so at least one
												// digit must follow; "BANDWIDTH=800000" parses to
												// 800000.
												if(e.path.length() > 10){
													String[] bands = e.path.split("=");
													if(bands != null){
														long band = Long.parseLong(bands[1]);
														// Because the comparison is strict and pos starts at
														// 0, ties keep the earliest variant and a zero
														// bandwidth is never selected.
														if(band > pos){
															pos = band;
															index = index0;
														}
													}
												}
											}
										}

										// Every variant is reported with size 0; at most one
										// carries selected = true.
										for (int index0 = 0; index0 < list.size(); index0++) {
											FileEntry e = list.get(index0);
											if (index0 == index) {
												e.selected = true;
											}
											int a = 0;
											if (index != -1) {
												listener.onStreamFound("m3u8", e.mimeType, a, item.mediaType,
														e);
											} else {
												listener.onStreamFound("m3u8", e.mimeType, a, item.mediaType, e);
											}
										}
									} else {
										// A playlist with no variant lines is reported as a single
										// stream with size 0.
										listener.onMediaFound("m3u8", mediaUrl, 0, item.mediaType);
									}
								}

								conn.disconnect();
								continue;
							}

							conn.disconnect();

							// The type sniffed from the header bytes is the default; the
							// Content-Type checks below override it.
							String mimeType = MediaUtils.getMediaMimeType(incoming);
							// video/mp4;codecs="avc1.4D401E, mp4a.40.2"
							if (contentType != null && contentType.contains("mp4")) {
								mimeType = "video/mp4";
							} else if (contentType != null && contentType.equals("audio/acc")) {
								mimeType = "audio/acc";
							} else if (contentType != null && contentType.equals("audio/aac")) {
								mimeType = "audio/aac";
							} else if (contentType != null && contentType.equals("audio/mpeg")) {
								mimeType = "audio/mpeg";
							} else if (contentType != null && contentType.equals("application/octet-stream")) {
								// A generic binary type becomes audio/mpeg only when the final URL
								// contains ".mp3".
								if(conn.getURL().toString().contains(".mp3")){
									mimeType = "audio/mpeg";
								}
							} else if (contentType != null && contentType.contains("dash")) {
								// Content types containing "dash" end the task without any report.
								continue;
							}
							if (mimeType != null) {
								// A playlist type found only by sniffing is reported with size 0,
								// like the ones parsed above.
								if (mimeType.contains("m3u8")) {
									if (listener != null) {
										listener.onMediaFound("m3u8", mediaUrl, 0, item.mediaType);
									}
									continue;

								} else if (!mediaUrl.contains(".m4s")) {
									if (listener != null) {
										listener.onMediaFound(mimeType, mediaUrl, fileSize, item.mediaType);
									}
								}
							}
						}
					}

				} catch (Exception ex) {

					// Any failure, including a malformed bandwidth number, only ends the current
					// task; the worker keeps looping.
					ScreenUtils.logError("sniffer error:" + ex.toString(), ex);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}
	}

	/**
	 * Forwards a finished page result straight to the listener; it does nothing while no listener
	 * is set.
	 */
	public static void dispatchResult(SniffResult result) {

		if (listener != null) {
			listener.onSniffed(result);
		}
	}

	/**
	 * Matches loopback URLs and page-asset suffixes; endsWith is case-sensitive and a query string
	 * defeats the suffix check.
	 */
	private boolean isStaticResource(String requestUrl) {
		if (requestUrl.startsWith("http://127.0.0.1")) {
			return true;
		}
		if (requestUrl.startsWith("https://127.0.0.1")) {
			return true;
		}
		if (requestUrl.endsWith(".jpg") || requestUrl.endsWith(".jpeg") || requestUrl.endsWith(".png")
				|| requestUrl.endsWith(".gif") || requestUrl.endsWith(".ico") || requestUrl.endsWith(".js")
				|| requestUrl.endsWith(".css") || requestUrl.endsWith(".htm") || requestUrl.endsWith(".html")
				|| requestUrl.endsWith(".shtml")) {
			return true;
		}
		return false;

	}

	/**
	 * Lowercases the URL's file extension, so "IMG.PNG" matches here even though isStaticResource
	 * misses it. This list also includes json.
	 */
	private boolean isStaticExtension(String requestUrl) {
		final String extension = MimeTypeMap.getFileExtensionFromUrl(requestUrl);
		if (extension.isEmpty()) return false;
		final String mimeType = extension.toLowerCase();
		return "png".equals(mimeType)
				|| "jpg".equals(mimeType)
				|| "jpeg".equals(mimeType)
				|| "gif".equals(mimeType)
				|| "ico".equals(mimeType)
				|| "js".equals(mimeType)
				|| "json".equals(mimeType)
				|| "css".equals(mimeType)
				|| "htm".equals(mimeType)
				|| "html".equals(mimeType)
				|| "shtml".equals(mimeType);

	}

	/**
	 * An exception from a filter propagates to the worker's catch and ends that task.
	 */
	private boolean passesFilters(SniffRequest request, String requestUrl) throws Exception {
		for (int i = 0; i < filters.size(); i++) {
			RequestFilter filter = filters.get(i);
			if (filter.accept(request, requestUrl)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The referer and cookie fields default to empty strings, and size is held as text.
	 */
	public static class MediaItem {
		public String url;
		public String mimeType;
		public String title;
		public String size;
		public String fileName;
		public String referer = "";
		public String cookie = "";

		public MediaItem() {
		}

		public MediaItem(String url, String mimeType, String title, String size, String fileName) {
			this.url = url;
			this.mimeType = mimeType;
			this.title = title;
			this.size = size;
			this.fileName = fileName;
		}
	}

	/**
	 * Headers hold name/value pairs in the separator format parsed by the worker; null or empty
	 * means the default User-Agent is sent.
	 */
	public static class SniffTask {
		private String url;
		private String headers;
		private String mediaType;
		private SniffRequest request;

		/**
		 * Leaves request null, so the filters receive a null request for this task.
		 */
		public SniffTask(String url, String mediaType, String headers) {
			this.mediaType = mediaType;
			this.url = url;
			this.headers = headers;
		}

		/**
		 * The argument order differs from the other constructor, and mediaType stays null, so
		 * reports carry a null media type.
		 */
		public SniffTask(String url, String headers, SniffRequest request) {
			this.url = url;
			this.headers = headers;
			this.request = request;
		}

	}

	/**
	 * Items starts as an empty list that callers fill before dispatchResult.
	 */
	public static class SniffResult {
		public String type;
		public String pageTitle;
		public String pageUrl;
		public ArrayList<MediaItem> items = new ArrayList<MediaItem>();
	}

	/**
	 * Called from worker threads, except onSniffed, which runs on the thread that calls
	 * dispatchResult.
	 */
	public interface SniffListener {

		void onSniffed(SniffResult result);

		void onMediaFound(String mimeType, String url, long size, String mediaType);

		void onStreamFound(String streamType, String url, long size, String mediaType, FileEntry entry);

	}

	/**
	 * Returning true means the filter handles the URL itself, and the sniffer makes no request for
	 * it.
	 */
	public static interface RequestFilter {
		boolean accept(SniffRequest request, String requestUrl) throws Exception;
	}

}
