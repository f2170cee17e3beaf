/*
 * Downloads an HLS playlist and its media segments into the task directory, then joins the parts
 * into one .mp4 beside it. start4 starts a PlaylistThread, which fetches the playlist and, for a
 * master playlist, the first variant it lists. It parses the playlist once into cached "config"
 * and "file_count" files, fills the shared segments queue and tsEntries list, and starts
 * threadCount2 SegmentThreads. Workers take segments from the queue, download and optionally
 * AES-decrypt each one, and store it under its index; the last worker to finish writes a local
 * playlist and merges. running2, cancelled2 and runGeneration let pause, cancel and restart
 * silence older threads.
 */
package app.download;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConfig;
import app.prefs.AppSettings;
import app.ui.ScreenUtils;
import app.util.NameUtils;
import lion.FileUtils;
import lion.MediaUtils;

public class M3u8Downloader extends Downloader{
	/**
	 * Queue of segments still to fetch; parseSegments replaces it on each run, and workers remove
	 * from the head under the "signal" lock, so each queued segment goes to exactly one worker.
	 */
	private ArrayList<SegmentInfo> segments;
	/**
	 * Workers that drained the queue while live; reset to 0 before workers start, and only the
	 * worker that brings it to threadCount2 goes on to merge.
	 */
	private int finishedThreads;
	/**
	 * Counts PlaylistThread failures; each failure below maxRetries restarts the run through
	 * start4, and it is reset to 0 when the thread gives up or when parsing returns null.
	 */
	private int retryCount;
	/**
	 * Set to 300 in the constructor; limits playlist restarts and also consecutive failed attempts
	 * on a single segment.
	 */
	private int maxRetries;
	/**
	 * Time of the last throttled progress report; read and written under the "signal2" lock so
	 * that all workers share one report at most about once a second.
	 */
	private long lastProgressTime2;
	/**
	 * Set just before the workers start; speed is downloadedBytes2 divided by the seconds elapsed
	 * since this time.
	 */
	private long startTime2;
	/**
	 * Segments finished or found on disk in the current run; copied into task.createdTime as the
	 * progress numerator.
	 */
	private AtomicLong completedSegments;
	/**
	 * Number of SegmentThreads. It is also the count that finishedThreads must reach before the
	 * merge starts.
	 */
	private int threadCount2;
	/**
	 * Bytes read by all workers in the current run; reset to 0 before workers start, so segments
	 * already on disk add nothing to it.
	 */
	private final AtomicLong downloadedBytes2;
	private String statusText;
	/**
	 * Number of distinct segment URLs queued by parseSegments; copied into task.position as the
	 * progress total.
	 */
	private int totalSegments;
	private float speed2;
	/**
	 * Cleared by pause, cancel and fatal segment failure; workers check it between reads, so a
	 * stop takes effect mid-segment.
	 */
	private volatile boolean running2;
	/**
	 * Incremented by each real start in start4. Every thread captures the value when it is
	 * constructed and goes quiet once the value moves on, so a restarted download ignores threads
	 * from an earlier run.
	 */
	private volatile int runGeneration;
	/**
	 * Set only by cancel; afterwards start4 and pause return at once.
	 */
	private boolean cancelled2;
	/**
	 * Blocks a second start4 while a run is active; cleared by pause, by failure paths and by the
	 * playlist retry before it calls start4 again.
	 */
	private boolean started;

	/**
	 * Parsed contents of the config file, set by PlaylistThread and read by the last worker when
	 * it writes the local playlist.
	 */
	private JSONObject playlistJson = null;

	/**
	 * Worker thread: it pulls segments until the queue is empty or the run stops, and the last one
	 * to finish performs the merge.
	 */
	private class SegmentThread extends Thread
	{
		/**
		 * Consecutive failures on the current segment; reset whenever a read returns data, so only
		 * back-to-back failures count against maxRetries.
		 */
		private int retries = 0;
		private File dir;
		private final int generation = runGeneration;
		/**
		 * True only while the download has not been paused or cancelled and no newer start has
		 * happened since this thread was created.
		 */
		private boolean isLive()
		{
			return running2 && generation == runGeneration;
		}
		/**
		 * Depth-first delete that stops and returns false at the first child that cannot be
		 * deleted, leaving the rest in place.
		 */
		private boolean deleteRecursive(File path)
		{
			if(path.isDirectory()){
				String[] children = path.list();
				for(int i=0;i<children.length;i++){
					boolean ret = deleteRecursive(new File(path,children[i]));
					if(ret == false){
						return false;
					}
				}
			}
			return path.delete();
		}

		// parses a 32 digit hex IV into 16 bytes, filling from the last byte
		public byte[] hexToBytes(String s1)
		{
			// Result is always 16 bytes, and a leading "0x" is stripped before the length check.
			byte[] ret = new byte[16];
			int len = 0, index = 0, i = 0;
			if (s1.startsWith("0x"))
			{
				s1 = s1.substring(2);
			}
			len = s1.length();
			// Any length other than 32 hex digits yields 16 zero bytes instead of an error.
			if (len != 32)
			{
				for (i = 0; i < 16; i++)
				{
					ret[i] = 0;
				}
				return ret;
			}
			index = 15;
			// Consumes two digits at a time from the end: characters 30-31 go to ret[15] and 0-1
			// to ret[0], so the value is big-endian; the IV built from String.format("%032x", 5)
			// gives a last byte of 0x05. Pairs such as "ff" become byte -1 through the cast.
			while (len > 0)
			{
				int start = len - 2;
				String str = "";
				if (start >=0)
				{
					str = s1.substring(start, len);
				}
				else
				{
					str = "" + s1.charAt(len);
				}
				ret[index] = (byte) Integer.parseInt(str, 16);
				index--;
				len = start;
			}
			return ret;
		}

