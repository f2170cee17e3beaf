/*
 * Shows the pictures from a FileScanResult as a thumbnail grid page inside a SlideFlipper, with a
 * selection mode for deleting or exporting them. loadFiles turns each File into a GalleryItem, and
 * the adapter binds those items to GalleryItemView cells. Each cell asks a ThumbLoader for its
 * thumbnail, and the result comes back through loadCallback on the host handler. The click,
 * long-click and selection-bar listeners all share items, selectionMode and selectedCount, while
 * memoryUsage tracks the thumbnail bytes cached in items against maxMemory. The loader exists only
 * between onAttachedToWindow and onDetachedFromWindow, and detaching also recycles every cached
 * bitmap.
 */
package app.apk.list;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import freevideo.video.downloader.videodownloaderforinstagram.R;
import freevideo.video.downloader.videodownloaderforinstagram.primary.LookPicture;

import app.browser.SlideFlipper;
import androidx.core.content.ContextCompat;
import app.config.AppConfig;
import lion.CLActivity;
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

import java.io.File;
import java.util.ArrayList;

/**
 * One page of the SlideFlipper: both the title bar's back button and onBackKey pop this view off
 * the host.
 */
public class GalleryGridView extends LinearLayout implements SlideFlipper.FlipperPage
{				
	/**
	 * Serves as the context for every view, resource lookup, dialog, permission request and
	 * activity start.
	 */
	private CLActivity activity;
		
	/**
	 * Its handler brings loader results and deletion results back to the thread that owns the
	 * views.
	 */
	private SlideFlipper host;
	/**
	 * Called after a deletion has been applied to fileList and items, so the caller can react to
	 * the smaller scan result.
	 */
	private Callback completionCallback;
		
    /**
     * Kept index-aligned with items: loadFiles builds items in fileList.files order, and deletion
     * removes the same index from both.
     */
    private FileScanResult fileList;
    
    /**
     * Grid order; each entry carries its own selection flag and cached thumbnail, so state
     * survives cell reuse.
     */
    private ArrayList<GalleryItem> items=new ArrayList<GalleryItem>();
    private GalleryAdapter adapter;
       
    private CrashSafeGridView gridView;
            
    /**
     * Set on detach so that later loader callbacks return without posting any work.
     */
    private boolean isDetached=false; 		    
         
    private ThumbLoader thumbnailLoader;
    
    private int columnCount=3;
    /**
     * Stays 0 until the first onLayout with changed set, so cells bound before then get zero
     * height.
     */
    private int itemHeight=0;
    
    private boolean selectionMode=false;
    /**
     * Number of items whose selected flag is set; bringing it back to 0 by tapping leaves
     * selection mode.
     */
    private int selectedCount=0;
    
    private SwipeDeleteView selectionBar;
	private ScaleAnimation showAnimation;
	private FrameLayout gridContainer;
	/**
	 * Byte budget for cached thumbnails, 8 MiB scaled by density; at density 3 this is 25,165,824
	 * bytes.
	 */
	private final int maxMemory=(int)(8*1024*1024*ScreenUtils.density);
	/**
	 * Raised only in loadCallback and lowered only in recycleItem, by each bitmap's getByteCount.
	 */
	private int memoryUsage=0;
	
    /**
     * Builds the whole view tree at once; the grid stays empty until loadFiles supplies files.
     */
    public GalleryGridView(CLActivity act,SlideFlipper flipper,Callback completionCallback)
    {
        super(act);
        this.activity=act;
        this.host=flipper;
        this.completionCallback=completionCallback;
        
        buildLayout();
    }
    
    /**
     * Recycles every cached bitmap, bringing memoryUsage down by their sizes, then empties items
     * so the adapter reports a count of 0.
     */
    private void releaseItems() 
    {
		if(items!=null) {
			for(int i=0;i<items.size();i++) {
				recycleItem(items.get(i));
			}		
			items.clear();
			ScreenUtils.logInfo("P_memory:"+memoryUsage);
		}
	}

