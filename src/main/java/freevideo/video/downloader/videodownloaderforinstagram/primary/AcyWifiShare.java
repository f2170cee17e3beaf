/*
 * Runs a screen that starts and stops the SerWifiShare server and shows the http address to open
 * from another device. While the activity is resumed, handler polls the Wi-Fi and hotspot state
 * every 3 seconds through refreshWifiState. That method shows contentLayout only once an address
 * exists. Before starting, the password row lets the user set an optional access password of up to
 * six characters, which toggleClickListener passes to SerWifiShare.startServer. serviceRunning is
 * set from the server callbacks on the main looper and decides whether the button starts or stops
 * the server and whether the password can still be edited.
 */
package freevideo.video.downloader.videodownloaderforinstagram.primary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import app.download.DownloadManager;

import app.browser.ToggleSwitch;

import app.ui.Callback;
import app.ui.InputDialog;
import app.ui.PopupDialog;
import app.ui.ScreenUtils;
import app.ui.StatusCallback;
import app.ui.ToastUtil;
import app.ui.ValueChecker;
import app.ui.ViewFactory;

import app.config.AppConfig;

import app.widget.BackButton;

import lion.CLActivity;

public class AcyWifiShare extends CLActivity {

	private BackButton backButton;
	private FrameLayout contentLayout;
	private ImageView stateIcon;
	private TextView stateText;
	private TextView pcInputHint;
	private TextView addressText;
	private LinearLayout passwordRow;
	private TextView accessTipText;
	private ToggleSwitch passwordSwitch;
	private Button startButton;
	private StateListDrawable startDrawable;
	private StateListDrawable stopDrawable;
	private PopupDialog loadingDialog;

	/**
	 * Same object as this, set at the start of onCreate; loadString and every listener read it.
	 */
	private CLActivity activity;

	/**
	 * Last IP read from the Wi-Fi connection info, as the platform's packed int; only the Wi-Fi
	 * branch of refreshWifiState updates it.
	 */
	private int ipAddress = 0;

	/**
	 * Null means no password; the dialog and switch listener reset it to null whenever the switch
	 * goes off or the input is blank.
	 */
	private String accessPassword = null;

	/**
	 * Becomes true only after startServer reports completion; while true the password is locked
	 * and the button stops the server.
	 */
	private boolean serviceRunning = false;