		/**
		 * AES/CBC/PKCS5 decryption that streams 10 KB chunks through the cipher into a sibling
		 * file named after the input plus "2" and returns that file. The encrypted input is left
		 * on disk, and a key of invalid AES length makes init throw into the caller's retry path.
		 */
		public File decryptFile(File file, byte[] key, byte[] iv) throws Exception {
			SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
			FileInputStream cis = new FileInputStream(file);
			File decryptFile = new File(file.getParent(),file.getName() + "2");
			FileOutputStream fos = null;
			try {
			fos = new FileOutputStream(decryptFile);
			byte[] data = new byte[1024 * 10];

			while (true) {
				int len = cis.read(data);
				if (len != -1) {
					byte[] temp = cipher.update(data, 0, len);
					fos.write(temp, 0, temp.length);
				} else {
					fos.write(cipher.doFinal());
					cis.close();
					fos.close();
					return decryptFile;
				}
			}
			} finally {
				cis.close();
				if (fos != null) fos.close();
			}
		}

		/**
		 * Joins the parts in array order into resultPath and returns false on a bad argument, a
		 * missing part or an I/O error. A single part is only renamed, and more than one are
		 * appended and then deleted.
		 */
		public boolean mergeFiles(String[] filePaths, String resultPath) {
			if (filePaths == null || filePaths.length <= 0 || TextUtils.isEmpty(resultPath)) {
				return false;
			}
			if (filePaths.length == 1) {
				return new File(filePaths[0]).renameTo(new File(resultPath));
			}
			File[] files = new File[filePaths.length];
			for (int i = 0; i < files.length; i++) {
				files[i] = new File(filePaths[i]);
				if(TextUtils.isEmpty(filePaths[i]) || !files[i].exists() || !files[i].isFile()){
					return false;
				}
			}
			File resultFile = new File(resultPath);

			FileChannel resultFileChannel=null;
			try {
				// Opened with append set, so any bytes already at resultPath stay ahead of the
				// joined parts.
				resultFileChannel = new FileOutputStream(resultFile, true).getChannel();
				for (int i = 0; i < filePaths.length; i++) {
					FileChannel blk = new FileInputStream(files[i]).getChannel();
					// Writing at the current size appends each part directly after the previous
					// one.
					resultFileChannel.transferFrom(blk, resultFileChannel.size(), blk.size());
					blk.close();
				}
				resultFileChannel.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			// Parts are deleted only after every transfer has succeeded; an earlier return leaves
			// them on disk.
			for (int i = 0; i < filePaths.length; i++) {
				files[i].delete();
			}
			return true;
		}

		/**
		 * Collects the files in inputdir whose names pass NameUtils.isSegmentName, sorts them
		 * numerically and writes the list with FileUtils.writeConcatList to outfile/temp.txt. If
		 * the directory cannot be listed, nothing matches or the write fails, it sets state 5002
		 * and notifies the listener.
		 */
		public void mergeTsFiles(String inputdir, String outfile) {
			File inputFile = new File(inputdir);
			String listfile;
			String opfile;
			listfile = outfile + File.separator + "temp.txt";
			ScreenUtils.logInfo("Sam videoMerge2 1="+listfile);
			File listFile = new File(outfile, "target");
			opfile = outfile + ".mp4";
			ScreenUtils.logInfo("Sam videoMerge2 2="+opfile);
			File[] files = inputFile.listFiles();
			List<String> baseNames = new ArrayList<String>();
			if(files == null){
				M3u8Downloader.this.state = 5002;
				if(M3u8Downloader.this.listener != null){
					M3u8Downloader.this.listener.onStateChanged(M3u8Downloader.this.task, M3u8Downloader.this.state);
				}
				return ;
			}
			for (int i = 0; i < files.length; i++) {
				File cff = files[i];
				if(cff.isDirectory()){
					continue;
				}
				else
				{
					String n = files[i].getName();
					if(NameUtils.isSegmentName(n)){
						baseNames.add(n);
					}
				}
			}
			if(baseNames.size() == 0){
				M3u8Downloader.this.state = 5002;
				if(M3u8Downloader.this.listener != null){
					M3u8Downloader.this.listener.onStateChanged(M3u8Downloader.this.task, M3u8Downloader.this.state);
				}
				return ;
			}
			// Names are compared as numbers, so "10" sorts after "9" rather than before "2".
			Collections.sort(baseNames, new Comparator()
			{
				@Override
				public int compare(Object arg0, Object arg1)
				{
					String str1 = (String) arg0;
					String str2 = (String) arg1;
					return (int) (Long.parseLong(str1) - Long.parseLong(str2));
				}
			});
			List<String> slist = new ArrayList<String>();
			Iterator<String> iterator = baseNames.iterator();
			while(iterator.hasNext()){
				slist.add(iterator.next());
			}
			try {
				FileUtils.writeConcatList(slist, listfile);
			} catch (IOException e) {
				M3u8Downloader.this.state = 5002;
				if(M3u8Downloader.this.listener != null){
					M3u8Downloader.this.listener.onStateChanged(M3u8Downloader.this.task, M3u8Downloader.this.state);
				}
			}
			new File(opfile).exists();
		}

		private SegmentThread(File dir)
		{
			this.dir = dir;
		}

		/**
		 * Takes segments one at a time. Each one already on disk is only counted; otherwise the
		 * key, when needed, and the segment are downloaded with retries, then the segment is
		 * decrypted and renamed to its index. After the queue is empty, the finishing logic below
		 * runs.
		 */
		@Override
		public void run()
		{
			SegmentInfo info = null;
			while (isLive()) {
				// String literals are interned, so every worker locks the same "signal" object
				// here and at the finish counter.
				synchronized("signal")
				{
					info = null;
					if (!M3u8Downloader.this.segments.isEmpty())
					{
						info = (SegmentInfo) M3u8Downloader.this.segments.remove(0);
					}
				}
				// An empty queue ends this worker's loop normally.
				if (info == null)
				{
					break;
				}

				// download
				File file = new File(this.dir, info.name);
				// A file that already carries the segment's index name counts as done, which lets
				// a restarted download skip finished parts.
				if (file.exists() == false)
				{
					while (isLive()) {
						try {
							// Download key if not already done
							if (info.key != null && info.key.keyBytes == null) {
								// Key bytes are cached on the KeyInfo, but parseSegments gives
								// each segment its own KeyInfo, so the key is fetched once per
								// encrypted segment.
								HttpURLConnection conn = (HttpURLConnection) new URL(info.key.keyUrl).openConnection();
								if (conn instanceof HttpsURLConnection) {
									// Passing null managers to init uses the platform's default
									// key and trust managers.
									SSLContext sc = SSLContext.getInstance("SSL");
									sc.init(null, null, new SecureRandom());
									((HttpsURLConnection) conn).setSSLSocketFactory(sc
											.getSocketFactory());
									((HttpsURLConnection) conn).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
								}
								conn.setConnectTimeout(8000);
								conn.setReadTimeout(8000);
								String k ;
								// Custom headers, when any were parsed, replace the default
								// User-Agent and keep-alive pair.
								if(M3u8Downloader.this.headers.size()>0) {
									for (Map.Entry<String, String> entry : M3u8Downloader.this.headers.entrySet()) {
										k = entry.getKey();
										String v = entry.getValue();
										conn.setRequestProperty(k, v);
									}
								}
								else {
									conn.setRequestProperty("User-Agent", AppConfig.USER_AGENT);
									conn.setRequestProperty("Connection", "keep-alive");
								}
								conn.connect();
								InputStream kis = conn.getInputStream();
								info.key.keyBytes = MediaUtils.readAllBytes(kis);
								kis.close();
								conn.disconnect();
							}

							// Download segment
							File f0 = new File(this.dir, MediaUtils.md5(info.url) + "f_tmp");
							HttpURLConnection con2 = (HttpURLConnection) new URL(info.url).openConnection();
							if (con2 instanceof HttpsURLConnection) {
								SSLContext sc = SSLContext.getInstance("SSL");
								sc.init(null, null, new SecureRandom());
								((HttpsURLConnection) con2).setSSLSocketFactory(sc.getSocketFactory());
								((HttpsURLConnection) con2).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
							}
							con2.setConnectTimeout(6000);
							con2.setReadTimeout(10000);
							String k ;
							if(M3u8Downloader.this.headers.size()>0) {
								for (Map.Entry<String, String> entry : M3u8Downloader.this.headers.entrySet()) {
									k = entry.getKey();
									String v = entry.getValue();
									// Range is dropped so that each request fetches the whole
									// segment.
									if (k.compareTo("Range") != 0) {
										con2.setRequestProperty(k, v);
									}
								}
							}
							else {
								con2.setRequestProperty("User-Agent", AppConfig.USER_AGENT);
								con2.setRequestProperty("Connection", "keep-alive");
							}
							con2.connect();

							int len = 0;
							byte[] buf = new byte[1024*20];
							InputStream is = null;
							FileOutputStream fos = null;
							try {
							is = con2.getInputStream();
							fos = new FileOutputStream(f0);
							// isLive is checked on every read, so a pause stops mid-segment and
							// leaves the temp file behind.
							while ((len = is.read(buf)) != -1 && isLive()) {
								fos.write(buf, 0, len);
								downloadedBytes2.addAndGet(len);
								if (retries != 0) retries = 0;
								synchronized("signal2")
								{
									long now = System.currentTimeMillis();
									// Throttled to about one report per second across workers;
									// after 3,000,000 bytes in 6,000 ms, the speed is 3,000,000 /
									// 6.0 = 500,000 bytes per second.
									if (now > lastProgressTime2 + 1000)
									{
										ScreenUtils.logInfo("Sam3 this ============> this = "+this);
										ScreenUtils.logInfo("Sam3 this ============> downloadCount = "+downloadedBytes2.get()+"this = "+this );
										lastProgressTime2 = now;
										downloadSpeed = (int)(downloadedBytes2.get() / ((now - startTime2) / 1000f));
										task.createdTime = completedSegments.get();
										task.position = totalSegments;
										if (listener != null)
										{
											listener.onProgress(task, totalBytes, downloadSpeed);
										}
									}
								}
							}
							is.close();
							con2.disconnect();
							fos.flush(); fos.close();
							} finally {
								if (fos != null) fos.close();
								if (is != null) is.close();
								con2.disconnect();
							}
							// After a stop, this segment is abandoned; the next start rebuilds the
							// queue from config and fetches it again.
							if (!isLive())
								break;
							if (cancelled2 == true)
								break;
							// Decrypts only when key bytes were fetched. The IV is taken from the
							// playlist or derived from the media sequence while the config is
							// built.
							if (info.key != null && info.key.keyBytes != null) {
								f0 = decryptFile(f0, info.key.keyBytes, hexToBytes(info.key.iv));
							}

							// Only a successful rename to the index name counts the segment; on
							// failure the temp file is deleted and the exception feeds the retry
							// logic below.
							if (f0.renameTo(file)) {
								completedSegments.addAndGet(1);
								synchronized ("signal2") {
									long now = System.currentTimeMillis();
									if (now > lastProgressTime2 + 1000) {
										lastProgressTime2 = now;
										downloadSpeed = (int)(downloadedBytes2.get() / ((now - startTime2) / 1000f));
										task.createdTime = completedSegments.get();
										task.position = totalSegments;
										if (listener != null) {
											listener.onProgress(task, totalBytes, downloadSpeed);
										}
									}
								}
								break;
							}
							if (f0.exists()) f0.delete();
							throw new RuntimeException("download file error");
						} catch (Exception e) {
							ScreenUtils.logInfo("Sam3 this ========================================>" + this);
							ScreenUtils.logInfo("Sam3 exception =" + e);
							ScreenUtils.logInfo("Sam3 count =" + retryCount);
							// Retries up to 300 consecutive failures 100 ms apart. After that,
							// running2 is cleared, which stops every other worker of this run, and
							// state 5002 is reported.
							if (retries++ < maxRetries) {
								try { Thread.sleep(100L); } catch (Exception ex) {}
								continue;
							}
							// A thread from an older run exits without changing shared state.
							if (generation != runGeneration) return;
							running2 = false;
							if (listener != null)
							{
								started = false;
								state = 5002;
								listener.onStateChanged(task, state);
							}
							return;
						}
					}
				}
				else
				{
					// segment already on disk
					synchronized("signal2")
					{
						// Segments found on disk are counted and reported every time, without the
						// one-second throttle.
						completedSegments.addAndGet(1);

						long now2 = System.currentTimeMillis();
						lastProgressTime2 = now2;
						downloadSpeed = (int)(downloadedBytes2.get() / ((now2 - startTime2) / 1000f));
						task.createdTime = completedSegments.get();
						task.position = totalSegments;
						if (listener != null)
						{
							listener.onProgress(task, totalBytes, downloadSpeed);
						}
					}
				}

				if (running2 == false)
					break;
				if (cancelled2 == true)
					break;
			}

			// the last worker to finish writes the playlist and joins the segments
			if (isLive() && !cancelled2)
			{
				synchronized("signal")
				{
					// Each live worker counts itself here; all but the last to arrive return
					// without merging.
					finishedThreads++;
					if (finishedThreads != threadCount2)
					{
						return;
					}
				}
				// cancel may set cancelled2 after the check above; in that case the directory is
				// removed and the listener gets completion callbacks instead of a merge.
				if (cancelled2 == true)
				{
					if (dir != null)
					{
						if (dir.exists() == true && FileUtils.deleteRecursively(dir))
						{
							if (listener != null)
							{
								listener.onCompleted(task, true);
							}
							totalBytes = 0;
						}
					}
					if (listener != null)
					{
						started = false;
						state = 5002;
						listener.onStateChanged(task, state);
						listener.onCompleted(task, false);
					}
					return;
				}

				if (running2 == false)
				{
					if (listener != null)
					{
						started = false;
						state = 5002;
						listener.onStateChanged(task, state);
					}
					return;
				}
				// Writes a local "playlist" once, with entries named by index and durations taken
				// from the config "d" values. Durations "10.0" and "8.5" give "#EXTINF:10.0," then
				// "0", followed by "#EXTINF:8.5," then "1"; write errors are ignored.
				try {
					if (new File(dir, "playlist").exists() == false)
					{
						FileOutputStream oss = new FileOutputStream(new File(dir, "playlist"));
						oss.write("#EXTM3U\r\n".getBytes("utf8"));
						if (playlistJson.has("#ext-x-targetduration"))
						{
							oss.write(("#EXT-X-TARGETDURATION:"+playlistJson.get("#ext-x-targetduration")+"\r\n").getBytes("utf8"));
						}
						if (playlistJson.has("as"))
						{
							JSONArray ts = playlistJson.getJSONArray("as");
							for (int i = 0; i < ts.length(); i++)
							{
								JSONObject tsInfo = ts.getJSONObject(i);
								String len = tsInfo.getString("d");
								String fileName = String.valueOf(i);
								oss.write(("#EXTINF:"+len+",\r\n").getBytes("utf8"));
								oss.write((fileName).getBytes("utf8"));
								oss.write(("\r\n").getBytes("utf8"));
							}
						}
						oss.write("#EXT-X-ENDLIST\r\n".getBytes("utf8"));
						oss.close();
					}
				}
				catch(Exception e)
				{
				}

				// Every playlist entry must exist as a file named by its index; the first one
				// missing aborts with state 5002.
				for (int i = 0; i < tsEntries.size(); i++)
				{
					TsEntry tss = tsEntries.get(i);
					File tsf = new File(dir, i + ".ts");
					if (new File(dir, String.valueOf(i)).exists() == false)
					{
						started = false;
						state = 5002;
						if (listener != null) listener.onStateChanged(task, state);
						return;
					}
					int index = tss.index;
				}
				task.typeMinor = 2006;
				if (listener != null)
				{
					listener.onStateChanged(task, state);
				}
				// Part paths are collected in playlist order (dir/0, dir/1, ...), which fixes the
				// order of the joined output.
				String[] ss = new String[tsEntries.size()];
				Iterator<TsEntry> lii = tsEntries.iterator();
				int ai = 0;
				while (lii.hasNext())
				{
					ss[ai] = lii.next().path;
					ai++;
				}
				// Counts only bytes read in this run, and this value becomes task.length.
				totalBytes = downloadedBytes2.get();
				// The setting selects between a byte-level join through mergeFiles and the
				// list-writing path in mergeTsFiles. Both then update the task record with the
				// .mp4 path, report 5003 and delete the segment directory.
				if(!AppSettings.getInstance().isM3u8MergeMod()){
					if (!mergeFiles(ss,dir.getAbsolutePath() + ".mp4"))
					{
						started = false;
						state = 5002;
						if (listener != null) listener.onStateChanged(task, state);
						return;
					}
					DownloadManager.removeCompleted(task);
					task.typeMajor = 2000;
					task.state = 3;
					task.typeMinor = 2001;
					task.path = dir.getAbsolutePath() + ".mp4";
					task.length = totalBytes;
					DownloadManager.resumeTask(task);
					state = 5003;
					if (listener != null)
					{
						listener.onStateChanged(task, state);
					}
					deleteRecursive(dir.getAbsoluteFile());
				}
				else{
					mergeTsFiles(dir.getAbsolutePath(), dir.getAbsolutePath());
					DownloadManager.removeCompleted(task);
					task.typeMajor = 2000;
					task.state = 3;
					task.typeMinor = 2001;
					task.path = dir.getAbsolutePath() + ".mp4";
					task.length = totalBytes;
					DownloadManager.resumeTask(task);
					state = 5003;
					if (listener != null)
					{
						listener.onStateChanged(task, state);
					}
					deleteRecursive(dir.getAbsoluteFile());
				}
				return;
			}
			// Reached when the loop ended after a stop; stale threads stay silent, and the current
			// run reports state 5002.
			if (generation != runGeneration) return;
			started = false;
			state = 5002;
			if (listener != null) listener.onStateChanged(task, state);
		}
	}