	/**
	 * Stacks a title bar, a divider, the optional ad, and a weighted FrameLayout that overlays the
	 * empty image, the grid and the floating selection bar.
	 */
	private void buildLayout()
    {			
       this.setOrientation(LinearLayout.VERTICAL);
       
       FrameLayout titlebar=ViewFactory.createFrameLayout(activity, ScreenUtils.newLayoutParams(-1, ScreenUtils.dpToPxInt(45)), 0, null);
       this.addView(titlebar);
         
       titlebar.addView(
    		   new BackButton(this.activity, new Callback(){
    		   
				@Override
				public void call() {
					onBackKey();				
				}           	   
           }),ScreenUtils.newFrameLayoutParams(-2, -2, Gravity.LEFT | Gravity.CENTER_VERTICAL));
           
       titlebar.addView(
    		   ViewFactory.createTextView(activity, ScreenUtils.newFrameLayoutParams(-2,-2,Gravity.CENTER),
    		   activity.getResources().getText(R.string.store_image).toString(), 
    		   activity.getResources().getColor(R.color.colorPrimary3), 18, null));
//divider
       this.addView(ViewFactory.createPaddedTextView(activity, ScreenUtils.newLayoutParams(-1, 2), 0xFF444444));
 
       // The same ad check runs at two points in the build order: here for position 0, before
       // gridContainer is added, and again below for position 1, after it.
       int posEdge=AppSettings.getInstance().getAdsPos();
       
       if(posEdge==0) {
    	   
		   int runCount=AppSettings.getInstance().getRunCount();
		   
		   // A threshold of 0 turns this off; otherwise the run count must reach it. With
		   // threshold 3, run count 2 skips the ad and run count 3 shows it.
		   if(AppSettings.getInstance().getPosPicState()!=0&&runCount>=AppSettings.getInstance().getPosPicState()) {
	    	   int bannerType=AppSettings.getInstance().getBannerType();
	           AppConfig.showAd(activity, this, 1, bannerType, null);
		   }		   
       }
             
       gridContainer=new FrameLayout(activity);
       // A weight of 1 lets the container take whatever height the title bar, divider and any ad
       // leave over.
       gridContainer.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParams(-1, -2, 1));       
       this.addView(gridContainer);   
       
        ImageView empty=new ImageView(activity);
        empty.setLayoutParams(ScreenUtils.newFrameLayoutParams(-2, -2, Gravity.CENTER));
        empty.setBackgroundResource(R.mipmap.no_data);
        gridContainer.addView(empty);               
                    
        gridView=new CrashSafeGridView(activity);                
        gridView.setMotionEventSplittingEnabled(false);
        gridView.setLayoutParams(ScreenUtils.newFrameLayoutParams(-1, -1,Gravity.FILL));
        gridView.setCacheColorHint(0);
        // The grid hides and the no_data image shows whenever the adapter's count is 0.
        gridView.setEmptyView(empty);
        
        // A transparent selector means pressing a cell draws no highlight.
        gridView.setSelector(new ColorDrawable(0));
        
        // onLayout uses the same 4 dp value when it computes itemHeight, so the two must change
        // together or cells stop matching their columns.
        int gap=ScreenUtils.dpToPxInt(4);
        gridView.setHorizontalSpacing(gap);
        gridView.setVerticalSpacing(gap);               
        gridView.setPadding(gap, gap, gap, gap);
                
        adapter=new GalleryAdapter();        
        gridView.setAdapter(adapter);
        
        gridContainer.addView(gridView);
	
		// Scales from 20% to full size about its own centre; it is played each time selection mode
		// is entered.
		showAnimation =new ScaleAnimation(0.2f, 1f, 0.2f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		showAnimation .setDuration(400);
		
        // Floats at the bottom right over the grid and stays hidden until a long press; its
        // actions go to selectionListener.
        selectionBar =new SwipeDeleteView(activity, selectionListener);       
		selectionBar.setLayoutParams(ScreenUtils.newFrameLayoutParamsWithMargins(
				-2, -2, Gravity.RIGHT | Gravity.BOTTOM, 0, 0, ScreenUtils.dpToPxInt(22), ScreenUtils.dpToPxInt(22)));
	   
		selectionBar.setVisibility(View.GONE);
	    gridContainer.addView(selectionBar);  
	    selectionBar.measure( MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);  
	    selectionBar.getMeasuredHeight();	    
       
       if(posEdge==1) {
    	   
		   int runCount=AppSettings.getInstance().getRunCount();
		   
		   if(AppSettings.getInstance().getPosPicState()!=0&&runCount>=AppSettings.getInstance().getPosPicState()) {
	    	   int bannerType=AppSettings.getInstance().getBannerType();
	           AppConfig.showAd(activity, this, 0, bannerType, null);
		   }       	        
       }        
    }
    
