/*
 * Full-screen viewer opened by an intent. The "type" extra selects a picture gallery, built from
 * the names, optional thumbnail and directory extras, or a GIF pager, built from the paths extra.
 * Either one opens at the "index" extra. Tapping a picture closes the viewer. Only the gallery is
 * released in onDestroy.
 */
package freevideo.video.downloader.videodownloaderforinstagram.primary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import app.browser.GalleryView;
import app.browser.GifPagerView;

public class LookPicture extends Activity {

	private LookPicture self;

	private GalleryView pictureViewer;

	private GifPagerView gifViewer;

	private int startIndex;
	private String[] thumbPaths;
	private String[] pictureNames;
	private String[] gifPaths;
	private String picturesDir;
	private boolean showPageNumber = true;

	private void showPictures(){
		pictureViewer = new GalleryView(self, 10006);
		pictureViewer.set_can_zoom(true);
		pictureViewer.set_loop(true);
		// The page number is shown unless the sender passed show_page_number as false.
		if(showPageNumber){
			pictureViewer.set_show_page_number(10004);
		}
		pictureViewer.set_listen_eventer(new GalleryView.GalleryListener() {
			@Override
			public void onPageSelected(int pos) {
			}

			@Override
			public void onItemTapped(int pos, GalleryView.ImageItem item) {
				// Any tap on a picture closes the whole viewer.
				finish();
			}

			@Override
			public void onEmpty() {
			}

			@Override
			public void onItemRemoved(int pos) {
			}
		});
		setContentView(pictureViewer);

		ArrayList<GalleryView.ImageItem> items = new ArrayList<GalleryView.ImageItem>();
		// pictureNames sets the item count; thumbPaths may be null, but when given it needs at
		// least as many entries as pictureNames.
		for(int n=0;n<pictureNames.length;n++){
			items.add(new GalleryView.ImageItem(thumbPaths == null ? null : thumbPaths[n], pictureNames[n], picturesDir, null));
		}
		pictureViewer.setItems(items, startIndex);
	}

	private void showGif(){
		// Without a paths extra no content view is set and the activity stays empty.
		if(gifPaths == null){
			return;
		}

		gifViewer = new GifPagerView(this);
		ArrayList<String> items = new ArrayList<String>();
		for(int n=0;n<gifPaths.length;n++){
			items.add(gifPaths[n]);
		}
		gifViewer.setGifs(items, startIndex);
		setContentView(gifViewer);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		// The type extra must be present; values other than picture and gif set no content view.
		if (type.equals("picture")) {
			startIndex = intent.getIntExtra("index", 0);
			// The thumbnail key is spelled "thums", and senders must use that exact key.
			thumbPaths = intent.getStringArrayExtra("thums");
			pictureNames = intent.getStringArrayExtra("names");
			picturesDir = intent.getStringExtra("dir");
			showPageNumber = intent.getBooleanExtra("show_page_number", true);
			showPictures();
		}else if (type.equals("gif")) {
			startIndex = intent.getIntExtra("index", 0);
			gifPaths = intent.getStringArrayExtra("paths");
			showGif();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(pictureViewer != null){
			pictureViewer.release();
		}
	}
}