	/**
	 * One download job: the segment URL, its playlist index as a file name, and its key, which is
	 * null when the segment is not encrypted.
	 */
	private class SegmentInfo
	{
		public String url;
		public String name;
		public KeyInfo key;
	}

	/**
	 * Key reference for a segment. keyUrl and iv come from config, and keyBytes is filled the
	 * first time a worker needs it.
	 */
	private class KeyInfo extends JSONObject
	{
		public String keyUrl;
		public byte[] keyBytes;
		public String iv;
	}

	/**
	 * One playlist entry, kept for every entry including repeated URLs; path is task.path/index
	 * and is used for the existence check and the merge order.
	 */
	private class TsEntry
	{
		public String path;
		public KeyInfo key;
		public int index;
		private TsEntry()
		{
			this.index = -2;
		}
	}

	/**
	 * Stays 0 until the merge, when it takes the bytes downloaded in the run, and is passed to
	 * onProgress.
	 */
	private long totalBytes;
	/**
	 * Request headers parsed from task.listHeaderParams with Range removed; cleared and rebuilt on
	 * every playlist run.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private ArrayList<TsEntry> tsEntries = new ArrayList<TsEntry>();
	/**
	 * Thread count comes from app settings for subscriptions; otherwise it is task.threadNum when
	 * positive and 1 when not.
	 */
	public M3u8Downloader(MediaType.DownloadItem task)
	{
		super(task);
		finishedThreads = 0;
		maxRetries = 300;
		retryCount = 0;
		completedSegments = new AtomicLong(0);
		downloadedBytes2 = new AtomicLong(0);
		threadCount2 = 1;
		running2 = true;
		cancelled2 = false;
		started = false;
		totalBytes = 0;
		startMillis = 0;
		state = 5002;
		downloadSpeed = 0;
		new AtomicInteger(0);

		if (AppSettings.getInstance().isSubscription())
		{
			threadCount2 = AppSettings.getInstance().getThreadNumber();
		}
		else
		{
			if(task.threadNum>0){
				threadCount2 = task.threadNum;
			}else{
				threadCount2 = 1;
			}
		}
	}

