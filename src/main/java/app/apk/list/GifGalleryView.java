/*
 * Shows the files of a FileScanResult as a grid of thumbnails and lets the user open, select,
 * delete or export them. setData turns each file into a GifItem, and GifAdapter binds those items
 * to GifItemView cells. Cells ask a ThumbLoader for thumbnails, which come back through
 * loadCallback and are cached on the items under a memory budget that scales with screen density.
 * A long press toggles select mode, in which taps flip each item's selection and the bottom
 * SwipeDeleteView shows the count; confirming deletes the chosen files on a background thread,
 * then updates the lists on the presenter's handler. Detaching stops the loader, recycles the
 * cached bitmaps, empties the item list and resets selection.
 */
package app.apk.list;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import freevideo.video.downloader.videodownloaderforinstagram.R;
import freevideo.video.downloader.videodownloaderforinstagram.primary.LookPicture;

import app.browser.SlideFlipper;
import app.prefs.AppSettings;
import app.prefs.FileScanResult;
import app.ui.Callback;
import app.ui.PopupDialog;
import app.ui.PopupDialog2;
import app.ui.ScreenUtils;
import app.ui.ThumbLoader;
import app.ui.ToastUtil;
import app.ui.ViewFactory;
import app.ui2.CrashSafeGridView;
import app.ui2.ExportDialog;
import app.ui2.SwipeDeleteView;
import app.widget.BackButton;
import app.config.AppConfig;
import lion.CLActivity;

import java.io.File;
import java.util.ArrayList;

public class GifGalleryView extends LinearLayout implements SlideFlipper.FlipperPage {
	
	private CLActivity activity;
	private SlideFlipper presenter;
	private Callback deleteCallback;
	private FrameLayout container;
	private CrashSafeGridView gridView;
	private GifAdapter adapter;
	/**
	 * One entry per file, in the same order as dataSet.files; the delete path depends on that,
	 * removing the same index from both lists.
	 */
	private ArrayList<GifItem> items = new ArrayList<>();
	private ThumbLoader imageLoader;
	private FileScanResult dataSet;
	/**
	 * Set while the view is off the window so that late loader results are dropped instead of
	 * cached.
	 */
	private boolean detached = false;
	private int columns = 3;
	/**
	 * Pixel height given to every cell in bind; it stays 0 until the first changed layout.
	 */
	private int itemSize = 0;
	private boolean selectMode = false;
	/**
	 * Number of items whose selected flag is true, kept in step by the click listener; when a
	 * deselect brings it to zero, select mode ends.
	 */
	private int selectedCount = 0;
	private SwipeDeleteView selectBar;
	private ScaleAnimation showAnimation;
	/**
	 * Example: density 3.0 gives 3 * 1024 * 1024 * 8 = 25,165,824 bytes before off-screen
	 * thumbnails start being freed.
	 */
	private final int memoryLimit;
	/**
	 * Sum of getByteCount of the bitmaps held on items: added in loadCallback, taken off in
	 * releaseBitmap.
	 */
	private int memoryUsed;

	public GifGalleryView(CLActivity activity, SlideFlipper presenter, Callback deleteCallback) {
		super(activity);
		// thumbnail memory budget: 8 MB scaled by screen density
		memoryLimit = (int) (ScreenUtils.density * 1024 * 1024 * 8);
		memoryUsed = 0;
		this.activity = activity;
		this.presenter = presenter;
		this.deleteCallback = deleteCallback;
		this.initViews();
	}