    /**
     * Frees an item's bitmap and subtracts its size. A null item, a missing bitmap or an already
     * recycled bitmap leaves memoryUsage unchanged, and the null bitmap makes the next bind load
     * it again.
     */
    private void recycleItem(GalleryItem item)
    {
    	if(item!=null&&item.bitmap!=null&&!item.bitmap.isRecycled()) {
			memoryUsage-=item.bitmap.getByteCount();
			item.bitmap.recycle();
			item.bitmap=null;
		}
    }
    
    /**
     * In selection mode a tap toggles the item; otherwise it opens the picture viewer on the whole
     * list.
     */
    private OnClickListener itemClickListener=new OnClickListener() {
 		
 		@Override
 		public void onClick(View v) {
 								
 	  if(selectionMode) {
  	       if(v instanceof GalleryItemView) {
  	    	   GalleryItemView itemV=(GalleryItemView) v;
  	    	   // The flag is stored on the GalleryItem, not the view, so bind can restore it after
  	    	   // the cell is reused.
  	    	   itemV.item.selected=!itemV.item.selected;
  	    	   
	            if(itemV.item.selected) {
	          	  itemV.selectedMark.setBackgroundResource(R.mipmap.comm_select_2);	          	  
	          	  selectedCount++;
	            }else {
	          	  itemV.selectedMark.setBackgroundResource(R.mipmap.comm_select_1);	          	  
	          	  selectedCount--;
	          	  
	          	  // Deselecting the last item ends selection mode entirely: all flags are cleared
	          	  // and a rebind hides every mark.
	          	  if(selectedCount==0) {
						selectionMode=false;
						selectionBar.setExpanded(false);
						selectionBar.setVisibility(View.GONE);
						
						for(int i=0;i<items.size();i++) {
							items.get(i).selected=false;
						}
						
						adapter.notifyDataSetChanged();
					}
          	  }
	            
	            selectionBar.set_number(selectedCount);
  	       }
  	  }else {
  		   GalleryItemView itemV=(GalleryItemView) v;
  		   GalleryItem item=itemV.item;
  		  	
  		   // A file that has disappeared from disk gets a toast instead of opening the viewer.
  		   if(item.filePath==null||!new File(item.filePath).exists()) {
  			    String fileNotExist=activity.getResources().getString(R.string.tip_file_not_exists2);
  				ToastUtil.show(activity, fileNotExist, true);
  				return;
  		   }

  		   if(ScreenUtils.isClickAllowed()) {
  	           Intent moIntent=new Intent();
  	           moIntent.setClass(activity, LookPicture.class);
  	             
  	           moIntent.putExtra("type","picture");
  	           // The viewer gets parallel arrays in list order; each thumbnail path is the loader's
  	           // file in AppConfig.thumbDir, named by the picture's path.
  	           int index=GalleryGridView.this.items.indexOf(item);
  	           // This index is also the position in thums and names; tapping the third cell sends
  	           // 2.
  	           moIntent.putExtra("index",index);
  	           String[] thums=new String[GalleryGridView.this.items.size()];
  	           String[] names=new String[GalleryGridView.this.items.size()];
  	           
  	           for(int i=0;i<thums.length;i++) {
  	        	   GalleryItem it=GalleryGridView.this.items.get(i);
  	        	   names[i]=it.filePath;
  	        	   // Slashes become underscores, so /a/b.jpg maps to _a_b.jpg inside thumbDir; the
  	        	   // deletion code builds the same name to remove the thumbnail.
  	        	   thums[i]=new File(AppConfig.thumbDir,it.filePath.replace('/', '_')).getAbsolutePath();
  	           }
  	           
  	           moIntent.putExtra("thums",thums);
  	           moIntent.putExtra("names",names);           
  	           activity.startActivity(moIntent); 
  		   }           
  	  }
 		}
 	};
 	
