/*
 * Full-screen activity that plays one video, either from a local file path or, in m3u8 mode,
 * through an embedded HTTP server that serves a playlist and segment files from the download
 * storage directory. All player and UI changes go through a single main-looper Handler keyed by
 * the M_WHAT codes. MediaPlayer listeners and click listeners only post messages. The handler
 * creates the player, toggles play and pause, polls progress every 500 ms and shows or hides the
 * top and control bars. onCreate starts the server (m3u8 mode) and builds the layout before the
 * first INITPLAYER message runs, because that message needs rootLayout and the view fields. The
 * player is released on completion, error and destroy, and a later play click builds it again.
 */
package freevideo.video.downloader.videodownloaderforinstagram.primary;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import app.browser.ProgressSeekBar;
import app.config.AppConfig;
import app.download.DownloadManager;
import app.ui.Callback;
import app.ui.ScreenUtils;
import app.ui.ToastUtil;
import app.ui.ViewFactory;

import app.widget.BackButton;

import net.zentelor.HttpRequest;
import net.zentelor.HttpResponse;
import net.zentelor.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LookVideo extends Activity {

	/**
	 * Message codes for the handler below: AUTO_STEP is a progress tick that re-posts itself, and
	 * SHOW, HIDE and RESUME_MENU control whether the bars are visible.
	 */
	private static final int M_WHAT_INITPLAYER = 1001;
	private static final int M_WHAT_START_PLAY = 1002;
	private static final int M_WHAT_STOP_PLAY = 1003;
	private static final int M_WHAT_AUTO_STEP = 1004;
	private static final int M_WHAT_ON_LOADING = 1005;
	private static final int M_WHAT_END_LOADING = 1006;
	private static final int M_WHAT_COMPLETE = 1007;
	private static final int M_WHAT_SHOW_MENU = 1010;
	private static final int M_WHAT_HIDE_MENU = 1011;
	private static final int M_WHAT_RESUME_MENU = 1012;
	
	/**
	 * Created only in m3u8 mode; releaseServer stops it from onDestroy.
	 */
	private HttpServer server;
	
	/**
	 * Passed to MediaPlayer.setDataSource; in file mode onCreate first checks that it exists on
	 * disk.
	 */
	private String path;
	private Context context;
	private FrameLayout rootLayout;
	private LinearLayout controlBar;
	private FrameLayout topBar;
	private ImageView playButton;
	private TextView currentTimeView;
	private TextView durationView;
	private ProgressSeekBar seekBar;

	/**
	 * True between START_PLAY and STOP_PLAY or COMPLETE; when false, the AUTO_STEP loop ends and
	 * SHOW_MENU arms no auto-hide.
	 */
	private boolean playing;
	/**
	 * Set by the info listener between buffering start and end; while true, play/pause clicks and
	 * seek releases are ignored.
	 */
	private boolean buffering;
	private boolean menuVisible;
	private String title;
	/**
	 * Length in milliseconds, read after prepare; the time label, the seek bar and the seek clamp
	 * all use it.
	 */
	private int duration;
	
	/**
	 * Bound to the main looper, so every message updates views on the UI thread, whichever thread
	 * posted it.
	 */
	private android.os.Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			// Releases any earlier player, including the one made in buildLayout, and builds a
			// fresh one; prepare() blocks until the source is ready, so start() follows directly.
			if (what == M_WHAT_INITPLAYER) {
				try {
					if (player != null) {
						player.release();
					}
					player = new MediaPlayer();
					player.setOnCompletionListener(completionListener);
					player.setOnErrorListener(errorListener);
					player.setOnPreparedListener(preparedListener);
					player.setOnBufferingUpdateListener(bufferingListener);
					player.setDataSource(path);
					surfaceView = new SurfaceView(context);
					surfaceView.setLayoutParams(ScreenUtils.newFrameLayoutParams(-1, -1, Gravity.FILL));
                    surfaceView.getHolder().addCallback(surfaceCallback);
					// Index 0 places the video under the top and control bars that rootLayout
					// already holds.
					rootLayout.addView(surfaceView, 0);
					player.prepare();
					player.start();
				}
				catch (Exception e) {
					// Any failure during setup ends the activity.
					ScreenUtils.logError("voide start play error:" + e.toString(), e);
					stopAndFinish();
				}
				// Kept in its own try so that reading the duration and updating labels after a
				// failed setup cannot throw out of handleMessage.
				try {
					duration = player.getDuration();
					currentTimeView.setText(formatTime(player.getCurrentPosition()));
					durationView.setText(formatTime(duration));
					seekBar.setRatio(0, duration);
					handler.sendEmptyMessage(M_WHAT_START_PLAY);
				}
				catch (Exception e) {	
				}
			}
			else if (what == M_WHAT_START_PLAY) {
				playing = true;
				player.start();
				playButton.setBackgroundResource(R.mipmap.icon_music_pause);
				// Starts the progress loop and shows the bars; because playing is now true, this
				// also arms the 5 s auto-hide.
				handler.sendEmptyMessage(M_WHAT_AUTO_STEP);
				handler.sendEmptyMessage(M_WHAT_SHOW_MENU);
			}
			else if (what == M_WHAT_STOP_PLAY) {
				playing = false;
				player.pause();
				playButton.setBackgroundResource(R.mipmap.icon_music_play);
				// Keeps the bars on screen while paused and cancels any pending auto-hide.
				handler.sendEmptyMessage(M_WHAT_RESUME_MENU);
			}
			else if (what == M_WHAT_AUTO_STEP) {
				// The loop ends by itself once playback stops or the player is gone.
				if (!playing) {
					return;
				}
				if (player == null) {
					return;
				}
				int currentPosition = player.getCurrentPosition();
				currentTimeView.setText(formatTime(currentPosition));
				seekBar.setRatio(currentPosition, duration);
				seekBar.set_buff_data(bufferPercent);
				// Re-posts every 500 ms; for example, at 61500 ms the label reads 01:01.
				handler.sendEmptyMessageDelayed(M_WHAT_AUTO_STEP, 500);
			}
			else if (what == M_WHAT_ON_LOADING) {
				buffering = true;
				playButton.setBackgroundResource(R.mipmap.icon_music_play);
			}
			else if (what == M_WHAT_END_LOADING) {
				buffering = false;
				playButton.setBackgroundResource(R.mipmap.icon_music_pause);
			}
			else if (what == M_WHAT_COMPLETE) {
				// The player is released and nulled, so the next play click posts INITPLAYER and
				// rebuilds it from path.
				playing = false;
				player.stop();
				player.release();
				player = null;
				playButton.setBackgroundResource(R.mipmap.icon_music_play);
				rootLayout.removeView(surfaceView);
				handler.sendEmptyMessage(M_WHAT_RESUME_MENU);
			}
			else if (what == M_WHAT_SHOW_MENU) {
				ScreenUtils.logInfo("on show menu");
				menuVisible = true;
				controlBar.setVisibility(View.VISIBLE);
				topBar.setVisibility(View.VISIBLE);
				// Drops any older hide timer, so repeated taps restart the 5 s count instead of
				// stacking timers.
				handler.removeMessages(M_WHAT_HIDE_MENU);
				if (playing) {
					handler.sendEmptyMessageDelayed(M_WHAT_HIDE_MENU, 5000);
				}
			}
			else if (what == M_WHAT_HIDE_MENU) {
				ScreenUtils.logInfo("on hide menu");
				menuVisible = false;
				controlBar.setVisibility(View.INVISIBLE);
				// The top bar becomes GONE but the control bar only INVISIBLE, so the control bar
				// keeps its layout space.
				topBar.setVisibility(View.GONE);
			}
			else if (what ==M_WHAT_RESUME_MENU) {
				// Unlike SHOW_MENU, no hide timer is armed, so the bars stay until the user taps.
				handler.removeMessages(M_WHAT_HIDE_MENU);
				menuVisible = true;
				controlBar.setVisibility(View.VISIBLE);
				topBar.setVisibility(View.VISIBLE);
			}
		}
	};

	private MediaPlayer player;
	private SurfaceView surfaceView;
	/**
	 * Latest buffering percentage from the player; each AUTO_STEP tick draws it on the seek bar.
	 */
	private int bufferPercent = 0;
	/**
	 * Read from the "m3u8" intent extra; it starts the embedded server and skips the file-exists
	 * check.
	 */
	private boolean m3u8Mode = false;


	private void releaseServer() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Canonical paths resolve .. and symlinks first; the appended separator stops a sibling such
	 * as /data/dl2/x from passing for base /data/dl.
	 */
	private static boolean isInsideDir(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Converts milliseconds to [h:]mm:ss. 3725000 gives h=1 with 125000 ms left, so m=2 and s=5,
	 * giving 1:02:05; 65000 gives 01:05 with no hour part.
	 */
	private String formatTime(int duration) {
		StringBuffer s = new StringBuffer();
		int h = duration / 3600000;
		if (h > 0) {
			s.append(h);
			s.append(':');
		}
		// h is reused to hold the milliseconds left within the current hour.
		h = duration % (3600 * 1000);
		int m = h / 60000;
		if (m < 10) {
			s.append(0);
			s.append(m);
			s.append(':');
		}
		else {
			s.append(m);
			s.append(':');
		}
		int s2 = (h % 60000) / 1000;
		if (s2 < 10) {
			s.append(0);
			s.append(s2);
		}
		else {
			s.append(s2);
		}
		return s.toString();
	}

	/**
	 * Releases and detaches the player if there is one, then finishes; setup failures and the
	 * error listener both end up here.
	 */
	private void stopAndFinish() {
		if (null != player) {
			player.release();
			player = null;
			rootLayout.removeView(surfaceView);
		}
		finish();
	}

	/**
	 * Builds the view tree in z-order: the black root, then the translucent top bar with back
	 * button and title, then the bottom control bar with play button, current time, seek bar and
	 * duration.
	 */
	private void buildLayout() {

		rootLayout = new FrameLayout(context);
		rootLayout.setBackgroundColor(Color.BLACK);
		// A tap anywhere on the background toggles the bars.
		rootLayout.setClickable(true);
		rootLayout.setOnClickListener(toggleMenuListener);
		setContentView(rootLayout);
		
		// INITPLAYER releases this player and creates the one that actually receives the data
		// source.
		player = new MediaPlayer();
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		player.setOnPreparedListener(preparedListener);
		player.setOnBufferingUpdateListener(bufferingListener);
		
		topBar = ViewFactory.createFrameLayout(context, ScreenUtils.newFrameLayoutParams(-1, ScreenUtils.dpToPxInt(38), Gravity.TOP), (int) 0x66000000, null);
		rootLayout.addView(topBar);
		
		BackButton backBtn = new BackButton(context, new Callback() {
			
			@Override
			public void call() {
				finish();
			}
		});
		
		FrameLayout.LayoutParams params = ScreenUtils.newFrameLayoutParams(-2, -2, Gravity.LEFT|Gravity.CENTER_VERTICAL);
		topBar.addView(backBtn, params);
		
		// The side margins keep the centred title clear of the back button.
		params = ScreenUtils.newFrameLayoutParamsWithMargins(-2, -2, Gravity.CENTER, ScreenUtils.dpToPxInt(80), 0, ScreenUtils.dpToPxInt(60), 0);
		TextView tv = ViewFactory.createTextView(context, params, title, 0xffd0d0d0, 12, null);
		topBar.addView(tv);
		
		controlBar = ViewFactory.createLinearLayout(context, ScreenUtils.newFrameLayoutParams(-1, -2, Gravity.BOTTOM), 0, null);
		controlBar.setBackgroundColor(0x88000000);
		controlBar.setPadding(ScreenUtils.dpToPxInt(8), ScreenUtils.dpToPxInt(4), ScreenUtils.dpToPxInt(8), ScreenUtils.dpToPxInt(4));
		controlBar.setGravity(Gravity.CENTER_VERTICAL);
		rootLayout.addView(controlBar);

		LinearLayout.LayoutParams lparams = ScreenUtils.newLinearLayoutParams(ScreenUtils.dpToPxInt(26), ScreenUtils.dpToPxInt(26));
		playButton = ViewFactory.createImageView(context, lparams, null, playPauseListener);
		playButton.setBackgroundResource(R.mipmap.icon_music_play);
		controlBar.addView(playButton);
		
		currentTimeView = new TextView(context);
		lparams = ScreenUtils.newLinearLayoutParamsWithMargins(-2, -2, ScreenUtils.dpToPxInt(8), 0, ScreenUtils.dpToPxInt(8), 0);
		currentTimeView.setLayoutParams(lparams);
		currentTimeView.setTextColor(Color.WHITE);
		currentTimeView.setTextSize(14);
		currentTimeView.setText(formatTime(0));
		controlBar.addView(currentTimeView);
		
		seekBar = new ProgressSeekBar(context, seekListener);
		// Weight 1 gives the seek bar all the width left between the two time labels.
		lparams = ScreenUtils.newWeightedLinearLayoutParams(-2, -1, 1);
		seekBar.setLayoutParams(lparams);
		// Seeking stays off until onPrepared enables it.
		seekBar.setClickable(false);
		controlBar.addView(seekBar);
		
		durationView = new TextView(context);
		lparams = ScreenUtils.newLinearLayoutParamsWithMargins(-2, -2, ScreenUtils.dpToPxInt(8), 0, ScreenUtils.dpToPxInt(8), 0);
		durationView.setLayoutParams(lparams);
		durationView.setTextColor(Color.WHITE);
		durationView.setTextSize(14);
		durationView.setText(formatTime(0));
		controlBar.addView(durationView);
	}
	
	private View.OnClickListener toggleMenuListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (menuVisible) {
				handler.sendEmptyMessage(M_WHAT_HIDE_MENU);
			}
			else {
				handler.sendEmptyMessage(M_WHAT_SHOW_MENU);
			}
		}
		
	};
	
	private ProgressSeekBar.ProgressListener seekListener = new ProgressSeekBar.ProgressListener() {
		
		@Override
		public void onProgressChanged(float percent) {
			// Dragging keeps the bars visible without arming auto-hide.
			handler.sendEmptyMessage(M_WHAT_RESUME_MENU);
		}
		
		@Override
		public void onProgressReleased(float percent) {
			// Seeks only while playing and not buffering.
			if (buffering || !playing) {
				return;
			}
			// Clamps the target to 3 s from either end. With duration 60000, a percent of 0.02
			// gives 1200, which is raised to 3000; 0.99 gives 59400, which is lowered to 57000.
			int pos = (int) (duration * percent);
			int s3 = 3 * 1000;
			if (pos < s3) {
				pos = s3;
			}
			else if (pos > duration - s3) {
				pos = duration - s3;
			}
			player.seekTo(pos);
            handler.sendEmptyMessage(M_WHAT_SHOW_MENU);
		}
	};
	
	private View.OnClickListener playPauseListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// After completion or an error the player is null, so the button rebuilds it instead
			// of toggling.
			if (player == null) {
				handler.sendEmptyMessage(M_WHAT_INITPLAYER);
				return;
			}
			if (buffering) {
				return;
			}
			if (playing) {
				handler.sendEmptyMessage(M_WHAT_STOP_PLAY);
			}
			else {
				handler.sendEmptyMessage(M_WHAT_START_PLAY);
			}
		}
	};
	
	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		
		@Override
		public void onPrepared(MediaPlayer mp) {
			ScreenUtils.logInfo("on prepared*****************************");
			seekBar.setClickable(true);
			adjustVideoSize();
			// The info listener is attached only once the player is prepared, so buffering events
			// before that point are not seen.
			mp.setOnInfoListener(infoListener);
		}
	};
	
	private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
		
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			// buffering is set here directly, so the click and seek guards see it before the
			// posted message updates the icon.
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
				buffering = true;
				handler.sendEmptyMessage(M_WHAT_ON_LOADING);
			}
			else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
				buffering = false;
				handler.sendEmptyMessage(M_WHAT_END_LOADING);
			}
			return true;
		}
	};
	
	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning true tells MediaPlayer the error was handled, so it does not also call the
			// completion listener.
			if (player == null) {
				return true;
			}
			ScreenUtils.logInfo("on error:" + what + ":" + extra);
			// The player is nulled here, so stopAndFinish skips its own release and only finishes.
			player.release();
			player = null;
			ToastUtil.show(context, "无法播放此视频,请重试", false);
			stopAndFinish();
			return true;
		}
	};
	
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			ScreenUtils.logInfo("on completion");
			handler.sendEmptyMessage(M_WHAT_COMPLETE);
		}
	};
	
	private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
		
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Only stored here; the next AUTO_STEP tick draws it.
			bufferPercent = percent;
		}
	};

	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			ScreenUtils.logInfo("on surface destoryed");
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			ScreenUtils.logInfo("on surface created");
			// Attaches the display once the surface exists, which happens after INITPLAYER adds
			// the view.
			player.setDisplay(holder);
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			ScreenUtils.logInfo("on surface changed:" + width + "/" + height);
		}
	};
	
	
	/**
	 * Serves /m3u8/<dir>/plist as that directory's playlist file and /m3u8/<dir>/<name> as a
	 * segment file, both from under the download storage directory; any other URI gets no body
	 * from this handler.
	 */
	private void startServer() {
		
		server = new HttpServer(new HttpServer.ServerEvents() {
			
			@Override
			public void onStop() {
				ScreenUtils.logInfo("on hs exit");
			}
			
			@Override
			public void onStart() {
				ScreenUtils.logInfo("on hs start");
			}
			
			@Override
			public void handle(HttpRequest request, HttpResponse response) throws Exception {
				if (!request.uri.startsWith("/m3u8")) {
					return;
				}
				ScreenUtils.logInfo("req uri:" + request.uri);
				// For /m3u8/abc/seg1.ts, the second slash is at index 5 and the last at 9, so dir
				// is abc and f is seg1.ts.
				String dir = request.uri.substring(request.uri.indexOf('/', request.uri.indexOf('/') + 1) + 1, request.uri.lastIndexOf('/'));
				String f = request.uri.substring(request.uri.lastIndexOf('/') + 1);
				ScreenUtils.logInfo("dir:" + dir);
				ScreenUtils.logInfo("f:" + f);
				// reject paths that climb out of the download directory
				if (dir.contains("..")) {
					return;
				}
				File d = DownloadManager.getStorage().getDirByType(2000);
				File fdir = new File(d, dir);
				ScreenUtils.logInfo("fdir:" + fdir.getAbsolutePath());
				if (!fdir.exists()) {
					return;
				}
				// The name plist maps to the fixed file named playlist in that directory.
				if (f.equals("plist")) {
					File plist = new File(fdir, "playlist");
					if (!plist.exists() || !isInsideDir(d, plist)) {
						return;
					}
					response.setStatus(HttpResponse.StatusCode.Code_200);
					response.setContentType("application/x-mpegurl");
					// The length is sent before the body, and the whole file is then streamed in 8
					// KB chunks.
					response.setContentLength(String.valueOf(plist.length()));
					response.send();
					OutputStream os = response.getOutputStream();
					FileInputStream fis = new FileInputStream(plist);
					try {
					byte[] b = new byte[8 * 1024];
					while (true) {
						int count = fis.read(b);
						if (count == -1) {
							break;
						}
						os.write(b, 0, count);
					}
					}
					finally {
						fis.close();
					}
					ScreenUtils.logInfo("发送清单完毕");
				}
				else {
					// Any range is only logged; the full file is always sent with status 200.
					if (request.range != null) {
						ScreenUtils.logInfo("range:" + request.range.start + "-" + request.range.end);
					}
					File ts = new File(fdir, f);
					ScreenUtils.logInfo("ts:" + ts.getAbsolutePath());
					// The file must exist, be a regular file and pass isInsideDir, so a name that
					// resolves outside the storage directory gets nothing.
					if (!ts.exists() || !ts.isFile() || !isInsideDir(d, ts)) {
						return;
					}
					response.setStatus(HttpResponse.StatusCode.Code_200);
					response.setContentType("video/mp2ts");
					response.setContentLength(String.valueOf(ts.length()));
					response.send();
					OutputStream os = response.getOutputStream();
					FileInputStream fis = new FileInputStream(ts);
					try {
					byte[] b = new byte[8 * 1024];
					while (true) {
						int count = fis.read(b);
						if (count == -1) {
							break;
						}
						os.write(b, 0, count);
					}
					}
					finally {
						fis.close();
					}
					ScreenUtils.logInfo("发送TS完毕:" + f);
				}
			}
		});
		server.start();
        try {
            // Holds the calling thread for 200 ms after starting; in m3u8 mode onCreate then waits
            // another 300 ms before INITPLAYER opens the stream.
            Thread.sleep(200);
        }
        catch (Exception e) {
		}
	}
	
	/**
	 * Fits the video to the screen while keeping its aspect ratio. A 1280x720 video on a 1080x1920
	 * screen gives r1≈1.185 and r2=0.375, so r=1.185 and the surface is 1080x607, centred.
	 */
	private void adjustVideoSize() {
		if (player == null) {
			return;
		}
		float vw = (float) player.getVideoWidth();
        float vh = (float) player.getVideoHeight();
        // A width or height of 0 means the size is not known yet, so the layout is left unchanged.
        if (vw == 0 || vh == 0) {
        	return;
        }
        float cw = (float) ScreenUtils.getScreenWidth(context);
        float ch = (float) ScreenUtils.getScreenHeight(context);
        float r1 = vw / cw;
        float r2 = vh / ch;
        float r = (r1 > r2)?r1 : r2;
        float w = vw / r;
        float h = vh / r;
        surfaceView.setLayoutParams(ScreenUtils.newFrameLayoutParams((int) w, (int) h, Gravity.CENTER));
        // Shows the bars again; the auto-hide is armed only while playing.
        if (playing) {
        	handler.sendEmptyMessage(M_WHAT_SHOW_MENU);
        }
        else {
        	handler.sendEmptyMessage(M_WHAT_RESUME_MENU);
        }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change can change the screen's width and height, so the fit is
		// recomputed.
		adjustVideoSize();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// Keeps the screen on while this activity's window is showing.
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		m3u8Mode = getIntent().getBooleanExtra("m3u8", false);
		title = getIntent().getStringExtra("name");
		path = getIntent().getStringExtra("path");
		// In file mode only, a missing file ends the activity before any view or player exists.
		if (!m3u8Mode && !new File(path).exists()) {
			ToastUtil.show(context, context.getResources().getString(R.string.tip_file_not_exists2), true);
			finish();
			return;
		}
		if (m3u8Mode) {
			startServer();
		}
		buildLayout();
		if (m3u8Mode) {
			// The extra 300 ms in m3u8 mode gives the server more time to start before the player
			// makes its first request.
			handler.sendEmptyMessageDelayed(M_WHAT_INITPLAYER, 300);
		}
		else {
			handler.sendEmptyMessage(M_WHAT_INITPLAYER);
		}
		// The first auto-hide is armed here, whatever the playback state.
		handler.sendEmptyMessageDelayed(M_WHAT_HIDE_MENU, 5000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScreenUtils.logInfo("on destory");
		// Stops the progress loop; other queued messages stay in the queue.
		handler.removeMessages(M_WHAT_AUTO_STEP);
		if (null != player) {
			player.release();
			player = null;
		}
		if (m3u8Mode) {
			releaseServer();
		}
	}

	@Override
	protected void onPause() {
        super.onPause();
		if (player != null && player.isPlaying()) {
			// Simulates a click: with playing true it posts STOP_PLAY, so the pause also updates
			// the button and the bars.
			playPauseListener.onClick(null);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The callback resumes a paused player through the same click path.
		AppConfig.runAfterRestart(this, new Callback() {
			
			@Override
			public void call() {
				if (player != null && !player.isPlaying()) {
					playPauseListener.onClick(null);
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		adjustVideoSize();
	}
}
