/*
 * Shows the settings page full-screen: a SlideFlipper padded below the status bar hosts a
 * SettingsView, and the activity finishes when either the flipper's callback or the view's
 * finishListener fires.
 */
package freevideo.video.downloader.videodownloaderforinstagram.primary;

import android.os.Bundle;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import app.apk.list.SettingsView;
import app.browser.SlideFlipper;
import app.ui.Callback;
import app.ui.CompletionCallback;
import app.ui.ScreenUtils;

import lion.CLActivity;

public class AcySetting extends CLActivity {

	private SlideFlipper contentView;

	private SettingsView pageView;

	private final CompletionCallback finishListener = new CompletionCallback() {
		@Override
		public void onComplete() {
			AcySetting.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int statusBarHeight = ScreenUtils.getStatusBarHeight(getWindow());

		contentView = new SlideFlipper(this, new Callback() {
			@Override
			public void call() {
				AcySetting.this.finish();
			}
		});
		contentView.setBackgroundColor(getResources().getColor(R.color.bg_main));
		contentView.setPadding(0, statusBarHeight, 0, 0);
		setContentView(contentView);

		// The settings view gets the flipper it is added to next, together with the listener that
		// closes the screen.
		pageView = new SettingsView(this, contentView, finishListener);
		contentView.addView(pageView);
	}
}