 	/**
 	 * A long press toggles selection mode. On entry it forwards the press to itemClickListener,
 	 * which now sees selectionMode true, so the pressed item becomes selected and the count is
 	 * updated.
 	 */
 	private OnLongClickListener itemLongClickListener=new OnLongClickListener() {
 		
 		@Override
 		public boolean onLongClick(View v) {
 			
 			selectionMode=!selectionMode;
 			if(selectionMode) {
 				selectionBar.setVisibility(View.VISIBLE);
 				selectionBar.startAnimation(showAnimation);
                selectionBar.set_number(selectedCount);              
                itemClickListener.onClick(v);             	
 			}else {
 				// Leaving selection mode resets the count and every flag, so the next entry starts
 				// from nothing.
 				selectedCount=0;
				selectionBar.setExpanded(false);
				selectionBar.setVisibility(View.GONE);
				
 				for(int i=0;i<items.size();i++) {
					items.get(i).selected=false;
				}
 			}
 			
 			// Rebinding makes every visible cell show or hide its mark to match the new mode.
 			adapter.notifyDataSetChanged(); 
 			
 			return true;
 		}
 	};  
  
	 /**
	  * OK deletes the selected files on a background thread; cancel clears the selection; collapse
	  * only collapses the bar.
	  */
	 private SwipeDeleteView.ItemActionListener selectionListener=new SwipeDeleteView.ItemActionListener() {
          	
          	@Override
          	public void onOkClicked() {
          		
				final PopupDialog loadingDialog=PopupDialog.createLoadingDialog(activity);
				loadingDialog.show();
				// The worker thread reads this copy and fills removed, while items itself is
				// changed only in the posted runnable; the one-element array lets the anonymous
				// classes add to a final reference.
				final ArrayList<GalleryItem> snapshot=new ArrayList<GalleryItem>(items);
				final ArrayList<GalleryItem> removed=new ArrayList<GalleryItem>();
				final long[] removedLength=new long[1];
          		
          		new Thread() {        	  
          			public void run() {         		
          				
          				int i=0;
          				
          				try {
          					
          	            	// Files are deleted from a copy taken on the UI thread; the lists
          	            	// themselves are changed in the posted runnable below.
          	            	while(i<snapshot.size()) {
          	            		
          	            		GalleryItem item=snapshot.get(i);
          	            		
          	            		if(item.selected) {
          	            			
          	            			File file=new File(item.filePath);        	            			
          	            			// The length is read before the delete, since File.length
          	            			// reports 0 for a file that no longer exists.
          	            			long length=file.length();
          	            			
	          	            	    if(file.exists()) {
		          	            		if(file.delete()) {
		          	            			ScreenUtils.logInfo("delete file success");        	            								          	            							          	            			
	          	            			    // The thumbnail path follows the same
	          	            			    // slash-to-underscore rule as the viewer intent, so
	          	            			    // each picture's cached thumbnail goes with it.
	          	            			    File thum=new File(AppConfig.thumbDir,item.filePath.replace('/', '_'));
	          	            			    if(thum.exists()) {
		          	            			    if(thum.delete()) {
		          	            			    	ScreenUtils.logInfo("delete thum success");
		          	            			    }
	          	            		     }	          	            		
	          	            	}}
	          	            	    // Every selected item is added here whether or not its file
	          	            	    // existed or the delete returned true, so it leaves the grid
	          	            	    // either way.
	          	            	    removed.add(item);
	          	            	    removedLength[0]+=length;
          	            		}
          	            		
          	            		i++;
          	            	}          	            
          				}catch(Exception ex) {
          					// An exception ends the loop early; items already in removed are still
          					// applied in the finally block.
          					ScreenUtils.logInfo("delete error:"+ex.toString());
          				}finally {
          					
          					// Posting from finally means the dialog is dismissed and the lists are
          					// updated on the handler's thread, even after an error.
          					host.handler.post(new Runnable() {
          						public void run() {
          							
          							for(int k=0;k<removed.size();k++) {
          								GalleryItem item=removed.get(k);
          								// The index is looked up again after each removal, so
          								// earlier removals that shift positions are handled. An
          								// item no longer in items is skipped, and fileList.files
          								// loses the same index because the two lists are aligned.
          								int index=items.indexOf(item);
          								if(index<0) continue;
          								fileList.files.remove(index);
          								fileList.count--;
          								recycleItem(item);
          								items.remove(index);
          							}
          							// Takes the total byte length of the removed files off the
          							// scan result's size.
          							fileList.size-=removedLength[0];
          							
          							if(completionCallback!=null) completionCallback.call();
          							
          							loadingDialog.dismiss();
          							
							   		selectionMode=false;
									selectedCount=0;
									
									selectionBar.setVisibility(View.GONE);
									selectionBar.setExpanded(false);
									
									adapter.notifyDataSetChanged();            						
          						}
          					});
          				}      				       				          				
          			}
          		}.start();
          	}
          	
          	@Override
          	public void onCancelClicked() {
          		// Cancelling deletes nothing; it only leaves selection mode and clears every flag.
          		selectionMode=false;
				selectedCount=0;
				
				 selectionBar.setVisibility(View.GONE);
				 selectionBar.setExpanded(false);
				
				 for(int i=0;i<items.size();i++) {
					 items.get(i).selected=false;
				 }
				
				 adapter.notifyDataSetChanged();            		
          	}
          	
          	@Override
          	public void onCollapsedChanged(boolean isCollapsed) {
          		// Only collapsing is acted on; an expanding change needs no response here.
          		if(isCollapsed) {
          			selectionBar.setExpanded(false);
          		}
          	}
      };	  	       	       

