/*
 * Shows a grid of downloaded APK files as a page inside a SlideFlipper, with install status,
 * cached icons, multi-select delete and export. When the view is attached, an ApkScanner thread
 * builds ApkItem rows from the FileScanResult given to setDownloadList, reads each archive's
 * package data, then hands the list to the main thread. A ThumbLoader worker thread extracts or
 * reloads icon bitmaps, and thumbCallback applies them to visible rows while keeping the total
 * bitmap bytes under a density-based limit. A package broadcast receiver keeps the installed flags
 * current. Long-press enters select mode, which drives the SwipeDeleteView bar and the export
 * button. setDownloadList must be called before the view is attached, because the scanner and
 * select-mode code read downloadList.
 */
package app.apk.list;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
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

import androidx.core.app.ActivityCompat;

import app.browser.SlideFlipper;
import app.browser.SlideFlipper.FlipperPage;
import androidx.core.content.ContextCompat;
import app.config.AppConfig;
import app.download.DownloadManager;
import app.download.MediaType.DownloadItem;
import app.prefs.AppSettings;
import app.prefs.FileScanResult;
import app.ui.Callback;
import app.ui.PopupDialog;
import app.ui.PopupDialog2;
import app.ui.ScreenUtils;
import app.ui.ToastUtil;
import app.ui.ViewFactory;
import app.ui.ViewFactory.LoadingView;
import app.ui2.CrashSafeGridView;
import app.ui2.ExportDialog;
import app.ui2.ExportDialog.ExportItem;
import app.ui2.SwipeDeleteView;
import app.ui2.SwipeDeleteView.ItemActionListener;
import app.widget.BackButton;
import freevideo.video.downloader.videodownloaderforinstagram.R;
import lion.CLActivity;
import lion.CLActivity.PermissionCallback;
import lion.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ApkListView extends LinearLayout implements FlipperPage {

   /**
    * Rows shown by the grid; replaced wholesale on the main thread when a scan finishes and
    * emptied by releaseItems on detach.
    */
   private ArrayList<ApkItem> items = new ArrayList<ApkItem>();
   private SlideFlipper host;
   private CrashSafeGridView gridView;
   private ApkAdapter adapter;
   /**
    * Set on detach so thumbnail results that arrive late from the loader thread are dropped
    * instead of touching released views.
    */
   private boolean destroyed = false;
   private ApkScanner scanner;
   private ThumbLoader thumbLoader;
   /**
    * Overwritten in onLayout with 7 columns in landscape or 4 in portrait; the initial 3 is only
    * used before the first layout.
    */
   private int columnCount = 3;
   /**
    * Square icon side in pixels, derived in onLayout; stays 0 until the first layout pass.
    */
   private int itemSize = 0;
   private PopupDialog loadingDialog;
   private ImageView emptyView;
   private boolean selectMode = false;
   /**
    * Number of rows with selected set; select mode is left automatically when a deselect brings
    * this back to 0.
    */
   private int selectedCount = 0;
   private CLActivity activity;
   private FrameLayout container;
   private Callback listener;
   private LoadingView progressView;
   private SwipeDeleteView selectBar;
   private ImageView exportButton;
   private FileScanResult downloadList;
   /**
    * Built in onAttachedToWindow only while the "type_item" preference is false, and posted after
    * a non-empty scan.
    */
   private Runnable tipRunnable;
   /**
    * Keeps each row's installed flag in step with installs and uninstalls while the page is
    * attached; registered and unregistered with the window attach lifecycle.
    */
   private BroadcastReceiver packageReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context arg0, Intent intent) {
         if (items == null)
            return;
         // The data string of a package broadcast has the form "package:<name>", so substring(8)
         // drops the 8-character scheme prefix; e.g. "package:com.example.app" becomes
         // "com.example.app".
         if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
            String packageName = intent.getDataString().substring(8);
            for (int i = 0; i < items.size(); i++) {
               ApkItem item = items.get(i);
               if (item.packageName != null && !item.packageName.isEmpty()
                     && item.packageName.equals(packageName)) {
                  // A row counts as installed only if the installed version is at least the
                  // archive's version, so installing an older build of the same package leaves the
                  // row marked as installable.
                  try {
                     PackageInfo packageInfo = activity
                           .getPackageManager().getPackageInfo(item.packageName,
                                 0);
                     if (packageInfo != null
                           && packageInfo.versionCode >= item.versionCode) {
                        item.installed = true;
                     }
                  }
                  catch (Exception e) {
                  }
               }
            }
            ApkListView.this.adapter.notifyDataSetChanged();
         }
         else if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
            String packageName = intent.getDataString().substring(8);
            for (int i = 0; i < items.size(); i++) {
               ApkItem item = items.get(i);
               if (item.packageName != null && !item.packageName.isEmpty()
                     && item.packageName.equals(packageName)) {
                  item.installed = false;
               }
            }
            ApkListView.this.adapter.notifyDataSetChanged();
         }
      }
   };
   private ScaleAnimation scaleAnim;
   /**
    * Export needs write access to external storage; when it is already granted the export runs at
    * once, otherwise the permission is requested and the result decides between exporting and a
    * tip dialog.
    */
   private OnClickListener exportClickListener = new OnClickListener() {
      public void onClick(View v) {
         if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
               != PackageManager.PERMISSION_GRANTED) {
            // Whether or not a rationale should be shown, the same permission request is made;
            // only grant[0] is checked because exactly one permission is requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
               activity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
                  public void onResult(String[] per, int[] grant) {
                     if (grant[0] == PackageManager.PERMISSION_GRANTED)
                        exportSelected();
                     else
                        PopupDialog.createTipDialog(activity, activity.getResources().getString(R.string.tip_open_storage)).show();
                  }
               });
            }
            else {
               activity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
                  public void onResult(String[] per, int[] grant) {
                     if (grant[0] == PackageManager.PERMISSION_GRANTED)
                        exportSelected();
                     else
                        PopupDialog.createTipDialog(activity, activity.getResources().getString(R.string.tip_open_storage)).show();
                  }
               });
            }
         }
         else
            exportSelected();
      }
   };

   public ApkListView(CLActivity activity, SlideFlipper host, Callback callback) {
      super(activity);
      this.activity = activity;
      this.host = host;
      this.listener = callback;
      initViews();
   }

   /**
    * Receives bitmaps from the loader thread and hops to the main thread, because grid children
    * and the cache byte count are only touched there.
    */
   private ThumbCallback thumbCallback = new ThumbCallback() {

      @Override
      public void onLoaded(String filePath, String path, final Bitmap btm,
            final Object tag) {
         if (destroyed)
            return;
         host.handler.post(new Runnable() {
            public void run() {
               boolean applied = false;
               // Looks for a visible row still bound to the same ApkItem and path; a row that was
               // rebound to another item while the icon loaded no longer matches, so the bitmap is
               // not shown in the wrong cell.
               for (int i = 0; i < gridView.getChildCount(); i++) {
                  View child = gridView.getChildAt(i);
                  if (child instanceof ApkItemView) {
                     ApkItemView itemView = (ApkItemView) child;
                     if (itemView.item == tag && itemView.item.filePath.equals(filePath)) {
                        // If the item already has a thumbnail, the new bitmap is not applied and
                        // is recycled below, which keeps cacheBytes counting each item once.
                        if (itemView.item.thumbnail == null) {
                           itemView.item.thumbnail = btm;
                           itemView.iconView.setImageBitmap(itemView.item.thumbnail);
                           applied = true;
                           cacheBytes += btm.getByteCount();
                           break;
                        }
                     }
                  }
               }
               // Evicts thumbnails from the end of the list backwards, skipping rows on screen,
               // until the total falls under the limit; an evicted item is re-enqueued by bind
               // when its row is shown again.
               if (cacheBytes > thumbCacheLimit) {
                  int firstV = gridView.getFirstVisiblePosition();
                  int lastV = gridView.getLastVisiblePosition();
                  for (int i = items.size() - 1; i >= 0; i--) {
                     if (i >= firstV && i <= lastV)
                        continue; // don't recycle items visible
                     ApkItem item = items.get(i);
                     recycleThumb(item);
                     if (cacheBytes < thumbCacheLimit)
                        break;
                  }
               }
               // A bitmap that was not attached to any row is freed here, since nothing else keeps
               // a reference to it.
               if (!applied)
                  btm.recycle();
            }
         });
      }

      @Override
      public void onFailed(String filePath, Object tag) {

      }
   };
   /**
    * Cache budget scales with screen density; for example at density 3.0 it is 3 × 8 × 1024 × 1024
    * = 25,165,824 bytes.
    */
   private final int thumbCacheLimit = (int) (ScreenUtils.density * 8 * 1024
         * 1024);
   /**
    * Running sum of getByteCount for thumbnails held by items; raised in thumbCallback and lowered
    * only in recycleThumb.
    */
   private int cacheBytes = 0;

   /**
    * Frees every cached thumbnail and empties the list; used on detach so bitmaps are not kept
    * after the page is gone.
    */
   private void releaseItems() {
      if (items != null) {
         for (int i = 0; i < items.size(); i++) {
            recycleThumb(items.get(i));
         }
         items.clear();
      }
   }

   /**
    * Builds the header with back button and title, a 2-pixel divider, then a weighted FrameLayout
    * that stacks the empty image, the grid, the select bar, the export button and the loading
    * spinner.
    */
   private void initViews() {
      setOrientation(VERTICAL);
      FrameLayout header = ViewFactory.createFrameLayout(activity,
            ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT,
                  ScreenUtils.dpToPxInt(45)),
            0, null);
      addView(header);
      header.addView(
            new BackButton(activity, new Callback() {

               public void call() {
                  onBackKey();
               }
            }), ScreenUtils.newFrameLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT));
      header.addView(
            ViewFactory.createTextView(activity,
                  ScreenUtils.newFrameLayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, Gravity.CENTER),
                  activity.getResources().getText(R.string.store_apk).toString(),
                  activity.getResources().getColor(R.color.font_txt_color), 18,
                  null));
      addView(ViewFactory.createPaddedTextView(activity,
            ScreenUtils.newLayoutParams(LayoutParams.MATCH_PARENT, 2),
            activity.getResources().getColor(R.color.colorPrimary3)));
      // Weight 1 lets the container take all height left below the 45dp header and the divider.
      container = new FrameLayout(activity);
      container.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
      addView(container);
      emptyView = new ImageView(activity);
      emptyView.setLayoutParams(
            ScreenUtils.newFrameLayoutParams(LayoutParams.WRAP_CONTENT,
                  LayoutParams.WRAP_CONTENT, Gravity.CENTER));
      emptyView.setBackgroundResource(R.mipmap.no_data);
      // Starts hidden; it is only attached as the grid's empty view once the scan result arrives,
      // so the spinner is shown alone while scanning.
      emptyView.setVisibility(View.GONE);
      container.addView(emptyView);
      gridView = new CrashSafeGridView(activity);
      gridView.setMotionEventSplittingEnabled(false);
      gridView.setLayoutParams(
            ScreenUtils.newFrameLayoutParams(LayoutParams.MATCH_PARENT,
                  LayoutParams.MATCH_PARENT, Gravity.FILL_HORIZONTAL | Gravity.FILL_VERTICAL));
      gridView.setCacheColorHint(0);
      gridView.setSelector(new ColorDrawable(0));
      int padding = ScreenUtils.dpToPxInt(4);
      gridView.setHorizontalSpacing(padding);
      gridView.setVerticalSpacing(padding);
      gridView.setPadding(padding, padding, padding, padding);
      adapter = new ApkAdapter();
      gridView.setAdapter(adapter);
      container.addView(gridView);
      // Pops the select bar and export button in from 20% to full size around their centres over
      // 400 ms when select mode starts.
      scaleAnim = new ScaleAnimation(0.2f, 1f, 0.2f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
      scaleAnim.setDuration(400);
      selectBar = new SwipeDeleteView(activity, selectBarCallback);
      selectBar.setLayoutParams(ScreenUtils.newFrameLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM,
            0, 0, ScreenUtils.dpToPxInt(22), ScreenUtils.dpToPxInt(22)));
      selectBar.setVisibility(View.GONE);
      container.addView(selectBar);
      // Measuring with unspecified specs gives the bar's natural height, which is added to the
      // export button's bottom margin so the button sits 36dp above the bar.
      selectBar.measure(0, 0);
      int selectBarHeight = selectBar.getMeasuredHeight();
      exportButton = new ImageView(activity);
      exportButton.setImageDrawable(ScreenUtils.createPressedStateDrawable(activity, R.mipmap.icon_export_normal, R.mipmap.icon_export_click));
      exportButton.setLayoutParams(ScreenUtils.newFrameLayoutParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM,
            0, 0, ScreenUtils.dpToPxInt(22), ScreenUtils.dpToPxInt(36) + selectBarHeight));
      exportButton.setClickable(true);
      exportButton.setOnClickListener(exportClickListener);
      exportButton.setVisibility(View.GONE);
      container.addView(exportButton);
      progressView = new LoadingView(activity, Color.WHITE);
      progressView.setLayoutParams(
            ScreenUtils.newFrameLayoutParams(ScreenUtils.dpToPxInt(38),
                  ScreenUtils.dpToPxInt(38), Gravity.CENTER));
      container.addView(progressView);
      // Reused by item clicks to cover the 2-second gap after the installer is launched.
      loadingDialog = PopupDialog.createLoadingDialog(activity);
   }

   /**
    * Recycles the item's thumbnail and subtracts its size from cacheBytes; a missing or already
    * recycled bitmap leaves the count unchanged, so calling it twice is harmless.
    */
   private void recycleThumb(ApkItem item) {
      if (item == null)
         return;
      if (item.thumbnail != null && !item.thumbnail.isRecycled()) {
         cacheBytes -= item.thumbnail.getByteCount();
         item.thumbnail.recycle();
         item.thumbnail = null;
      }
   }

   /**
    * Rows are found by position in items, so getItem and getItemId return placeholders and every
    * view is reused and rebound through bind.
    */
   private class ApkAdapter extends BaseAdapter {

      @Override
      public int getCount() {
         if (items == null)
            return 0;
         return items.size();
      }

      @Override
      public Object getItem(int position) {
         return null;
      }

      @Override
      public long getItemId(int position) {
         return 0;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         ApkItemView view;
         if (convertView == null) {
            view = new ApkItemView(activity);
         } else {
            view = (ApkItemView) convertView;
         }
         view.bind(items.get(position));
         return view;
      }

   }

   /**
    * In select mode a click toggles the row's selection and updates the counter; otherwise it
    * starts installing the APK unless it is already installed.
    */
   private OnClickListener itemClickListener = new OnClickListener() {
      @Override
      public void onClick(View view) {
         if (selectMode) {
            if (view instanceof ApkItemView) {
               ApkItemView itemView = (ApkItemView) view;
               itemView.item.selected = !itemView.item.selected;
               if (itemView.item.selected) {
                  itemView.checkView.setImageDrawable(activity.getResources().getDrawable(R.mipmap.comm_select_2));
                  selectedCount++;
               }
               else {
                  itemView.checkView.setImageDrawable(activity.getResources().getDrawable(R.mipmap.comm_select_1));
                  selectedCount--;
                  // Deselecting the last selected row leaves select mode, hides the bar and export
                  // button and rebinds rows so their check marks disappear.
                  if (selectedCount == 0) {
                     selectMode = false;
                     selectBar.setExpanded(false);
                     selectBar.setVisibility(View.GONE);
                     exportButton.setVisibility(View.GONE);
                     // Clears the selected flag on the entries of the FileScanResult list, which
                     // are separate objects from the ApkItem rows.
                     for (int i = 0; i < downloadList.items.size(); i++) {
                        downloadList.items.get(i).selected = false;
                     }
                     adapter.notifyDataSetChanged();
                  }
               }
               selectBar.set_number(selectedCount);
            }
         }
         else {
            if (view instanceof ApkItemView) {
               ApkItemView apkView = (ApkItemView) view;
               if (apkView.item.installed)
                  return;
               // ScreenUtils.isClickAllowed gates repeated taps, so a quick double tap does not
               // start the installer twice.
               if (ScreenUtils.isClickAllowed()) {
                  MediaUtils.installApk(activity, apkView.item.filePath);
                  loadingDialog.show();
                  // The loading dialog is shown for a fixed 2000 ms after the installer is
                  // launched, whether or not the installer has appeared.
                  host.handler.postDelayed(new Runnable() {
                     public void run() {
                        loadingDialog.dismiss();
                     }
                  }, 2000);
               }
            }
         }
      }
   };
   /**
    * Long press toggles select mode; leaving it this way resets the counter and all row
    * selections, and the final notify rebinds rows to show or hide check marks.
    */
   private OnLongClickListener itemLongClickListener = new OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
         selectMode = !selectMode;
         if (selectMode) {
            selectBar.setVisibility(View.VISIBLE);
            selectBar.startAnimation(scaleAnim);
            exportButton.setVisibility(View.VISIBLE);
            exportButton.startAnimation(scaleAnim);
            selectBar.set_number(selectedCount);
            // select the long-pressed item
            itemClickListener.onClick(view);
         }
         else {
            selectedCount = 0;
            selectBar.setExpanded(false);
            selectBar.setVisibility(View.GONE);
            exportButton.setVisibility(View.GONE);
            for (int i = 0; i < items.size(); i++) {
               items.get(i).selected = false;
            }
         }
         adapter.notifyDataSetChanged();
         return true;
      }
   };

   /**
    * One grid cell: icon above a single-line name and an install status, with a check mark in the
    * bottom-right corner shown only in select mode.
    */
   private class ApkItemView extends FrameLayout {
      private ImageView iconView;
      private TextView nameView;
      private TextView statusView;
      private ImageView checkView;

      public ApkItemView(Context context) {
         super(context);
         setClickable(true);
         setLongClickable(true);
         setLayoutParams(new AbsListView.LayoutParams(
               LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
         // Although named for 4dp, this padding is 3dp, applied on all four sides of the name
         // text.
         int dip4 = ScreenUtils.dpToPxInt(3);
         setBackgroundColor(context.getResources().getColor(R.color.bg_main));
         setOnClickListener(itemClickListener);
         setOnLongClickListener(itemLongClickListener);
         LinearLayout box = ViewFactory.createLinearLayout(activity,
               ScreenUtils.newFrameLayoutParams(LayoutParams.MATCH_PARENT,
                     LayoutParams.MATCH_PARENT,
                     Gravity.FILL_HORIZONTAL | Gravity.FILL_VERTICAL),
               1, null);
         box.setOrientation(VERTICAL);
         box.setGravity(Gravity.CENTER_HORIZONTAL);
         addView(box);
         iconView = ViewFactory.createImageView(activity,
               ScreenUtils.newLinearLayoutParams(LayoutParams.WRAP_CONTENT,
                     LayoutParams.WRAP_CONTENT),
               null, null);
         iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
         box.addView(iconView);
         nameView = ViewFactory.createTextView(activity,
               ScreenUtils.newLinearLayoutParamsWithMargins(
                     LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                     0, 0, 0, 0),
               "", Color.WHITE, 12, null);
         nameView.setSingleLine();
         nameView.setEllipsize(TextUtils.TruncateAt.END);
         nameView.setGravity(Gravity.CENTER);
         nameView.setPadding(dip4, dip4, dip4, dip4);
         box.addView(nameView);
         statusView = ViewFactory.createTextView(activity,
               ScreenUtils.newLinearLayoutParamsWithMargins(
                     LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                     0, 0, 0, ScreenUtils.dpToPxInt(4)),
               "", activity.getResources().getColor(R.color.font_txt_color), 12,
               null);
         box.addView(statusView);
         checkView = new ImageView(context);
         checkView.setLayoutParams(ScreenUtils.newFrameLayoutParamsWithMargins(ScreenUtils.dpToPxInt(30),
               ScreenUtils.dpToPxInt(30), Gravity.RIGHT | Gravity.BOTTOM, 0, 0,
               ScreenUtils.dpToPxInt(2), ScreenUtils.dpToPxInt(2)));
         addView(checkView);
      }

      /**
       * Rebinds the recycled cell to a row: sizes the icon square to itemSize, sets the check and
       * status text, then shows the cached thumbnail or asks the loader for one.
       */
      public void bind(ApkItem item) {
         this.item = item;
         LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iconView
               .getLayoutParams();
         lp.width = itemSize;
         lp.height = itemSize;
         iconView.setLayoutParams(lp);

         if (selectMode) {
            checkView.setVisibility(View.VISIBLE);
            if (this.item.selected) {
               checkView.setImageDrawable(activity.getResources().getDrawable(R.mipmap.comm_select_2));
            }
            else {
               checkView.setImageDrawable(activity.getResources().getDrawable(R.mipmap.comm_select_1));
            }
         }
         else {
            checkView.setVisibility(View.GONE);
         }
         nameView.setText(this.item.label);
         if (this.item.installed)
            statusView.setText(activity.getResources().getString(R.string.installed));
         else
            statusView.setText(activity.getResources().getString(R.string.install));
         // Clearing the old bitmap first keeps a recycled cell from showing another row's icon
         // while this row's icon loads; the default APK image stays visible as background.
         iconView.setImageBitmap(null);
         iconView.setBackground(activity.getResources().getDrawable(R.mipmap.def_apk));
         if (this.item.thumbnail != null)
            iconView.setImageBitmap(this.item.thumbnail);
         else if (this.item.filePath != null && this.item.label != null && AppConfig.thumbDir != null)
            thumbLoader.enqueue(this.item.filePath, AppConfig.thumbDir.getAbsolutePath(), this.item, thumbCallback);
      }

      private ApkItem item;
   }

   /**
    * Results from the loader thread; both methods are called on the worker thread, not on the main
    * thread.
    */
   private interface ThumbCallback {
      void onLoaded(String filePath, String videoPath, Bitmap btm, Object tag);

      void onFailed(String filePath, Object tag);
   }

   /**
    * Single-thread work queue that turns an APK path into an icon bitmap, caching it as a PNG in a
    * folder and reusing the file on later requests.
    */
   private class ThumbLoader {
      private class LoadTask {
         private LoadTask(String filePath, File parentFolder, Object tag,
               ThumbCallback callback) {
            this.path = filePath;
            dir = parentFolder;
            this.dirPath = parentFolder.getAbsolutePath();
            this.tag = tag;
            this.callback = callback;
            // Cache file name is the full path with separators replaced by underscores, e.g.
            // "/sdcard/Download/a.apk" becomes "_sdcard_Download_a.apk", so different folders
            // never collide.
            fileName = filePath.replaceAll(File.separator, "_");
         }

         private String path;
         private ThumbCallback callback;
         private Object tag;
         private File dir;
         private String fileName;
         private String dirPath;
         private Bitmap bitmap;
      }

      private class LoaderThread extends Thread {
         @Override
         public void run() {
            // Takes the oldest pending task under the lock and waits when the queue is empty;
            // enqueue and stop wake it with notifyAll.
            while (running) {
               try {
                  current = null;
                  synchronized (ThumbLoader.this) {
                     if (pending.size() > 0) {
                        current = pending.remove(0);
                     } else {
                        ThumbLoader.this.wait();
                        continue;
                     }
                  }
                  File thumbFile = new File(current.dir, current.fileName);
                  if (thumbFile.exists()) {
                     current.bitmap = BitmapFactory
                           .decodeFile(thumbFile.getAbsolutePath());
                     // A cache file that does not decode is deleted and the task re-queued, so the
                     // next pass finds no file and rebuilds the icon from the APK.
                     if (current.bitmap == null) {
                        thumbFile.delete();
                        synchronized (ThumbLoader.this) {
                           pending.add(current);
                        }
                        continue;
                     }
                     current.callback.onLoaded(current.path, thumbFile.getAbsolutePath(),
                           current.bitmap, current.tag);
                  } else {
                     final PackageManager pm = activity.getPackageManager();
                     // For an APK that is not installed, loading its icon needs sourceDir and
                     // publicSourceDir pointed at the archive, otherwise resources cannot be
                     // resolved.
                     PackageInfo packageInfo = pm.getPackageArchiveInfo(current.path, 0);
                     if (packageInfo != null) {
                        ApplicationInfo appInfo = packageInfo.applicationInfo;
                        appInfo.sourceDir = current.path;
                        appInfo.publicSourceDir = current.path;
                        if (current.bitmap == null) {
                           Drawable drawable = appInfo.loadIcon(pm);
                           int intW = drawable.getIntrinsicWidth();
                           int intH = drawable.getIntrinsicHeight();
                           // Opaque icons use RGB_565 at 2 bytes per pixel, others ARGB_8888 at 4,
                           // so a 192×192 opaque icon takes 73,728 bytes instead of 147,456.
                           Bitmap btm = Bitmap.createBitmap(intW, intH,
                              drawable.getOpacity() != PixelFormat.OPAQUE
                                 ? Bitmap.Config.ARGB_8888
                                 : Bitmap.Config.RGB_565);
                           Canvas canvas = new Canvas(btm);
                           drawable.setBounds(0, 0, intW, intH);
                           drawable.draw(canvas);
                           current.bitmap = btm;
                        }
                     }
                     if (current.bitmap != null) {
                        // The icon is saved as PNG before the callback, so later requests for the
                        // same path read the file instead of parsing the APK again.
                        FileOutputStream out = new FileOutputStream(thumbFile);
                        try {
                           current.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } finally {
                           out.close();
                        }
                        current.callback.onLoaded(current.path, thumbFile.getAbsolutePath(),
                              current.bitmap, current.tag);
                     }
                     else
                        current.callback.onFailed(current.path, current.tag);
                  }
               }
               catch (OutOfMemoryError t) {
                  break;
               }
               catch (Exception e) {
                  // Interruption comes from stop while the thread waits, and ends the loop; other
                  // errors are logged and reported through onFailed.
                  if (e instanceof InterruptedException)
                     break;
                  ScreenUtils.logError("thum loader error:", e);
                  if (current != null)
                     current.callback.onFailed(current.path, current.tag);
               }
            }
         }
      }

      /**
       * Drops queued tasks but not the one being processed, whose result thumbCallback ignores
       * once destroyed is set.
       */
      public void clearPending() {
         synchronized (this) {
            pending.clear();
         }
      }

      /**
       * Starts the worker thread at once, so each loader must be stopped with stop to end its
       * thread.
       */
      public ThumbLoader(int height) {
         maxSize = height;
         if (maxSize < 80)
            maxSize = 80;
         worker = new LoaderThread();
         running = true;
         worker.start();
      }

      /**
       * Ignores requests with any null argument or a folder that does not exist, and requests
       * equal to the current or a queued task, matched by path, folder and the same callback and
       * tag objects.
       */
      public void enqueue(String filePath, String localDir,
            Object bindObj, ThumbCallback callback) {
         if (filePath == null || localDir == null || bindObj == null
               || callback == null)
            return;
         final File localFile = new File(localDir);
         if (!localFile.exists() || !localFile.isDirectory())
            return;
         synchronized (this) {
            if (current != null) {
               if (current.path.equals(filePath)
                     && current.dirPath.equals(localDir)
                     && current.callback == callback && current.tag == bindObj)
                  return;
            }
            // ignore the same request in pending list
            for (int i = 0; i < pending.size(); i++) {
               LoadTask task = pending.get(i);
               if (task.path.equals(filePath)
                     && task.dirPath.equals(localDir)
                     && task.callback == callback && task.tag == bindObj)
                  return;
            }
            pending.add(new LoadTask(filePath, localFile, bindObj, callback));
            this.notifyAll();
         }
      }

      /**
       * Clears running before waking and interrupting the worker, so the loop exits whether it is
       * waiting or between tasks.
       */
      public void stop() {
         running = false;
         synchronized (this) {
            this.notifyAll();
            if (this.worker != null)
               this.worker.interrupt();
         }
      }

      private LoadTask current = null;
      private ArrayList<LoadTask> pending = new ArrayList<LoadTask>();
      private int maxSize = ScreenUtils.dpToPxInt(220);
      private LoaderThread worker;
      private boolean running;
   }

   /**
    * Must be set before the page is attached; the scanner builds rows from this list and deletes
    * adjust its count and size.
    */
   public void setDownloadList(FileScanResult list) {
      this.downloadList = list;
   }

   @Override
   public void onBackKey() {
      host.popView(this);
   }

   @Override
   public void onShown() {
   }

   @Override
   public void onCovered() {
   }

   @Override
   public void onRevealed() {
   }

   /**
    * Each attach registers the package receiver, starts a fresh scan and a fresh loader thread;
    * onDetachedFromWindow undoes each of these.
    */
   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      IntentFilter packageFilter = new IntentFilter();
      packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
      packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
      packageFilter.addDataScheme("package");
      activity.registerReceiver(packageReceiver, packageFilter);
      scanner = new ApkScanner();
      scanner.start();
      thumbLoader = new ThumbLoader(ScreenUtils.dpToPxInt(118));
      destroyed = false;

      // show the selection tip until it has been dismissed once
      tipRunnable = null;
      // The tip is only prepared here; it is posted 500 ms after a scan that finds at least one
      // APK.
      if (AppSettings.getInstance().getBooleanPref("type_item")==false) {
         tipRunnable = new Runnable() {
            public void run() {
               LinearLayout dialogLayout = new LinearLayout(activity);
               dialogLayout.setOrientation(LinearLayout.VERTICAL);
               dialogLayout.setGravity(Gravity.RIGHT);

               // A radius of 32 on all eight corner values gives a pill-shaped background for the
               // tip text.
               float roundRadius = 32;
               float[] outerR = new float[] { roundRadius, roundRadius, roundRadius, roundRadius,
                       roundRadius, roundRadius, roundRadius, roundRadius };
               RoundRectShape roundRectShape = new RoundRectShape(outerR, null, null);
               ShapeDrawable drawable = new ShapeDrawable(roundRectShape);
               drawable.getPaint().setColor(activity.getResources().getColor(R.color.colorPrimary2));
               drawable.getPaint().setStyle(Paint.Style.FILL);
               drawable.setPadding(ScreenUtils.dpToPxInt(12), ScreenUtils.dpToPxInt(12), ScreenUtils.dpToPxInt(12),
                       ScreenUtils.dpToPxInt(12));

               TextView canChooseTV = ViewFactory.createTextView(activity,
                       ScreenUtils.newLinearLayoutParams(
                               LayoutParams.WRAP_CONTENT,
                               LayoutParams.WRAP_CONTENT),
                       activity.getResources().getString(R.string.tip_can_check), -1,
                       14, null);
               canChooseTV.setBackground(drawable);

               dialogLayout.addView(canChooseTV);

               PopupDialog2.show(dialogLayout, ScreenUtils.newFrameLayoutParams(
                       LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER),
                       new Callback() {

                          @Override
                          public void call() {
                             // don't show the tip again
                             AppSettings.getInstance().setBooleanPref("type_item", true);
                          }
                       }).show();
            }
         };
      }

   }

   /**
    * Stops both background threads, sets destroyed so late thumbnail results are dropped, frees
    * bitmaps and resets select mode, so a later attach starts from a clean state.
    */
   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      activity.unregisterReceiver(packageReceiver);
      scanner.running = false;
      thumbLoader.clearPending();
      thumbLoader.stop();
      destroyed = true;
      releaseItems();
      // Icon views still point at bitmaps freed by releaseItems, so they are cleared before the
      // grid redraws.
      for (int i = 0; i < gridView.getChildCount(); i++) {
         View child = gridView.getChildAt(i);
         if (child instanceof ApkItemView) {
            ApkItemView itemView = (ApkItemView) child;
            itemView.iconView.setImageBitmap(null);
         }
      }
      selectMode = false;
      selectedCount = 0;
      selectBar.set_number(0);
      selectBar.snapExpanded(false);
      selectBar.setVisibility(View.GONE);
      if (exportButton != null)
         exportButton.setVisibility(View.GONE);
      adapter.notifyDataSetChanged();
   }

   /**
    * Picks the column count from the orientation and derives the square icon size from the width;
    * e.g. a 1080-pixel-wide portrait view at density 3 has 4dp = 12px spacing, so (1080 − 12 × 5)
    * / 4 = 255 and 255 × 90 / 100 = 229 pixels.
    */
   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      super.onLayout(changed, l, t, r, b);
      if (changed) {
         if (getWidth() > getHeight()) {
            columnCount = 7;
            gridView.setNumColumns(columnCount);
         }
         else {
            columnCount = 4;
            gridView.setNumColumns(columnCount);
         }
         // column width x 90%
         itemSize = getWidth()
               - (ScreenUtils.dpToPxInt(4) * (columnCount + 1));
         itemSize = itemSize / columnCount;
         itemSize = itemSize * 90 / 100;
      }
   }

   /**
    * Builds rows off the main thread and publishes them in one post; clearing running from
    * onDetachedFromWindow stops it between rows and prevents the publish.
    */
   private class ApkScanner extends Thread {
      private boolean running = true;

      @Override
      public void run() {
         final ArrayList<ApkItem> scanned = new ArrayList<ApkItem>();
         for (int i = 0; i < downloadList.items.size(); i++) {
            if (!running)
               return;
            DownloadItem item = downloadList.items.get(i);
            // The download name is used as the label, falling back to the title, until the APK's
            // own label replaces it below.
            String fileName = item.name;
            if (fileName == null)
               fileName = item.title;
            scanned.add(new ApkItem(fileName, item.path, item));
         }
         final PackageManager pm = activity.getPackageManager();
         for (int i = 0; i < scanned.size(); i++) {
            if (!running)
               return;
            try {
               ApkItem item = scanned.get(i);
               PackageInfo packageInfo = pm.getPackageArchiveInfo(item.filePath, 0);
               if (packageInfo != null) {
                  ApplicationInfo appInfo = packageInfo.applicationInfo;
                  appInfo.sourceDir = item.filePath;
                  appInfo.publicSourceDir = item.filePath;
                  item.packageName = packageInfo.packageName;
                  item.versionCode = packageInfo.versionCode;
                  item.label = appInfo.loadLabel(pm).toString();
                  // getPackageInfo throws when the package is not installed, which the catch below
                  // absorbs, leaving installed false; an unreadable archive likewise keeps the
                  // file-name label.
                  PackageInfo packageInfo2 = activity.getPackageManager().getPackageInfo(packageInfo.packageName, 0);
                  if (packageInfo2 != null && packageInfo2.versionCode >= packageInfo.versionCode) {
                     item.installed = true;
                  }
               }
            }
            catch (Exception e) {
            }
         }
         if (!running)
            return;
         // The scanned list replaces items only on the main thread, where the adapter reads it,
         // and the spinner is removed at the same moment.
         host.handler.post(new Runnable() {
            public void run() {
               gridView.setEmptyView(emptyView);
               items = scanned;
               adapter.notifyDataSetChanged();
               container.removeView(progressView);
               if (tipRunnable != null && items.size() != 0)
                  host.handler.postDelayed(tipRunnable, 500);
            }
         });
      }
   }

   /**
    * One APK row; packageName and versionCode stay unset when the archive cannot be parsed, and
    * selected is shared with the select-mode UI.
    */
   private class ApkItem {
      public String label;
      public Bitmap thumbnail;
      public String filePath;
      public String packageName;
      public int versionCode;
      public boolean installed;
      public boolean selected = false;
      public DownloadItem sourceInfo;

      public ApkItem(String label, String filePath, DownloadItem sourceInfo) {
         this.label = label;
         this.filePath = filePath;
         this.sourceInfo = sourceInfo;
      }
   }

   /**
    * Handles the select bar: collapsing it shows the export button, cancel leaves select mode, and
    * OK deletes the selected files in a background thread.
    */
   private ItemActionListener selectBarCallback = new ItemActionListener() {

      @Override
      public void onCollapsedChanged(boolean collapsed) {
         if (collapsed) {
            selectBar.setExpanded(false);
            exportButton.setVisibility(View.VISIBLE);
         }
         else
            exportButton.setVisibility(View.GONE);
      }

      @Override
      public void onCancelClicked() {
         selectMode = false;
         selectedCount = 0;
         selectBar.setVisibility(View.GONE);
         selectBar.setExpanded(false);
         for (int i = 0; i < items.size(); i++) {
            items.get(i).selected = false;
         }
         adapter.notifyDataSetChanged();
      }

      @Override
      public void onOkClicked() {
         final PopupDialog dialog = PopupDialog.createLoadingDialog(activity);
         dialog.show();
         // The worker iterates a copy so items is only changed on the main thread; removed
         // collects the rows to drop there afterwards.
         final ArrayList<ApkItem> snapshot = new ArrayList<ApkItem>(items);
         final ArrayList<ApkItem> removed = new ArrayList<ApkItem>();
         new Thread() {
            public void run() {
               try {
                  for (int i = 0; i < snapshot.size(); i++) {
                     ApkItem item = snapshot.get(i);
                     if (item.selected) {
                        File toDelete = new File(item.filePath);
                        // Size is read before deleting, because a deleted file reports length 0;
                        // for a missing file it is 0 and the scan totals shrink only by the count.
                        long fileSize = toDelete.length();
                        if (toDelete.exists()) {
                           boolean deleted = toDelete.delete();
                           if (deleted) {
                              // The cached icon is removed only when the APK itself was deleted;
                              // its name uses the same path-to-underscore form as the loader.
                              toDelete = new File(AppConfig.thumbDir, item.filePath.replace('/', '_'));
                              if (toDelete.exists())
                                 toDelete.delete();
                           }
                        }
                        // Bookkeeping runs for every selected row even when the file was already
                        // gone, so the download record and task are removed as well.
                        downloadList.count--;
                        downloadList.size -= fileSize;
                        removed.add(item);
                        snapshot.remove(item);
                        downloadList.items.remove(item.sourceInfo);
                        DownloadManager.deleteTask(item.sourceInfo);
                        // snapshot.remove shifts the next element into index i, so the index is
                        // stepped back to avoid skipping it.
                        i--;
                     }
                  }
                  host.handler.post(new Runnable() {
                     public void run() {
                        DownloadManager.syncWithServer();
                     }
                  });
               }
               catch (Exception e) {
                  ScreenUtils.logInfo("delete error:" + e.toString());
               }
               finally {
                  // Runs whether or not deletion failed part way, so rows already deleted leave
                  // the list and the dialog is always dismissed.
                  host.handler.post(new Runnable() {
                     public void run() {
                        for (int i = 0; i < removed.size(); i++) {
                           recycleThumb(removed.get(i));
                           items.remove(removed.get(i));
                        }
                        if (listener != null)
                           listener.call();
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

   };
   
   /**
    * Exports only selected rows whose files still exist, naming each copy after its label plus
    * ".apk"; when none qualify it shows a toast and keeps select mode.
    */
   private void exportSelected() {
      ArrayList<ExportItem> exportItems = new ArrayList<ExportItem>();
      for (int i = 0; i < items.size(); i++) {
         ApkItem item = items.get(i);
         if (item.selected && new File(item.filePath).exists()) {
            ExportItem exp = new ExportItem();
            exp.sourcePath = item.filePath;
            exp.targetName = item.label + ".apk";
            exportItems.add(exp);
         }
      }
      if (exportItems.size() == 0) {
         ToastUtil.show(activity, activity.getResources().getString(R.string.tip_file_not_exists), true);
         return;
      }
      // After the export dialog reports back, select mode and all selections are reset.
      ExportDialog dialog = new ExportDialog(activity, exportItems, new Callback() {

         @Override
         public void call() {
            selectMode = false;
            selectedCount = 0;
            selectBar.set_number(0);
            selectBar.snapExpanded(false);
            selectBar.setVisibility(View.GONE);
            exportButton.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            for (int i = 0; i < items.size(); i++) {
               items.get(i).selected = false;
            }
         }
      });
      dialog.show();
   }
}