	/**
	 * Stops workers through the flags. Only in state 5003 or 5002 is task.path deleted at once,
	 * and onCompleted(true) fires only when that deletion succeeds.
	 */
	@Override
	public void cancel() {

		this.running2 = false;
		this.cancelled2 = true;
		if(this.state == 5003 || this.state == 5002){
			File path = new File(task.path);
			if(path.exists() == true){
				if(FileUtils.deleteRecursively(path) == true){
					if(listener != null)listener.onCompleted(task, true);
				}
			}
		}
	}

	private long startMillis;
	private int downloadSpeed;

	/**
	 * In state 5001 speed is computed live from startMillis, so 2,000,000 bytes after 4,000 ms
	 * gives 500,000; in other states the last value stored by a worker is returned.
	 */
	@Override
	public int getSpeed() {
		if(state == 5001){
			long elapsedMillis = System.currentTimeMillis() - startMillis;
			return (int) (downloadedBytes2.get() / (elapsedMillis/1000f));
		}
		return downloadSpeed;
	}

	@Override
	public int getStatus() {
		return state;
	}

	@Override
	public long getDownloadedSize() {
		return downloadedBytes2.get();
	}

	private int state ;

	/**
	 * Does nothing after cancel or while a run is active. The generation is bumped before the task
	 * checks; a null path reports onError code 10, and otherwise the thread reports 5001 and
	 * starts a PlaylistThread.
	 */
	@Override
	public void start4() {
		if (this.cancelled2) {
			return;
		}
		if (this.started) {

		}
		else{
			this.started = true;
			this.running2 = true;
			this.runGeneration++;
			if(this.task == null){
				return;
			}
			if(this.task.path == null){
				if(this.listener != null)
					this.listener.onError(this.task, 10);
				this.started = false;
				return;
			}
			this.state = 5001;
			if(this.listener != null)this.listener.onStateChanged(task,5001);
			cancelled2 = false;
			totalBytes = 0;
			downloadSpeed = 0;
			startMillis = System.currentTimeMillis();
			PlaylistThread pt = new PlaylistThread();
			pt.start();
		}
	}