   /**
    * Needs storage write permission before sharing. When it is missing, both rationale branches
    * request it with identical callbacks that share on grant and show a tip dialog otherwise; a
    * result other than 0 means it is not granted, since PERMISSION_GRANTED is 0.
    */
   private OnClickListener moreClickListener=new OnClickListener() {
   	
   	@Override
   	public void onClick(View view) {
   		if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=0) {
    		 if(!ActivityCompat.shouldShowRequestPermissionRationale(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE))
    		{
    		     activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
    		    		 new CLActivity.PermissionCallback(){

						@Override
						public void onResult(String[] permissions, int[] grantResults) {
							 // Only one permission is requested, so the first result is the only
							 // one.
							 int grantResult=grantResults[0];
							 if(grantResult==PackageManager.PERMISSION_GRANTED) {
								 shareSelected();    	      
							 }else {
								 PopupDialog.createTipDialog(activity, activity.getResources().getString(R.string.tip_open_storage)).show();  
							 }							
						}    			
    		 });
    			 
    		}else {    			
    			  activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
    		    		 new CLActivity.PermissionCallback(){

						@Override
						public void onResult(String[] permissions, int[] grantResults) {
							 int grantResult=grantResults[0];
							 if(grantResult==PackageManager.PERMISSION_GRANTED) {
								 shareSelected();    	      
							 }else {
								PopupDialog.createTipDialog(activity, activity.getResources().getString(R.string.tip_open_storage)).show();  
							 }							
						}    			
    		           });    			
    		}
    	}else {
    		ScreenUtils.logInfo("write external storage is granted");    	
    		shareSelected();    	    		
    	}
   }};
   
   	/**
   	 * Builds one ExportDialog entry for each selected item whose file still exists, giving it a
   	 * target name with an image extension.
   	 */
   	private void shareSelected() 
	{	
      ArrayList<ExportDialog.ExportItem> list=new ArrayList<ExportDialog.ExportItem>();
      for(int i=0;i<items.size();i++) {
    	  
    	  GalleryItem it=items.get(i);
    	  
          if(it.selected) {
        	  
        	  if(!new File(it.filePath).exists()) {
        		    
        		  continue;
        	  }
        	  
        	  ExportDialog.ExportItem expItem=new ExportDialog.ExportItem();
        	  expItem.sourcePath=it.filePath;
        	  String fileName=it.fileName;
        	  
        	  // stored files carry numbered extensions; map them back to image types
        	  if(fileName.endsWith(".1001")) {
        		  // The numbered suffix is replaced by the extension the code maps it to, so
        		  // pic.1002 is exported as pic.jpg; any other name is kept unchanged.
        		  fileName=fileName.substring(0,fileName.lastIndexOf("."))+".png"; 
        	  }else if(fileName.endsWith(".1002")) {
        		  fileName=fileName.substring(0,fileName.lastIndexOf("."))+".jpg";
        	  }else if(fileName.endsWith(".1003")) {
        		  fileName=fileName.substring(0,fileName.lastIndexOf("."))+".bmp";        		  
        	  }else if(fileName.endsWith(".1004")) {
        		  fileName=fileName.substring(0,fileName.lastIndexOf("."))+".webp";
        	  }else if(fileName.endsWith(".1005")) {
        		  fileName=fileName.substring(0,fileName.lastIndexOf("."))+".gif";        		  
        	  }
        	  
        	  expItem.targetName=fileName;
        	  
        	  list.add(expItem);
          }
      }
      
      // When nothing can be exported, a toast is shown and the selection is left as it was.
      if(list.size()==0) {
    	  String fileNotExist=activity.getResources().getString(R.string.tip_file_not_exists);
    	  ToastUtil.show(activity, fileNotExist, true);
    	  return;
      }
      
      // After the export dialog's callback runs, selection mode ends and the bar is reset and
      // hidden.
      new ExportDialog(activity,list,new Callback(){
		@Override
		public void call() {
			selectionMode=false;
        	selectedCount=0;     	
         	selectionBar.set_number(0);
         	selectionBar.snapExpanded(false);
         	selectionBar.setVisibility(View.GONE);
        	
        	// Marks hide on rebind because selectionMode is already false, whatever the state of
        	// the flags at that moment.
        	adapter.notifyDataSetChanged();          		
			
			for(int i=0;i<items.size();i++) {
				items.get(i).selected=false;
			}        	
		}    	  
      }).show();		
	}

	/**
	 * Appends one item per file, in the list's order, to whatever items already holds. A null
	 * result or file list stores the reference but adds nothing.
	 */
	public void loadFiles(FileScanResult fileList) {
				
		this.fileList=fileList;
		
		if(fileList==null||fileList.files==null) {
			return;
		}
		
		for(int i=0;i<fileList.files.size();i++) {
			File file=fileList.files.get(i);
			items.add(new GalleryItem(file.getName(),file.getAbsolutePath()));
		}
		
		adapter.notifyDataSetChanged();
	}   
 
  /**
   * bitmap stays null until a loader result is matched to this item, and recycleItem sets it back
   * to null.
   */
  private class GalleryItem {
      public GalleryItem(String fileName,String filePath) {
    	  this.fileName=fileName;
    	  this.filePath=filePath;
	  }     
      public boolean selected=false;   
      public String filePath;
      public String fileName;
      public Bitmap bitmap;
  }
  
  /**
   * Matches each loaded bitmap to the visible cell that requested it, caches it, and enforces the
   * memory budget, all inside a runnable on the host handler.
   */
  private ThumbLoader.ThumbListener loadCallback=new ThumbLoader.ThumbListener() {		
	
	@Override
	public void onLoaded(String filePath,String thumbPath, Bitmap thumbnail,Object tag) 
	{
		// After detach the result is dropped before anything is posted.
		if(isDetached) return;
		
      host.handler.post(new Runnable() {
		
	 	 @Override
		 public void run() {
		  boolean hit=false;	   
		  
		  for(int i=0;i<gridView.getChildCount();i++) {
			  
			  View childView=gridView.getChildAt(i);
			  if(!(childView instanceof GalleryItemView)) {
				  continue;
			  }
			  GalleryItemView child=(GalleryItemView) childView;
			  
			  // tag is the item passed to load. Checking both identity and path keeps a cell that
			  // was reused for another item from taking this bitmap.
			  if(child.item==tag&&child.item.filePath.equals(filePath)) {
				  // Only the first thumbnail for an item is kept; a duplicate leaves hit false and
				  // is recycled below.
				  if(child.item.bitmap==null) {
		    		  child.item.bitmap=thumbnail;
		    		  child.thumbnail.setImageBitmap(child.item.bitmap);
			    		  
					  hit=true;
					  memoryUsage+=thumbnail.getByteCount();
					  ScreenUtils.logInfo("P_memory:"+memoryUsage);
					  break;
			  }
		 }}
		  
		  // over budget: free thumbnails of items outside the visible range
		  if(memoryUsage>maxMemory) {
	       	   // Walks from the end of the list towards the start, freeing off-screen items until
	       	   // usage drops under the budget. With rows 10 to 24 visible, it frees 99, 98 and so
	       	   // on, and items without a bitmap change nothing.
	       	   int firstShowIndex=gridView.getFirstVisiblePosition();
	       	   int lastShowIndex=gridView.getLastVisiblePosition();
	       	   for(int i=items.size()-1;i>=0;i--) {
	       		   if(i<firstShowIndex||i>lastShowIndex) {
		       		   GalleryItem item=items.get(i);
		       		   recycleItem(item);
		       		   if(memoryUsage<maxMemory) {
		       			   break;
		       		   }
	       		  } 		   
	       	   }  
        }
	   // A bitmap that no cell took is referenced by nothing here, so it is recycled right away.
	   if(!hit) {
		   thumbnail.recycle();
	   }}
		});					
	}
	
	@Override
	public void onFail(String filePath,Object tag) {
	}	
};
  
  /**
   * Cells read items directly by position, so getItem and getItemId return fixed values.
   */
  private class GalleryAdapter extends BaseAdapter {

	@Override
	public int getCount() {
		return items==null?0:items.size();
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
	public View getView(int position, View view, ViewGroup par) {
		
		GalleryItemView item = null;
		
		if (view != null) {
			// A recycled view can be cast safely because this adapter only ever creates
			// GalleryItemView cells.
			item = (GalleryItemView) view;
		} else {
			item = new GalleryItemView(activity);
		}

		item.bind(items.get(position));

		return item;
	}

 }

  /**
   * A grid cell with a thumbnail that fills it and a selection mark in the bottom-right corner.
   */
  private class GalleryItemView extends FrameLayout 
  {	  
	  private GalleryItem item;
	  
	  private ImageView thumbnail;
	  private ImageView selectedMark;
		  
	  public GalleryItemView(Context context)
	  {
		  super(context);	        		 
					
		  this.setClickable(true);
		  // AbsListView.LayoutParams is set here because bind casts getLayoutParams to that type.
		  this.setLayoutParams(new android.widget.AbsListView.LayoutParams(-1, -2));
		  this.setLongClickable(true);
		  this.setOnClickListener(itemClickListener);
		  this.setOnLongClickListener(itemLongClickListener);
		  
		  this.thumbnail=ViewFactory.createImageView(activity, 
				  ScreenUtils.newFrameLayoutParams(-1, -1, Gravity.FILL), null,null);
		  
		  // The grey shows until a thumbnail arrives, and stays when loading fails.
		  this.thumbnail.setBackgroundColor(0xFF888888);
		  this.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);		  
		  this.addView(thumbnail);
		  
		  this.selectedMark=ViewFactory.createImageView(activity, 
				  ScreenUtils.newFrameLayoutParamsWithMargins(
						  -2, -2, Gravity.RIGHT | Gravity.BOTTOM, 0, 0,ScreenUtils.dpToPxInt(3),ScreenUtils.dpToPxInt(3)),null,null);		  
		  this.addView(selectedMark);		  		  
	 }

	  /**
	   * Sets the cell height to itemHeight, shows the mark according to the mode, then shows the
	   * cached bitmap or asks the loader for one.
	   */
	  public void bind(GalleryItem item) 
	{
	     this.item=item;	       	    

	     AbsListView.LayoutParams param=(AbsListView.LayoutParams)this.getLayoutParams();
	     param.width=-1;
	     param.height=GalleryGridView.this.itemHeight;
	     this.setLayoutParams(param);
	       	     
	     if(selectionMode) {
	    	  selectedMark.setVisibility(View.VISIBLE);
	    	  if(item.selected) {
	    		  selectedMark.setBackgroundResource(R.mipmap.comm_select_2);
	    	  }else {
	    		  selectedMark.setBackgroundResource(R.mipmap.comm_select_1);
	    	  }
	     }else {
	    	  selectedMark.setVisibility(View.GONE);
	     }
	       	     
	       	     // Cleared first so a reused cell does not show the previous item's picture while
	       	     // the new one loads.
	       	     thumbnail.setImageBitmap(null);
	       	     
			     if(item.bitmap!=null) {
				     thumbnail.setImageBitmap(item.bitmap);		     
			     }else {
				     if(item.filePath!=null&&item.fileName!=null&&AppConfig.thumbDir!=null) {
					     // Uses thumbnailLoader, which exists only once the page has been
					     // attached.
					     thumbnailLoader.load(item.filePath, AppConfig.thumbDir.getAbsolutePath(), item, loadCallback);				     
				     }
			     }	     	     	     
	    }
  }
  
	@Override
	public void onBackKey()
	{
		// Removes this page from the host's stack.
		host.popView(this);
	}			
	
	@Override
	public void onShown() 
	{		
	}
	
	@Override
	public void onCovered() {
	}

	@Override
	public void onRevealed() {		
	}        		
			
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		// A fresh 118 dp loader is created on every attach, since detaching stops the previous
		// one.
		this.thumbnailLoader=new ThumbLoader(ScreenUtils.dpToPxInt(118),ScreenUtils.dpToPxInt(118));
		isDetached=false;
		
		// one-time hint, shown until the user dismisses it
		if(items!=null&&items.size()!=0&&!AppSettings.getInstance().getBooleanPref("type_item")) {			
		   // After 500 ms the hint pops up; the type_item preference is set only when the popup's
		   // callback runs, so it keeps appearing until then.
		   host.handler.postDelayed(new Runnable() {
			public void run(){				 
				  LinearLayout tipView=new LinearLayout(activity);
	         	  tipView.setOrientation(LinearLayout.VERTICAL);
	         	  tipView.setGravity(Gravity.RIGHT);
	         	    	
	        	  // All eight radius values are 32 px, so every corner of the hint bubble is
	        	  // rounded.
	        	  RoundRectShape rr=new RoundRectShape(new float[]{32,32,32,32,32,32,32,32}, null, null);
	         		 
	        	  ShapeDrawable circle=new ShapeDrawable(rr);   		                                     
	        	  circle.getPaint().setColor(activity.getResources().getColor(R.color.colorPrimary2));	         		                   
	        	  circle.getPaint().setStyle(Paint.Style.FILL);
	         	    	         		 
	        	  circle.setPadding(ScreenUtils.dpToPxInt(12), ScreenUtils.dpToPxInt(12),
						        	ScreenUtils.dpToPxInt(12),ScreenUtils.dpToPxInt(12));
	         	         		
	        	  TextView tipTv=ViewFactory.createTextView(activity, 
	        			          ScreenUtils.newLinearLayoutParams(-2, -2),
	        			          activity.getResources().getString(R.string.tip_can_check),0xFFFFFFFF,14,null);
	         	 
	              tipTv.setBackground(circle);	         	
	         	         	    
	              tipView.addView(tipTv);	         	         		
	         	         		
		          PopupDialog2.show(tipView, ScreenUtils.newFrameLayoutParams(-2, -2, Gravity.CENTER),
		          new Callback() {				
					@Override
					public void call() {
						AppSettings.getInstance().setBooleanPref("type_item", true);					
					}}).show();}
			},500);
		}	   	
	}
	
	@Override
	protected void onDetachedFromWindow() {
 
		super.onDetachedFromWindow();
		
		// The loader is stopped before the flag is set; onLoaded calls made after that return
		// without posting.
		thumbnailLoader.clearQueue();
		thumbnailLoader.stop();
		isDetached=true;
		
		releaseItems();
		
		// The image views drop their references so no cell draws a bitmap that releaseItems has
		// just recycled.
		for(int i=0;i<gridView.getChildCount();i++){
			View child=gridView.getChildAt(i);
			if(child instanceof GalleryItemView) {
				((GalleryItemView) child).thumbnail.setImageBitmap(null);
			}
		}
		
        // The page is left out of selection mode, with the bar reset and hidden.
        selectionMode=false;
     	selectedCount=0;     	
     	selectionBar.set_number(0);
     	selectionBar.snapExpanded(false);
     	selectionBar.setVisibility(View.GONE);
    		
		adapter.notifyDataSetChanged();	
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	
		super.onLayout(changed, l, t, r, b);
		
		if(changed) {
			// Landscape gets 4 columns and portrait 3, recomputed only when the bounds change.
			if(getWidth()>getHeight()) {
				columnCount=4;
				gridView.setNumColumns(columnCount);
			}else{
				columnCount=3;
				gridView.setNumColumns(columnCount);
			}
			
			// This equals each column's width after padding and spacing, so cells come out square.
			// At 1080 px wide with a 12 px gap and 3 columns: (1080 − 48) / 3 = 344.
			itemHeight=(getWidth()-ScreenUtils.dpToPxInt(4)*(columnCount+1))/columnCount;
		}
	}
	
}