	/**
	 * Message 1000 drives polling: each one handled refreshes the state and schedules the next
	 * 3000 ms later, so a single message keeps the loop going until onPause removes it.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1000){
				refreshWifiState();
				sendEmptyMessageDelayed(1000, 3000);
			}
		}
	};

	private final View.OnClickListener passwordClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The password cannot change while the server runs, and can only be edited while the
			// switch is on.
			if(serviceRunning){
				return;
			}
			if(!passwordSwitch.get_check()){
				return;
			}
			// Input is capped at 6 characters and prefilled with the current password, if any.
			InputDialog.showWithMaxLength(activity, 6, new ValueChecker<String>() {
				@Override
				public boolean accept(String value, String reason) {
					accessPassword = value;
					// Blank or whitespace-only input counts as no password, so the switch is
					// turned back off to match.
					if(accessPassword == null || accessPassword.trim().isEmpty()){
						accessPassword = null;
						accessTipText.setText(loadString(R.string.tip_web_not_has_access_pwd));
						passwordSwitch.set_check(false);
					}else{
						accessTipText.setText(loadString(R.string.tip_web_has_access_pwd) + value);
					}
					return false;
				}

				@Override
				public void onFailed(int reason, String value) {
					// Cancelling keeps an existing password; with none, the switch reverts to off
					// so it never shows on without a password.
					if(accessPassword == null){
						passwordSwitch.set_check(false);
					}
				}
			}).setButtonTexts(activity.getResources().getString(R.string.yes), activity.getResources().getString(R.string.cancel)).showWithText(loadString(R.string.tip_web_enter_pwd), accessPassword);
		}
	};

	private final ToggleSwitch.CheckedChangeListener passwordSwitchListener = new ToggleSwitch.CheckedChangeListener() {
		@Override
		public void onCheckedChanged(ToggleSwitch tsb, boolean is_check) {
			// Switching on opens the password dialog at once; switching off drops the password.
			if(is_check){
				passwordClickListener.onClick(accessTipText);
			}else{
				accessPassword = null;
				accessTipText.setText(loadString(R.string.tip_web_not_has_access_pwd));
			}
		}
	};

	private final View.OnClickListener toggleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The server is not started until download storage has a root directory; otherwise a
			// toast explains and the state stays as it was.
			if(DownloadManager.getStorage() == null || DownloadManager.getStorage().getRootDir() == null){
				ToastUtil.show(activity, loadString(R.string.tip_web_file_init), true);
				return;
			}
			if(!serviceRunning){
				// The loading dialog stays up until one of the callbacks below dismisses it.
				loadingDialog.show();
				SerWifiShare.startServer(accessPassword, new StatusCallback() {
					@Override
					public void onStatus(int state, String reason) {
						// Both callbacks post their UI work through handler so it runs on the main
						// looper, whatever thread invokes them.
						handler.post(new Runnable() {
							@Override
							public void run() {
								serviceRunning = false;
								if(loadingDialog.isShowing()){
									loadingDialog.dismiss();
								}
								ToastUtil.show(activity, loadString(R.string.tip_web_service_fail), false);
								// On failure the screen keeps its stopped layout, with the back
								// button visible.
								backButton.setVisibility(View.VISIBLE);
							}
						});

					}

					@Override
					public void onComplete() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								serviceRunning = true;
								if(loadingDialog.isShowing()){
									loadingDialog.dismiss();
								}
								pcInputHint.setVisibility(View.VISIBLE);
								addressText.setVisibility(View.VISIBLE);
								// While running, the address replaces the password row and the
								// back button is hidden; the stop branch below reverses each of
								// these changes.
								passwordRow.setVisibility(View.GONE);
								startButton.setBackgroundDrawable(stopDrawable);
								startButton.setText(loadString(R.string.tip_web_service_stop));
								backButton.setVisibility(View.INVISIBLE);
							}
						});
					}
				});

				// Counted when a start is requested, before its outcome is known.
				AppConfig.countEvent("wifi share");
			}else{
				// Stopping is not awaited: the UI returns to its start layout right after
				// stopServer returns.
				SerWifiShare.stopServer();
				serviceRunning = false;
				startButton.setBackgroundDrawable(startDrawable);
				startButton.setText(loadString(R.string.tip_web_service_start));
				pcInputHint.setVisibility(View.GONE);
				addressText.setVisibility(View.GONE);
				passwordRow.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Callbacks do nothing; this connection pairs bindService in onCreate, whose BIND_AUTO_CREATE
	 * flag creates the service if needed, with unbindService in onDestroy.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come first, because loadString and the listeners built below read activity.
		this.activity = this;
		Intent serviceIntent = new Intent(this, SerWifiShare.class);
		bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

		int statusBarHeight = ScreenUtils.getStatusBarHeight(getWindow());

		LinearLayout contentView = new LinearLayout(activity);
		contentView.setBackgroundColor(getResources().getColor(R.color.bg_main));
		contentView.setPadding(0, statusBarHeight, 0, 0);
		contentView.setOrientation(LinearLayout.VERTICAL);
		setContentView(contentView);

		//titlebar
		ViewGroup.LayoutParams lp = ScreenUtils.newLayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(45));
		// A 45 dp title bar holds the back button on the left and the title centered.
		FrameLayout titleBar = ViewFactory.createFrameLayout(activity, lp, 0, null);
		contentView.addView(titleBar);

		backButton = new BackButton(activity, new Callback(){
			@Override
			public void call() {
				onBackPressed();
			}
		});

		lp = ScreenUtils.newFrameLayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER);
		titleBar.addView(backButton, lp);

		lp = ScreenUtils.newFrameLayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		TextView tv = ViewFactory.createTextView(activity, lp, activity.getResources().getText(R.string.wifi_share).toString(), 0xffd0d0d0, 18, null);
		titleBar.addView(tv);

		//split
		tv = ViewFactory.createPaddedTextView(activity, ScreenUtils.newLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2), 0xff444444);
		// A full-width bar 2 high separates the title bar from the state panel.
		contentView.addView(tv);

		//wifi state panel
		LinearLayout stateLayout = new LinearLayout(activity);
		stateLayout.setLayoutParams(ScreenUtils.newLinearLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		stateLayout.setOrientation(LinearLayout.VERTICAL);
		stateLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		contentView.addView(stateLayout);

		lp = ScreenUtils.newLinearLayoutParamsWithMargins(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0, ScreenUtils.dpToPxInt(60), 0, 0);
		stateIcon = ViewFactory.createImageView(activity, lp, null, null);
		stateIcon.setBackgroundResource(R.mipmap.wifi_gray);
		stateLayout.addView(stateIcon);

		lp = ScreenUtils.newLinearLayoutParamsWithMargins(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0, ScreenUtils.dpToPxInt(32), 0, 0);
		tv = ViewFactory.createTextView(activity, lp, loadString(R.string.tip_web_network_state), 0xffffffff, 23, null);
		stateLayout.addView(tv);

		lp = ScreenUtils.newLinearLayoutParamsWithMargins(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0, ScreenUtils.dpToPxInt(8), 0, 0);
		stateText = ViewFactory.createTextView(activity, lp, "", 0xffffffff, 16, null);
		stateLayout.addView(stateText);

		//content panel
		contentLayout = new FrameLayout(activity);
		// Weight 1 makes the content panel take the remaining height. Being a FrameLayout, it pins
		// the hint and address to its top and the password row and button to its bottom.
		contentLayout.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParamsWithMargins(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
				1, 0, ScreenUtils.dpToPxInt(26), 0, 0));
		contentView.addView(contentLayout);

		//pc input tip
		lp = ScreenUtils.newFrameLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		pcInputHint = ViewFactory.createTextView(activity, lp, loadString(R.string.tip_web_pc_input), 0xffeeeeee, 14, null);
		// Hidden until the server reports it has started.
		pcInputHint.setVisibility(View.GONE);
		contentLayout.addView(pcInputHint);

		//address
		lp = ScreenUtils.newFrameLayoutParamsWithMargins(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, ScreenUtils.dpToPxInt(26), 0, 0);
		addressText = ViewFactory.createTextView(activity, lp, "", 0xffffffff, 18, null);
		addressText.setVisibility(View.GONE);
		contentLayout.addView(addressText);

		//password
		passwordRow = new LinearLayout(activity);
		// The 78 dp bottom margin keeps the row above the 40 dp start button, which sits 18 dp
		// from the bottom.
		passwordRow.setLayoutParams(ScreenUtils.newFrameLayoutParamsWithMargins(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM, 0, 0, 0, ScreenUtils.dpToPxInt(78)));
		passwordRow.setOrientation(LinearLayout.HORIZONTAL);
		passwordRow.setGravity(Gravity.CENTER_VERTICAL);
		// Overriding draw paints only two 1-pixel lines, along the top and bottom edges, instead
		// of a color fill.
		passwordRow.setBackgroundDrawable(new ColorDrawable(){
			@Override
			public void draw(Canvas canvas) {
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
				p.setColor(0xff444444);
				canvas.drawLine(0, 0,
						canvas.getWidth(), 0, p);
				canvas.drawLine(0, canvas.getHeight() - 1,
						canvas.getWidth(), canvas.getHeight() - 1, p);
			}
		});
		passwordRow.setPadding(ScreenUtils.dpToPxInt(15), ScreenUtils.dpToPxInt(15),
				ScreenUtils.dpToPxInt(15), ScreenUtils.dpToPxInt(15));
		contentLayout.addView(passwordRow);

		lp = ScreenUtils.newWeightedLinearLayoutParamsWithMargins(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1, 0, 0, 0, 0);
		// Tapping the text also opens the password dialog, under the same checks as the switch.
		accessTipText = ViewFactory.createTextView(activity, lp, loadString(R.string.tip_web_not_has_access_pwd), 0xffffffff, 16, passwordClickListener);
		passwordRow.addView(accessTipText);

		passwordSwitch = new ToggleSwitch(activity, null);
		passwordSwitch.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(ScreenUtils.dpToPxInt(46),
				ScreenUtils.dpToPxInt(26), ScreenUtils.dpToPxInt(15), 0, 0, 0));
		passwordSwitch.set_check_listener(passwordSwitchListener);
		passwordRow.addView(passwordSwitch);

		//start button
		float[] outerR = {ScreenUtils.dpToPx(20), ScreenUtils.dpToPx(20), ScreenUtils.dpToPx(20),
				ScreenUtils.dpToPx(20), ScreenUtils.dpToPx(20), ScreenUtils.dpToPx(20), ScreenUtils.dpToPx(20), ScreenUtils.dpToPx(20)};
		RoundRectShape rr = new RoundRectShape(outerR, null, null);

		ShapeDrawable sd = new ShapeDrawable(rr);
		sd.getPaint().setColor(0xff4cd864);
		sd.getPaint().setStyle(Paint.Style.FILL);
		ShapeDrawable sdp = new ShapeDrawable(rr);
		sdp.getPaint().setColor(0xff22612d);
		sdp.getPaint().setStyle(Paint.Style.FILL);
		// Green when idle and darker green when pressed; stopDrawable below pairs red and dark red
		// the same way.
		startDrawable = ScreenUtils.createPressedStateDrawableFromDrawables(sd, sdp);

		sd = new ShapeDrawable(rr);
		sd.getPaint().setColor(0xfff31010);
		sd.getPaint().setStyle(Paint.Style.FILL);
		sdp = new ShapeDrawable(rr);
		sdp.getPaint().setColor(0xff7b0808);
		sdp.getPaint().setStyle(Paint.Style.FILL);
		stopDrawable = ScreenUtils.createPressedStateDrawableFromDrawables(sd, sdp);

		lp = ScreenUtils.newFrameLayoutParamsWithMargins(FrameLayout.LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPxInt(40),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, ScreenUtils.dpToPxInt(18));
		// Starts with the start look; the server callbacks switch it to stopDrawable and back.
		startButton = ViewFactory.createButton(activity, lp, loadString(R.string.tip_web_service_start), 0xffffffff, 16, startDrawable, toggleClickListener);
		startButton.setPadding(ScreenUtils.dpToPxInt(36), startButton.getPaddingTop(),
				ScreenUtils.dpToPxInt(36), startButton.getPaddingBottom());
		contentLayout.addView(startButton);

		loadingDialog = PopupDialog.createLoadingDialog(activity);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(serviceConnection);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing message 1000 stops polling while the screen is paused; onResume sends it again,
		// so the first refresh after resuming happens at once.
		handler.removeMessages(1000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.sendEmptyMessage(1000);
	}

	private String loadString(int id){
		return activity.getResources().getString(id);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		AppConfig.onWindowAttached(activity, null);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void refreshWifiState(){
		// type records the outcome: 0 no network, 1 Wi-Fi on with no address yet, 2 Wi-Fi with an
		// address, 3 hotspot on.
		int type = 0;
		int tmpIp = 0;
		String stateName = null;
		String address = null;
		try{
			WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if(!wifi.isWifiEnabled()){
				// hotspot state 13 means the access point is enabled
				Method method = wifi.getClass().getMethod("getWifiApState");
				int tmp = ((Integer)method.invoke(wifi)).intValue();
				if (tmp == 13) {
					type = 3;
					stateName = "AP";
					// In hotspot mode the address is Android's soft-AP gateway and is not read from the
					// interface.
					address = "192.168.43.1";
				}
			}else{
				WifiInfo wifiInfo = wifi.getConnectionInfo();
				tmpIp = wifiInfo.getIpAddress();
				ipAddress = tmpIp;
				// An IP of 0 means Wi-Fi is on but no address has been assigned yet.
				if(tmpIp == 0){
					type = 1;
					stateName = "waiting...";
				}else{
					type = 2;
					stateName = wifiInfo.getSSID();
					// The int stores the lowest byte first, so 0x0A01A8C0 gives 0xC0, 0xA8, 0x01,
					// 0x0A, which is 192.168.1.10. The & 0xff after each shift drops the sign bits
					// that >> copies in.
					address = (tmpIp & 0xff) + "." + ((tmpIp >> 8) & 0xff) + "." + ((tmpIp >> 16) & 0xff) + "." + ((tmpIp >> 24) & 0xff);
				}
			}
		}catch(Exception e){
		}

		if(type == 0){
			stateIcon.setBackgroundResource(R.mipmap.wifi_gray);
			stateText.setText(activity.getResources().getString(R.string.tip_open_wifi_ap));
			// Visibility is set only when it differs, so repeated polls leave an already hidden
			// panel untouched; hiding it also hides the start button.
			if(contentLayout.getVisibility() != View.GONE){
				contentLayout.setVisibility(View.GONE);
			}
		}else if(type == 1){
			stateIcon.setBackgroundResource(R.mipmap.wifi_gray);
			stateText.setText(stateName);
			if(contentLayout.getVisibility() != View.GONE){
				contentLayout.setVisibility(View.GONE);
			}
		}else if(type == 2 || type == 3){
			stateIcon.setBackgroundResource(R.mipmap.wifi_blue);
			stateText.setText(stateName);
			// The displayed URL always uses port 8200.
			addressText.setText("http://" + address + ":8200");
			if(contentLayout.getVisibility() != View.VISIBLE){
				contentLayout.setVisibility(View.VISIBLE);
			}
		}
	}
}