	/**
	 * Clears the run flags only; workers stop at their next read or segment boundary, and state is
	 * left unchanged.
	 */
	@Override
	public void pause() {
		if (this.cancelled2) {
			return;
		}
		this.running2 = false;
		this.started = false;
	}

	private class PlaylistThread extends Thread {

		Boolean retryAllowed = Boolean.valueOf(true);
		private final int generation = runGeneration;
		PlaylistThread() {
		}

		/**
		 * Builds a fresh queue with one SegmentInfo per distinct URL, where the first occurrence
		 * wins and names the file, plus a TsEntry for every entry. URLs a, b, a give a queue of
		 * 0:a and 1:b with paths .../0, .../1 and .../2. Any JSON error returns null.
		 */
		private ArrayList<TsEntry> parseSegments(JSONArray ts)
		{
			try {
				segments = new ArrayList<SegmentInfo>();
				int i = 0;
				HashSet<String> exists = new HashSet<String>();
				ArrayList<TsEntry> tss = new ArrayList<TsEntry>();
				for (i = 0; i < ts.length(); i++) {
					JSONObject pair = (JSONObject) ts.getJSONObject(i);
					// Each config entry stores its URL under a key equal to its own index.
					String url = pair.getString("" + i);

					if (exists.contains(url) == false) {
						exists.add(url);
						SegmentInfo info = new SegmentInfo();
						info.url = url;
						info.name = String.valueOf(i);
						if (pair.has("key")) {
							// The key marker must be an integer, or the exception makes the whole
							// parse return null.
							pair.getInt("key");
							KeyInfo keyInfo = new KeyInfo();
							keyInfo.iv = pair.getString("iv");
							keyInfo.keyUrl = pair.getString("url");
							info.key = keyInfo;
						}
						M3u8Downloader.this.segments.add(info);
					}
					TsEntry ttp = new TsEntry();
					if (pair.has("key")) {
						KeyInfo keyInfo = new KeyInfo();
						keyInfo.iv = pair.getString("iv");
						keyInfo.keyUrl = pair.getString("url");
						ttp.key = keyInfo;
					}
					ttp.path = M3u8Downloader.this.task.path + File.separator + String.valueOf(i);
					tss.add(ttp);
				}
				M3u8Downloader.this.totalSegments = M3u8Downloader.this.segments.size();
				return tss;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public void run() {
			int durationSeconds = 0;
			try{
				ScreenUtils.logInfo("m3u8 downloader was start...");
				/*create dir*/
				File dir = new File(task.path);
				int count = 0;
				if(dir.exists() == false){
					dir.mkdirs();
				}

				// Counts files in the directory apart from the bookkeeping names, for an early
				// progress estimate on resume.
				File[] files = dir.listFiles();
				if(files != null)
				{
					for(File file:files)
					{
						if(file.isFile())
						{
							String filenName = file.getName();
							if(!filenName.equalsIgnoreCase("om3u8") && !filenName.equalsIgnoreCase("config")
									&& !filenName.equalsIgnoreCase("file_count") && !filenName.equalsIgnoreCase("f_tmp") && !filenName.equalsIgnoreCase("playlist"))
								count++;
						}
					}
				}
				// segment count saved by an earlier parse
				File fileCount = new File(dir,"file_count");
				if(fileCount.exists()) {
					BufferedReader bufferedReader = new BufferedReader(new FileReader(fileCount));
					String nextLine = bufferedReader.readLine();
					bufferedReader.close();
					// With parts present and a saved count, it reports count+1 out of the saved
					// total at once; with no count file it reports a fixed 5 out of 100.
					if(count>0&&!nextLine.isEmpty())
					{
						task.createdTime = count+1;
						task.position = Integer.valueOf(nextLine);
						downloadSpeed = 100;
						if (listener != null) {
							listener.onProgress(task, totalBytes, downloadSpeed);
						}
					}
				}
				else
				{
					task.createdTime = 5;
					task.position = 100;
					downloadSpeed = 100;
					if (listener != null) {
						listener.onProgress(task, totalBytes, downloadSpeed);
					}
				}
				// Header pairs are separated by "[this<>map<>list]" and name from value by
				// "[=+v+=]". When the outer split returns null, the whole string is read as one
				// pair, and Range is always left out.
				headers.clear();
				if(task.listHeaderParams != null && task.listHeaderParams.length() > 0)
				{
					String[] hs = MediaUtils.splitString(task.listHeaderParams, "[this<>map<>list]", false);
					if(hs != null){
						for(int i=0;i<hs.length;i++){
							String hh = hs[i];
							String[] nvs = MediaUtils.splitString(hh, "[=+v+=]", false);
							if(nvs[0].compareTo("Range") == 0){
							}
							else{
								headers.put(nvs[0], nvs[1]);
							}
						}
					}
					else{
						String[] nvs = MediaUtils.splitString(task.listHeaderParams, "[=+v+=]", false);
						if(nvs[0].compareTo("Range") == 0){
						}
						else{
							headers.put(nvs[0], nvs[1]);
						}
					}
				}
				File  om3u8  = new File(dir, "om3u8");
				String playlistUrl = task.url;
				// The playlist is downloaded only when om3u8 or config is missing, so a resumed
				// task reuses the cached copies.
				if(om3u8.exists() == false || new File(dir, "config").exists() == false){
					HttpURLConnection conn;
					if (task.url.startsWith("http://"))
					{
						conn = (HttpURLConnection)new URL(task.url).openConnection();
					}
					else  if (task.url.startsWith("https://"))
					{
						conn = (HttpsURLConnection)new URL(task.url)
								.openConnection();
					}
					else{
						conn = null;
					}
					conn.setConnectTimeout(8000);
					conn.setReadTimeout(8000);
					if(task.listHeaderParams != null && task.listHeaderParams.length() > 0){
						if(M3u8Downloader.this.headers.size()>0) {
							for (Map.Entry<String, String> entry : M3u8Downloader.this.headers.entrySet()) {
								String k = entry.getKey();
								String v = entry.getValue();
								conn.setRequestProperty(k, v);

							}
						}
					}
					else {
						conn.setRequestProperty("User-Agent", AppConfig.USER_AGENT);
					}
					conn.connect();
					InputStream fis = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(om3u8);
					byte[] buf = new byte[1024*10];
					int len = 0;
					while((len = fis.read(buf))!=-1){
						fos.write(buf, 0, len);
					}
					fis.close();conn.disconnect();
					fos.flush();fos.close();

					// a master playlist points to the variant playlist on the line after #EXT-X-STREAM-INF
					BufferedReader br = null;
					br = new BufferedReader(new FileReader(om3u8));
					String hs = br.readLine();
					String hp = MediaUtils.getUrlScheme(task.url);
					String hu = task.url;
					String hx = hu.substring(0, hu.lastIndexOf('/') + 1);
					String tt  = (hp==null?"":hp);
					String textPrivate = tt+"://"+MediaUtils.getUrlHost(task.url);

					boolean stream = false;
					// Stops at the first line after a STREAM-INF tag; if there is none, hs ends up
					// null and om3u8 is kept as a media playlist.
					while(hs != null){
						if(stream){
							if(!hs.startsWith("http://") && !hs.startsWith("https://")){
								if(hs.indexOf("/") != 0){
									hs=hx + hs;
								}
								else{
									hs = textPrivate + hs;
								}
							}
							break;
						}
						if(hs.trim().toUpperCase().startsWith("#EXT-X-STREAM-INF")){
							stream = true;
						}
						hs = br.readLine();
					}
					br.close();
					if(hs != null){
						HttpURLConnection conn2;
						if (hs.startsWith("http://"))
						{
							conn2 = (HttpURLConnection)new URL(hs).openConnection();
						}
						else  if (hs.startsWith("https://"))
						{
							conn2 = (HttpsURLConnection)new URL(hs)
									.openConnection();
						}
						else{
							conn2 = null;
						}
						conn2.setConnectTimeout(8000);
						conn2.setReadTimeout(8000);
						if(headers.size()>0) {
							for (Map.Entry<String, String> entry : headers.entrySet()) {
								String k = entry.getKey();
								String v = entry.getValue();
								if(k.compareTo("Range") == 0){
								}
								else{
									conn2.setRequestProperty(k, v);
								}
							}
						}
						else {
							conn2.setRequestProperty("User-Agent", AppConfig.USER_AGENT);
						}
						conn2.connect();
						InputStream fis2 = conn2.getInputStream();
						// The variant overwrites om3u8, and playlistUrl switches to it so that
						// segment and key URIs resolve against the variant's location.
						FileOutputStream fos2 = new FileOutputStream(om3u8);
						int len2 = 0;
						while((len2 = fis2.read(buf))!=-1){
							fos2.write(buf, 0, len2);
						}
						fis2.close();conn2.disconnect();
						fos2.flush();fos2.close();
						playlistUrl = hs;

					}
				}
				File config = new File(dir, "config");
				// Parses om3u8 into JSON whose "as" array holds entries with the URL under the
				// index key, "d" for duration, and "key", "url" and "iv" when encrypted. config
				// and file_count are written only at #EXT-X-ENDLIST; a playlist without it throws
				// into the retry path.
				if(config.exists() == false){
					String ll = MediaUtils.getUrlScheme(playlistUrl);
					String hostp = MediaUtils.getUrlHost(playlistUrl);
					String baseUrl = playlistUrl.substring(0, playlistUrl.lastIndexOf('/') + 1);
					String tt  = (ll==null?"":ll);
					String origin = tt+"://"+hostp;
					BufferedReader br = new BufferedReader(new FileReader(om3u8));
					int segmentIndex = 0;
					JSONObject as = null;
					JSONArray tkeys = null;
					String  mediaSequence = null;
					boolean ended = false;
					KeyInfo currentKey = null;
					String line = br.readLine();
					while(line != null){
						String lowerLine = line.trim().toLowerCase();
						if(lowerLine.equals("#extm3u")){
							as = new JSONObject();
						}
						else if(lowerLine.startsWith("#ext-x-media-sequence")){
							mediaSequence = line.substring(lowerLine.indexOf(":")+1);
						}
						else if(lowerLine.equals("#ext-x-endlist")){
							if(as != null){
								if(tkeys != null){
									as.put("as", tkeys);
									File countFile = new File(dir,"file_count");
									FileOutputStream countOut = new FileOutputStream(countFile);
									countOut.write(String.valueOf(tkeys.length()).getBytes("utf8"));
									countOut.flush();
									countOut.close();
								}
								FileOutputStream cfg = new FileOutputStream(config);
								cfg.write(as.toString().getBytes("utf8"));
								cfg.close();
							}
							ended = true;
						}
						else if(lowerLine.startsWith("#ext-x-key:")){
							// Fields are read by position: the first must contain METHOD=, and
							// NONE clears the current key. A quoted URI is read from the second
							// field, and the third, with "IV=" removed, keeps any 0x prefix for
							// hexToBytes to strip.
							String[] o = line.split(",");
							if(o.length > 0 && o[0].contains("METHOD=")){
								if(!o[0].contains("NONE")){
									currentKey = new KeyInfo();
									if(o.length > 1 && o[1].startsWith("URI")){
										String keyUrl = o[1].substring(o[1].indexOf("\"")+1, o[1].lastIndexOf("\""));
										if(!keyUrl.startsWith("http")){
											if(!keyUrl.startsWith("/")){
												keyUrl=baseUrl + keyUrl;
											}
											else{
												keyUrl = origin + keyUrl;
											}
										}
										currentKey.keyUrl = keyUrl;
									}
									if(o.length > 2 && o[2].startsWith("IV")){
										currentKey.iv = o[2].replace("IV=", "");
									}
								}
								else{
									currentKey = null;
								}
							}
						}
						else if(lowerLine.startsWith("#extinf")){
							// The line after #EXTINF is taken as the URI, skipping one
							// #EXT-X-PROGRAM-DATE-TIME line. An entry followed by #EXT-X-BYTERANGE
							// is dropped, and an empty URI line aborts the parse.
							JSONObject one = null;
							if(tkeys == null){
								tkeys = new JSONArray();
							}
							one = new JSONObject();
							String lastLine = br.readLine();
							if(!lastLine.startsWith("#EXT-X-BYTERANGE")){
								if(lastLine.startsWith("#EXT-X-PROGRAM-DATE-TIME")){
									lastLine = br.readLine();
								}
								if(TextUtils.isEmpty(lastLine)){
									throw new RuntimeException("parse error");
								}

								// "#EXTINF:9.5," gives o[1] "9.5,", which loses its last character
								// and splits to "9.5". A duration line containing a second colon
								// gives more than two parts and no "d" value.
								String[] o = line.split(":");
								if(o != null){
									if(o.length == 2){
										String[] pp = o[1].substring(0,o[1].length()-1).split(",");
										try{
											// Adds each duration times 1000, so 9.5 adds 9500; a
											// duration that fails to parse resets the running
											// total to 0.
											durationSeconds += (int)(Double.parseDouble(pp[0]) * 1000);
										}
										catch(Exception e)
										{
											durationSeconds = 0;
										}
										one.put("d", pp[0]);
									}
									if(!lastLine.startsWith("http")){
										if(!lastLine.startsWith("/")){
											lastLine=baseUrl + lastLine;
										}
										else{
											lastLine = origin + lastLine;
										}
									}
									one.put("" + segmentIndex, lastLine);
									segmentIndex++;
									if(currentKey != null){
										one.put("key", 1);
										one.put("url", currentKey.keyUrl);
										// Without an explicit IV, the IV is the media sequence
										// plus the entry's index as 32 hex digits: sequence 100
										// and the third entry give 102, written as "000…0066".
										one.put("iv", currentKey.iv != null ? currentKey.iv : String.format("%032x", (mediaSequence == null ? 0 : Long.parseLong(mediaSequence.trim())) + segmentIndex - 1));
									}
									tkeys.put(one);
								}
							}
						}
						line = br.readLine();
					}
					br.close();
					if(!ended){
						throw new RuntimeException("illegal format:no end");
					}
					// Total duration is saved on the task record only on the run that builds the
					// config.
					task.duration = MediaUtils.formatShortDuration(durationSeconds);
					DownloadManager.updateTaskRecord(task);
				}

				// config is read back on every run, whether it was just written or cached, and
				// becomes playlistJson.
				FileInputStream fis = new FileInputStream(config);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024*20];
				int len = 0;
				while((len = fis.read(buf)) != -1){
					baos.write(buf, 0, len);
				}
				fis.close();
				baos.flush();
				byte[] bss = baos.toByteArray();
				baos.close();
				playlistJson = new JSONObject(new String(bss,"utf8"));
				new ArrayList<TsEntry>();
				if(playlistJson.has("as")){
					JSONArray ts = playlistJson.getJSONArray("as");
					M3u8Downloader.this.tsEntries = parseSegments(ts);
				}
				// A null result from parseSegments stops the download without a retry.
				if(M3u8Downloader.this.tsEntries == null){
					retryCount = 0;
					running2 = false;
					M3u8Downloader.this.state = 5002;
					if(M3u8Downloader.this.listener != null){
						M3u8Downloader.this.listener.onStateChanged(M3u8Downloader.this.task, M3u8Downloader.this.state);
					}
					return ;
				}
				// A run superseded during playlist work quits here, before starting any workers.
				if (generation != runGeneration) return;
				M3u8Downloader.this.startTime2 = System.currentTimeMillis();
				M3u8Downloader.this.lastProgressTime2 = M3u8Downloader.this.startTime2;
				M3u8Downloader.this.completedSegments.set(0);
				M3u8Downloader.this.downloadedBytes2.set(0);
				M3u8Downloader.this.speed2 = 0;
				M3u8Downloader.this.statusText = "";
				M3u8Downloader.this.finishedThreads = 0;

				// Each worker is wrapped in a new Thread and started, all sharing one queue and
				// one set of counters.
				for (int i = 0; i < M3u8Downloader.this.threadCount2; i++) {
					Thread wt = new Thread(new M3u8Downloader.SegmentThread(dir));
					wt.start();
				}
			}catch(Exception e)
			{
				// Any failure in the playlist phase restarts the whole run up to 300 times, 300 ms
				// apart, by clearing started and calling start4. After that, the counter is reset
				// and state 5002 is reported.
				if(retryCount++ < maxRetries){
					ScreenUtils.logInfo("count = "+retryCount);
					if(retryAllowed == true){
						try{Thread.sleep(300);}catch(Exception e2){}
						M3u8Downloader.this.started = false;
						ScreenUtils.logInfo("M3U8Downloader.this.go()");
						M3u8Downloader.this.start4();
						return ;
					}

				}
				M3u8Downloader.this.started = false;
				retryCount = 0;
				running2 = false;
				M3u8Downloader.this.state = 5002;
				if(M3u8Downloader.this.listener != null){
					M3u8Downloader.this.listener.onStateChanged(M3u8Downloader.this.task, M3u8Downloader.this.state);
				}
			}
		}
	}
}