	/**
	 * Builds a vertical column: a 45dp title bar with back button and centered title, a 2px
	 * divider, then a weighted FrameLayout holding the grid, its empty-state image and the hidden
	 * selection bar.
	 */
	private void initViews() {
		this.setOrientation(LinearLayout.VERTICAL);
		FrameLayout titleFrame = ViewFactory.createFrameLayout(activity, ScreenUtils.newLayoutParams(-1, ScreenUtils.dpToPxInt(45)), 0, null);
		this.addView(titleFrame);
		titleFrame.addView(new BackButton(activity, new Callback() {
			@Override
			public void call() {
				onBackKey();
			}
		}), ScreenUtils.newFrameLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT));
		titleFrame.addView(ViewFactory.createTextView(activity, ScreenUtils.newFrameLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER), activity.getResources().getText(R.string.store_gif).toString(), activity.getResources().getColor(R.color.font_txt_color), 18, null));
		this.addView(ViewFactory.createPaddedTextView(activity, ScreenUtils.newLayoutParams(-1, 2), activity.getResources().getColor(R.color.colorPrimary3)));
		container = new FrameLayout(activity);
		container.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParams(-1, -2, 1.0f));
		addView(container);
		ImageView empty = new ImageView(activity);
		empty.setLayoutParams(ScreenUtils.newFrameLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		empty.setBackgroundResource(R.mipmap.no_data);
		container.addView(empty);
		this.gridView = new CrashSafeGridView(activity);
		// Stops touches from being split across children, so two cells cannot be pressed at the
		// same time.
		this.gridView.setMotionEventSplittingEnabled(false);
		this. gridView.setLayoutParams(ScreenUtils.newFrameLayoutParams(-1, -1, Gravity.FILL));
		this. gridView.setCacheColorHint(0);
		// The grid shows the no-data image instead of itself whenever the adapter count is 0.
		this. gridView.setEmptyView(empty);
		this. gridView.setSelector(new ColorDrawable(0));
		int padding = ScreenUtils.dpToPxInt(4);
		this. gridView.setHorizontalSpacing(padding);
		this. gridView.setVerticalSpacing(padding);
		this. gridView.setPadding(padding, padding, padding, padding);
		this.adapter = new GifAdapter();
		this.gridView.setAdapter(this.adapter);
		container.addView(this.gridView);
		// Grows from 20% to full size around its own center; it is played each time select mode
		// turns on.
		this.showAnimation = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		this.showAnimation.setDuration(400L);
		this.selectBar = new SwipeDeleteView(activity, selectListener);
		this.selectBar.setLayoutParams(ScreenUtils.newFrameLayoutParamsWithMargins(
			ViewGroup.LayoutParams.WRAP_CONTENT, 
			ViewGroup.LayoutParams.WRAP_CONTENT, 
			Gravity.BOTTOM | Gravity.RIGHT, 
			0, 0, 
			ScreenUtils.dpToPxInt(22), 
			ScreenUtils.dpToPxInt(22)));
		this.selectBar.setVisibility(View.GONE);
		((FrameLayout)this.container).addView(this.selectBar);
		this.selectBar.measure(0, 0);
		selectBar.getMeasuredHeight();
	}
	
	/**
	 * Only a live bitmap is subtracted from memoryUsed and recycled; a null or already recycled
	 * one changes nothing, so a second call on the same item has no effect.
	 */
	private void releaseBitmap(GifItem item) {
		if(item != null && item.bitmap != null && !item.bitmap.isRecycled()) {
			memoryUsed -= item.bitmap.getByteCount();
			item.bitmap.recycle();
			item.bitmap = null;
		}
	}
	
	/**
	 * After this the grid has no entries until setData runs again, because the list itself is
	 * cleared and not just the bitmaps.
	 */
	private void releaseAll() {
		if(items == null) {
			return;
		}
		for(int i = 0; i < items.size(); i++) {
			releaseBitmap(items.get(i));
		}
		items.clear();
		ScreenUtils.logInfo("P_memory:" + memoryUsed);
	}

	/**
	 * Appends one item per file to whatever items already holds; a null data set or file list is
	 * stored but adds nothing and triggers no refresh.
	 */
	public void setData(FileScanResult dataSet) {
		this.dataSet = dataSet;
		if(this.dataSet != null && this.dataSet.files != null) {
			for (int i = 0; i < this.dataSet.files.size(); i++) {
				File file = this.dataSet.files.get(i);
				this.items.add(new GifItem(file.getName(), file.getAbsolutePath()));
			}
			this.adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackKey() {
		this.presenter.popView(this);
	}

	@Override
	public void onRevealed() {
	}

	@Override
	public void onCovered() {
	}

	@Override
	public void onShown() {
	}

	/**
	 * A fresh loader for 118dp square thumbnails is made on each attach, because detaching stops
	 * the previous one.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.imageLoader = new ThumbLoader(
			ScreenUtils.dpToPxInt(118),
			ScreenUtils.dpToPxInt(118));
		this.detached = false;	
		// The tip is posted 500 ms later, only when there is something to select and the
		// "type_item" pref is still unset; the dialog's callback sets that pref, after which the
		// tip no longer appears.
		if(this.items != null && this.items.size() != 0 && !AppSettings.getInstance().getBooleanPref("type_item")) {
			this.presenter.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					LinearLayout ly = new LinearLayout(activity);
					ly.setOrientation(LinearLayout.VERTICAL);
					ly.setGravity(Gravity.RIGHT);
					// Eight values, an x and y radius for each of the four corners, all 32 px.
					float[] outerR = new float[] { 32, 32, 32, 32, 32, 32, 32, 32 };
					RoundRectShape rr = new RoundRectShape(outerR, null, null);
					ShapeDrawable drawable = new ShapeDrawable(rr);
					drawable.getPaint().setColor(activity.getResources().getColor(R.color.colorPrimary2));
					drawable.getPaint().setStyle(Paint.Style.FILL);
					drawable.setPadding(ScreenUtils.dpToPxInt(12), ScreenUtils.dpToPxInt(12), ScreenUtils.dpToPxInt(12), ScreenUtils.dpToPxInt(12));
					TextView tv = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), activity.getResources().getString(R.string.tip_can_check), Color.WHITE, 14.0f, null);
					tv.setBackground(drawable);
					ly.addView(tv);
					PopupDialog2.show(ly, ScreenUtils.newFrameLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER), new Callback() {
						@Override
						public void call() {
							AppSettings.getInstance().setBooleanPref("type_item", true);
						}
					}).show();
				}
			} , 500L);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The loader is stopped and detached is set before bitmaps are released, so no result
		// arriving afterwards is cached on an item.
		imageLoader.clearQueue();
		imageLoader.stop();
		detached = true;
		releaseAll();
		// Visible cells still point at the now recycled bitmaps, so their image views are cleared.
		for (int i = 0; i < gridView.getChildCount(); i++) {
			View child = gridView.getChildAt(i);
			if(child instanceof GifItemView) {
				((GifItemView)child).thumbnail.setImageBitmap(null);
			}
		}
		// Selection is reset so that a reattached page starts in browse mode.
		selectMode = false;
		selectedCount = 0;
		selectBar.set_number(selectedCount);
		selectBar.snapExpanded(false); 
		selectBar.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs only on a size change. Example: if dpToPxInt(4) is 8, a 1080 px portrait width
		// gives 3 columns and (1080 - 8 * 4) / 3 = 349 px, and a 1920 px landscape width gives 4
		// columns and (1920 - 8 * 5) / 4 = 470 px.
		if (changed) {
			if(this.getWidth() > this.getHeight()) {
				this.columns = 4;
				this.gridView.setNumColumns(this.columns);
			}else {
				this.columns = 3;
				this.gridView.setNumColumns(this.columns);
			}
			int availableWidth = getWidth();
			int padding = ScreenUtils.dpToPxInt(4);
			this.itemSize = (availableWidth - (padding * (this.columns + 1))) / this.columns;
			this.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * getItem and getItemId return placeholders; cells read items directly by position.
	 */
	private class GifAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if(items == null) {
				return 0;
			}
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// A recycled cell keeps its listeners and children and is only rebound to the new
			// item.
			if(view == null) {
				view = new GifItemView(activity);
			}
			((GifItemView) view).bind(items.get(i));
			return view;
		}
	}

	private class GifItemView extends FrameLayout {

		private ImageView thumbnail;
		private ImageView checkMark;
		private GifItem item;

		public GifItemView(Context context) {	
			super(context);
			setClickable(true);
			// Width -1 fills the column; the height is replaced in bind.
			setLayoutParams(new AbsListView.LayoutParams(-1, -2));
			setLongClickable(true);
			setOnClickListener(clickListener);
			setOnLongClickListener(longClickListener);
			thumbnail = ViewFactory.createImageView(activity, ScreenUtils.newFrameLayoutParams(-1, -1, Gravity.FILL), null, null);
			thumbnail.setBackgroundColor(0xff888888);
			this.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			addView(thumbnail);
			this.checkMark = ViewFactory.createImageView(activity, ScreenUtils.newFrameLayoutParamsWithMargins(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				Gravity.BOTTOM | Gravity.RIGHT, 
				0, 0,
				ScreenUtils.dpToPxInt(3),
				ScreenUtils.dpToPxInt(3)), null, null);
			addView(this.checkMark);
		}

		/**
		 * Sets the cell's height to itemSize and shows the check mark only in select mode,
		 * choosing its image from the item's selected flag.
		 */
		public void bind(GifItem item) {
			this.item = item;
			AbsListView.LayoutParams params = (AbsListView.LayoutParams)getLayoutParams();
			params.width = -1;
			params.height = itemSize;
			setLayoutParams(params);
			if(selectMode) {
				checkMark.setVisibility(View.VISIBLE);
				if(item.selected){
					checkMark.setBackgroundResource(R.mipmap.comm_select_2);
				}else{
					checkMark.setBackgroundResource(R.mipmap.comm_select_1);
				}
			}else {
				checkMark.setVisibility(View.GONE);
			}
			// Clearing first keeps a recycled cell from showing the previous item's picture while
			// a new load is pending.
			this.thumbnail.setImageBitmap(null);
			if(this.item.bitmap != null) {
				this.thumbnail.setImageBitmap(this.item.bitmap);
			}else if(this.item.path != null && this.item.name != null && AppConfig.thumbDir != null) {
				// The item goes along as the extra value so that loadCallback can tell whether
				// this cell still shows it when the thumbnail arrives.
				imageLoader.load(item.path, AppConfig.thumbDir.getAbsolutePath(), this.item, loadCallback);
			}
		}
	}

	/**
	 * The result is handled on the presenter's handler, where the grid, items and memoryUsed are
	 * touched.
	 */
	private ThumbLoader.ThumbListener loadCallback = new ThumbLoader.ThumbListener() {
			@Override
			public void onLoaded(final String filePath, String thumbPath, final Bitmap thumb, final Object extra) {
				if(detached){
					return;
				}
				presenter.handler.post(new Runnable() {
					@Override
					public void run() {
						boolean flag = false;
						for (int i = 0; i < gridView.getChildCount(); i++) {
							View child = gridView.getChildAt(i);
							if(child instanceof GifItemView) {
								GifItemView item = (GifItemView)child;
								// The match needs the same GifItem object, the same path and no
								// cached bitmap yet, so a cell rebound to another item, or a
								// duplicate load, is not given this thumbnail.
								if(item.item == extra && item.item.path.equals(filePath) && item.item.bitmap == null) {
									item.item.bitmap = thumb;
									item.thumbnail.setImageBitmap(item.item.bitmap);
									flag = true;
									memoryUsed += thumb.getByteCount();
									ScreenUtils.logInfo("P_memory:" + memoryUsed);
									break;
								}
							}
						}	
						// over budget: free bitmaps of items that are off screen
						if(memoryUsed > memoryLimit) {
							int firstVisible = gridView.getFirstVisiblePosition();
							int lastVisible = gridView.getLastVisiblePosition();
							for (int i = items.size() - 1; i >= 0; i--) {
								if(i < firstVisible || i > lastVisible){
									GifItem item = items.get(i);
									releaseBitmap(item);
									if(memoryUsed < memoryLimit) {
										break;
									}
								}
							}
						}
						// A thumbnail no cell took is referenced nowhere, so it is recycled here.
						if(!flag) {
							thumb.recycle();
						}
					}
				});
			}

			@Override
			public void onFail(String filePath, Object extra) {
			}
		};

	private class GifItem {
		public Bitmap bitmap;
		public boolean selected = false;
		public String name;
		public String path;

		public GifItem(String name, String path) {
			this.name = name;
			this.path = path;
		}
	}
	
	/**
	 * In select mode a tap toggles the item's selection; deselecting the last one ends select mode
	 * and clears every flag. Otherwise it opens LookPicture with all paths in list order and the
	 * tapped item's index.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View p1) {
			if(selectMode) {
				if(!(p1 instanceof GifItemView)) {
					return;
				}
				GifItemView gifItem = (GifItemView)p1;
				gifItem.item.selected = !gifItem.item.selected;
				if(gifItem.item.selected) {
					gifItem.checkMark.setBackgroundResource(R.mipmap.comm_select_2);
					selectedCount++;
				} else {
					gifItem.checkMark.setBackgroundResource(R.mipmap.comm_select_1);
					selectedCount--;
					if(selectedCount == 0) {
						selectMode = false;
						selectBar.setExpanded(false);
						selectBar.setVisibility(View.GONE);
						for(int i = 0; i < items.size(); i++)  {
							items.get(i).selected = false;
						}
						adapter.notifyDataSetChanged();
					}
				}
				selectBar.set_number(selectedCount);
			} else {
				GifItem gifItem = ((GifItemView)p1).item;
				// A missing file only shows a toast; the item stays in the list.
				if(gifItem.path == null || !new File(gifItem.path).exists()) {
					ToastUtil.show(activity, activity.getResources().getString(R.string.tip_file_not_exists2), true);
					return;
				}
				if(!ScreenUtils.isClickAllowed()) {
					return;
				}
				Intent intent = new Intent();
				intent.setClass(activity, LookPicture.class);
				intent.putExtra("type", "gif");
				// GifItem does not override equals, so indexOf finds this exact object.
				intent.putExtra("index", items.indexOf(gifItem));
				String[] paths = new String[items.size()];
				for(int i = 0; i < paths.length; i++) {
					paths[i] = items.get(i).path;
				}
				intent.putExtra("paths", paths);
				activity.startActivity(intent);
			}
		}
	};
	
	/**
	 * Handles the selection bar: confirming deletes the selected files and cancelling leaves
	 * select mode.
	 */
	private SwipeDeleteView.ItemActionListener selectListener = new SwipeDeleteView.ItemActionListener() {
			@Override
			public void onCollapsedChanged(boolean isCollapsed) {
				if(isCollapsed) {
					selectBar.setExpanded(false);
				}
			}

			// The chosen items are gathered on the UI thread before the worker starts, so later
			// selection changes do not affect this delete.
			@Override
			public void onOkClicked() {
				final PopupDialog dialog = PopupDialog.createLoadingDialog(activity);
				dialog.show();
				final ArrayList<GifItem> chosen = new ArrayList<>();
				for (int i = 0; i < items.size(); i++) {
					if(items.get(i).selected) {
						chosen.add(items.get(i));
					}
				}
				// Lengths are read before deleting, because File.length returns 0 once the file is
				// gone; they are later subtracted from dataSet.size.
				final long[] lengths = new long[chosen.size()];
				// Counts the chosen entries the loop got through; if an exception stops it, only
				// those entries are removed from the lists.
				final int[] processed = new int[1];
				new Thread() {
					@Override
					public void run() {
						try {
							try {
								for (int i = 0; i < chosen.size(); i++) {
									GifItem item = chosen.get(i);
									File file = new File(item.path);
									long fileLen = file.length();
									lengths[i] = fileLen;
									if(file.exists()){
										if(file.delete()) {
											ScreenUtils.logInfo("delete file success");
											// The cached thumbnail is named after the source path
											// with '/' replaced by '_', for example /sdcard/a.gif
											// becomes _sdcard_a.gif in thumbDir.
											File thum = new File(AppConfig.thumbDir, item.path.replace('/', '_'));
											if(thum.exists()){
												if(thum.delete()) {
													ScreenUtils.logInfo("delete thum success");
												}
											}
										}
									}	
									// The entry is removed from dataSet and items on the handler
									// thread, even when the file was missing or the delete failed.
									processed[0] = i + 1;
								}
							} catch (Exception e) {
								ScreenUtils.logInfo("delete error:" + e.toString());
							}
						} finally {
							// Posted from finally, so the loading dialog is dismissed and select
							// mode ends even when the loop throws.
							presenter.handler.post(new Runnable() {
								@Override
								public void run() {
									for (int i = 0; i < processed[0]; i++) {
										GifItem item = chosen.get(i);
										// The index is looked up on every pass because each
										// removal shifts the ones after it. Example: with items A,
										// B, C, D and B, D chosen, removing B at 1 moves D from 3
										// to 2.
										int index = items.indexOf(item);
										if(index < 0) {
											continue;
										}
										dataSet.files.remove(index);
										dataSet.count--;
										dataSet.size -= lengths[i];
										releaseBitmap(item);
										items.remove(index);
									}
									// Called after the data set's files, count and size have been
									// updated.
									if(deleteCallback != null){
										deleteCallback.call();
									}
									dialog.dismiss();
									selectMode = false;
									selectedCount = 0;
									selectBar.setVisibility(View.GONE);
									selectBar.setExpanded(false);
									adapter.notifyDataSetChanged();
								}
							});
						}
					}
				}.start();
			}

			@Override
			public void onCancelClicked() {
				selectMode = false;
				selectedCount = 0;
				selectBar.setVisibility(View.GONE);
				selectBar.setExpanded(false);
				for(int i = 0; i < items.size(); i++)  {
					items.get(i).selected = false;
				}
				adapter.notifyDataSetChanged();
			}
		};
		
	/**
	 * Entering select mode also runs the tap handler on the pressed cell, so that cell becomes the
	 * first selection; leaving it clears every flag and hides the bar.
	 */
	private OnLongClickListener longClickListener = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View p1) {
				selectMode = !selectMode;
				if(selectMode) {
					selectBar.setVisibility(View.VISIBLE);	                     	                           
					selectBar.startAnimation(showAnimation); 
					selectBar.set_number(selectedCount);	
					clickListener.onClick(p1);
				} else {
					selectedCount = 0;
					selectBar.setExpanded(false);
					selectBar.setVisibility(View.GONE);
					for(int i = 0; i < items.size(); i++)  {
						items.get(i).selected = false;
					}
				}
				adapter.notifyDataSetChanged();
				return true;
			}
		};
	/**
	 * Collects the selected items whose files still exist, names each export from the item name
	 * with its numeric suffix mapped to an image extension, and shows an ExportDialog whose
	 * callback clears the selection. If nothing qualifies, only a toast appears.
	 */
	private void saveSelected() {
			ArrayList<ExportDialog.ExportItem>  exportItems = new  ArrayList<ExportDialog.ExportItem>();
			for (int i = 0; i < items.size(); i++) {
				GifItem item = items.get(i);
				if(item.selected && new File(item.path).exists()){
					ExportDialog.ExportItem v = new ExportDialog.ExportItem();
					v.sourcePath = item.path;
					// map the stored file suffix back to the image extension
					String targetName = item.name;
					if(targetName.endsWith(".1001")){
						targetName = targetName.substring(0,targetName.lastIndexOf("."))+".png";
					}else if(targetName.endsWith(".1002")){
						targetName = targetName.substring(0,targetName.lastIndexOf("."))+".jpg";
					}else if(targetName.endsWith(".1003")){
						targetName = targetName.substring(0,targetName.lastIndexOf("."))+".bmp";
					}else if(targetName.endsWith(".1004")){
						targetName = targetName.substring(0,targetName.lastIndexOf("."))+".webp";
					}else if(targetName.endsWith(".1005")){
						targetName = targetName.substring(0,targetName.lastIndexOf("."))+".gif";
					}
					v.targetName = targetName;
					exportItems.add(v);
				}
			}
			if(exportItems.size() == 0) {
				ToastUtil.show(activity, activity.getResources().getString(R.string.tip_file_not_exists), true);
				return;
			}
			ExportDialog dialog = new ExportDialog(activity, exportItems, new Callback() {
					@Override
					public void call() {
						selectMode = false;
						selectedCount = 0;
						selectBar.set_number(selectedCount);
						selectBar.snapExpanded(false);
						selectBar.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
						for(int i = 0; i < items.size(); i++) {
							GifItem cacheItem = items.get(i);
							cacheItem.selected = false;
						}
					}
				});
			dialog.show();
		}

		/**
		 * Runs saveSelected at once when WRITE_EXTERNAL_STORAGE is granted; otherwise it requests
		 * the permission and, in the result callback, either saves or shows a tip asking the user
		 * to allow storage.
		 */
		private OnClickListener clickListener1 = new OnClickListener() {
			@Override
			public void onClick(View p1) {
				if(ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
					if(ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
						activity.requestPermissions(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, new CLActivity.PermissionCallback() {
								@Override
								public void onResult(String[] permissions, int[] grantResults) {
									if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
									{
										saveSelected();
									}else
									{
										PopupDialog.createTipDialog(activity, activity.getResources().getString(R.string.tip_open_storage)).show();
									}
								}
							});
					}else{
						activity.requestPermissions(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, new CLActivity.PermissionCallback() {
								@Override
								public void onResult(String[] permissions, int[] grantResults) {
									if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
									{
										saveSelected();
									}else
									{
										PopupDialog.createTipDialog(activity, activity.getResources().getString(R.string.tip_open_storage)).show();
									}
								}
							});
					}
				} else {
					ScreenUtils.logInfo("write external storage is granted");
					saveSelected();
				}
			}
		};
}
