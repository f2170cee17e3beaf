/*
 * Shows the storage page full-screen: a SlideFlipper padded below the status bar hosts a
 * StoreView, and the activity finishes when either the flipper's callback or the store view's
 * finishListener fires.
 */
package freevideo.video.downloader.videodownloaderforinstagram.primary;

import android.os.Bundle;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import app.apk.list.StoreView;
import app.browser.SlideFlipper;
import app.ui.Callback;
import app.ui.CompletionCallback;
import app.ui.ScreenUtils;

import lion.CLActivity;

public class AcyStorage extends CLActivity {

	private SlideFlipper contentView;

	private StoreView pageView;

	private final CompletionCallback finishListener = new CompletionCallback() {
		@Override
		public void onComplete() {
			AcyStorage.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int statusBarHeight = ScreenUtils.getStatusBarHeight(getWindow());

		contentView = new SlideFlipper(this, new Callback() {
			@Override
			public void call() {
				AcyStorage.this.finish();
			}
		});
		contentView.setBackgroundColor(getResources().getColor(R.color.bg_main));
		// A top padding equal to the status bar height keeps the page content below the status bar
		// instead of under it.
		contentView.setPadding(0, statusBarHeight, 0, 0);
		setContentView(contentView);

		pageView = new StoreView(this, contentView, finishListener);
		contentView.addView(pageView);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
