/*
 * Shows link history as an expandable list of groups, each with child entries, loaded from
 * VideoHistoryDao when the view is attached and dropped when it is detached. HistoryAdapter builds
 * HistoryGroupView and HistoryItemView rows straight from the shared groups list; each child row
 * asks AppConfig.imageDownloader for a favicon, and iconCallback decodes the returned file into
 * the matching entry and repaints visible rows on the UI thread. A long press starts group or
 * child selection mode. Taps then toggle selection and keep selectedCount, and the selection bar's
 * confirm removes the chosen items from both the list and the store. The clear button and the
 * selection bar sit in the same corner and are swapped in and out of view.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import app.config.AppConfig;
import app.prefs.MediaFolder;
import app.prefs.MediaItem;
import app.prefs.VideoHistoryDao;
import app.ui.BitmapTracker;
import app.ui.EventBus;
import app.ui.ImageDownloader;
import app.ui.PopupDialog;
import app.ui.ScreenUtils;
import app.ui.StatusCallback;
import app.ui.ViewFactory;

import java.util.ArrayList;

/**
 * <p>链接历史记录视图
 * <p>数据源：VideoHistoryDao
 */
public class HistoryView extends FrameLayout {
	
	private Context context;
	private ImageView clearButton;
	private VideoHistoryDao historyStore = new VideoHistoryDao(); // 历史记录的存取
	/**
	 * Every bitmap decoded through decodeTracked here goes back through recycleBitmap in
	 * releaseBitmap, and isMemoryExceeded drives the release pass in iconCallback; the first
	 * argument works out to 6 * 1024 * 1024 = 6,291,456.
	 */
	private BitmapTracker bitmapCache = new BitmapTracker(6 * 1024 * 1024, "history"); // 50x50 位图的缓存,左侧显示的小图标
	
	private Drawable defaultIcon;         // 默认的历史记录条目图标 R.mipmap.address_web
	private Drawable expandIcon, collapseIcon; // 箭头图标
	/**
	 * Set true in onDetachedFromWindow and false in onAttachedToWindow; icon callbacks posted
	 * before a detach may still run afterwards, when groups is null, so they check this first.
	 */
	private boolean detached = false;     // 视图已从窗口分离

	// 选择"清空历史记录"
	private View.OnClickListener clearClickListener = new View.OnClickListener(){
		// Nothing is removed until the user confirms; the onStatus callback is ignored and only
		// onComplete acts.
		public void onClick(View v) {
			PopupDialog.createConfirmDialog(context, context.getResources().getString(R.string.tip_clear_history), new StatusCallback(){
					@Override public void onStatus(int status, String msg){}
					@Override public void onComplete(){
						// Bitmaps must be released before groups.clear(), because
						// releaseAllBitmaps finds the entries by walking groups and would find
						// none after the clear.
						releaseAllBitmaps();
						groups.clear();
						adapter.notifyDataSetChanged() ;
						clearButton.setVisibility(View.GONE) ;
						historyStore.clearHistory(context); // 清除所有的历史记录
				}}).show();
		}
	};

	// 异步显示历史图标需要
	private ImageDownloader.DownloadListener2 iconCallback = new ImageDownloader.DownloadListener2(){
		// iconInfo is the MediaItem that bindEntry passed as the last argument of request, so it
		// is matched by object identity. Entries loaded again on a later attach are new objects
		// and never match a stale callback.
		@Override public void onSuccess(String url, final Object iconInfo){

			// 在 UI 线程更新
			listView.post(new Runnable(){ @Override public void run(){
				// The Runnable may run after a detach; by then groups is null and the rows no
				// longer belong to loaded data.
				if(detached || groups == null){ return; }

				for(int i=0;i<groups.size();i++) {
					MediaFolder from=groups.get(i);
					for(int j=0;from.items!=null && j < from.items.size() ;j++) {
						MediaItem entry = from.items.get(j) ;

						// The thumbnail null check stops a second decode when the same entry's
						// icon arrives twice. The file path is iconDir plus the same host name
						// that bindEntry gave as the download's file name, decoded at 50dp square.
						if(entry==iconInfo && entry.thumbnail==null){
							String host = entry.duration.substring(entry.duration.lastIndexOf('/')+1);
							entry.thumbnail = bitmapCache.decodeTracked(AppConfig.iconDir.getAbsolutePath() + "/" + host,  ScreenUtils.dpToPxInt(50), ScreenUtils.dpToPxInt(50));
							break; // 本组已处理，继续下一组
						}
					}
				}
				
				// Only rows currently laid out as children of the list are visited; rows bound
				// later pick up entry.thumbnail in bindEntry.
				int N = listView.getChildCount();
				// 更新可见 Child item
				for(int i = 0; !detached && i < N; ++i){
					View cv = listView.getChildAt(i);
					if (cv instanceof HistoryItemView) { // Child
						HistoryItemView itemView = (HistoryItemView)cv;
						// Rows are reused by the adapter, so a row now bound to another entry must
						// not receive this icon. If the decode gave null, the default icon is
						// shown again.
						if(itemView.entry != null && itemView.entry == iconInfo){ // 避免重用的视图显示错误的图标
							if(itemView.entry.thumbnail != null){
								itemView.faviconView.setImageBitmap(itemView.entry.thumbnail);
							} else {
								itemView.faviconView.setImageDrawable(defaultIcon);
							}
						}
					}
				}

				// 内存不够，释放不可见的位图
				if(!detached && bitmapCache.isMemoryExceeded()){
					// start is taken off the header count so that it lines up with pos. pos
					// follows flat list positions: group 0 sits at 0, its children at 1..n, and
					// the pos++ after the children gives the next group's slot. Example: group 0
					// expanded with 2 children gives pos 1 and 2 to the children, then 3 to group
					// 1, whose children get 4 and 5.
					int start = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
					int end = listView.getLastVisiblePosition();
					int pos = 0;
					for(int i = 0 ; i < groups.size(); ++i){
						if(listView.isGroupExpanded(i) ){
							MediaFolder from = groups.get(i);
							for(int j = 0; from.items != null && j < from.items.size(); ++j){
								pos ++;
								MediaItem entry = from.items.get(j);
								// Entries outside the visible range [start, end] lose their
								// bitmap, and bindEntry requests the icon again when they scroll
								// back into view.
								if(pos < start || pos > end){
									releaseBitmap(entry);
									if(!bitmapCache.isMemoryExceeded()){ // 内存用量 OK 了
										// This return leaves the whole Runnable as soon as the
										// tracker stops reporting excess, so no more bitmaps are
										// freed than needed.
										return;
									}
								}
							}
						}
						pos ++; // group 占位
					}
				}

			}});
		}

		// A failed download leaves the row with defaultIcon, which bindEntry already set.
		@Override public void onFail(String url, Object reason){}
	};

	/**
	 * <p>链接记录视图的主构造函数
	 * <p>初始化控件：
	 * <p>     1.没有记录时显示的空视图                    mEmptyView，    
	 * <p>     2.记录的列表                                listView，  
	 * <p>     3.清空按钮                                  clearButton,    
	 * <p>     4.选择栏（只在选择模式下显示）              selectionBar ，
	 */
	public HistoryView(Context context) {
		// Four children are added in order: empty image, list, clear button, selection bar. Later
		// ones draw on top, so the button and the bar overlay the list. Both use the same
		// bottom-right 22dp margins, so one takes the other's place.
		super(context);
		this.context = context;

		/* 设置视图获得焦点 */
		setFocusable(true);
		setFocusableInTouchMode(true);

		/* 获得系统资源 */
		defaultIcon = this.context.getResources().getDrawable(R.mipmap.address_web);
		expandIcon = this.context.getResources().getDrawable(R.mipmap.down_arrow);
		collapseIcon = this.context.getResources().getDrawable(R.mipmap.up_arrow);

		/* 当listview为空时，用了一张不显示历史记录的图片 */
		ImageView mEmptyView = new ImageView(context);
		mEmptyView.setLayoutParams(ScreenUtils.newFrameLayoutParams(-2, -2, Gravity.CENTER));
		mEmptyView.setBackgroundResource(R.mipmap.no_data);
		addView(mEmptyView);

		/* 链接记录的显示列表 */
		listView = new ExpandableListView(this.context){
			@Override public boolean onInterceptTouchEvent(MotionEvent evt){
				if(selectionBar.getVisibility() == View.VISIBLE){
					selectionBar.setExpanded(false); // 点击空白处将被收起
				}
				return super.onInterceptTouchEvent(evt);
			}
		};
		// history行的长按事件
		listView.setOnItemLongClickListener(itemLongClickListener);
		// 组的点击事件，用于显示隐藏下面的子节点
		listView.setOnGroupClickListener(groupClickListener);
		// 子节点的点击事件
		listView.setOnChildClickListener(childClickListener);
		listView.setLayoutParams(ScreenUtils.newFrameLayoutParams(-1, -1, Gravity.FILL)); //占据全屏
		listView.setCacheColorHint(0);
		LayerDrawable divDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.main_list_divider_line); // 自定义的分隔线
		listView.setDivider(divDrawable);
		listView.setChildDivider(divDrawable);
		listView.setDividerHeight(1);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setGroupIndicator(null); // 隐藏系统自带的展开指示图标
		listView.setChildIndicator(null); // 子节点不显示图标
		listView.setOverScrollMode(OVER_SCROLL_NEVER);
		// ExpandableListView hides itself and shows this image while the adapter reports no
		// groups.
		listView.setEmptyView(mEmptyView);
		// At this point groups is still null, so getGroupCount returns 0 until onAttachedToWindow
		// loads data.
		adapter = new HistoryAdapter();
		listView.setAdapter(adapter);
		addView(listView);

		// 点击之后删除所有的历史记录
		clearButton = new ImageView(this.context);
		clearButton.setImageDrawable(this.context.getResources().getDrawable(R.mipmap.icon_clear));
		clearButton.setLayoutParams(ScreenUtils.newFrameLayoutParamsWithMargins(-2, -2, Gravity.BOTTOM|Gravity.RIGHT, 0, 0, ScreenUtils.dpToPxInt(22), ScreenUtils.dpToPxInt(22)));
		clearButton.setClickable(true);
		clearButton.setOnClickListener(clearClickListener);
		addView(clearButton);

		// 选择栏，仅当有选择记录时才有效
		selectionBar = new SwipeDeleteView(this.context, selectionListener);
		selectionBar.setLayoutParams(ScreenUtils.newFrameLayoutParamsWithMargins(-2, -2, Gravity.BOTTOM|Gravity.RIGHT, 0, 0, ScreenUtils.dpToPxInt(22), ScreenUtils.dpToPxInt(22)));
		selectionBar.setVisibility(View.GONE);
		addView(selectionBar);

		// 按钮出现时的动画，(0.2f to 1f) 的中心扩散效果
		popAnimation = new ScaleAnimation(0.2f, 1f, 0.2f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		popAnimation.setDuration(400);
	}

	// 选中的项数，选择模式下有效
	private int selectedCount = 0;

	/**
	 * <p>选择栏的回调：确认删除、收起、取消选择
	 */
	private SwipeDeleteView.ItemActionListener selectionListener = new SwipeDeleteView.ItemActionListener(){
		// The group branch is tested first. Either branch ends with the same reset: count zero,
		// bar collapsed and hidden, and the clear button shown again only if any groups remain.
		@Override public void onOkClicked(){ // 点击 删除 后的确认
			
			if(groupSelectMode){ // 删除 组（日期） 模式
				ScreenUtils.logInfo("delete group");
				// Every entry's bitmap is released, not only those in deleted groups; rows rebuilt
				// after notifyDataSetChanged request their icons again.
				releaseAllBitmaps();
				if(groups != null){

					for(int i = 0; i < groups.size(); ++i){ // 删除选择的项
						if(groups.get(i).selected){
							// The store deletes by the group's name, and the same group is then
							// taken out of the in-memory list so both stay in step.
							historyStore.deleteHistoryByDay(HistoryView.this.context, groups.get(i).name);
							groups.remove(i);
							// Stepping i back re-checks the element that moved into slot i. With
							// [A selected, B selected, C]: A is removed, i goes back to 0, and B,
							// now at 0, is checked and removed next.
							i--; // rewind
						}
					}
				}
				groupSelectMode = false;
				adapter.notifyDataSetChanged(); // 模式切换
				selectedCount = 0; // clear
				selectionBar.set_number(selectedCount);
				// 选择栏隐藏和扩展变化
				selectionBar.snapExpanded(false);
				selectionBar.setVisibility(View.GONE);
				if ( groups == null || groups.size() == 0) { // 没有历史记录
					clearButton.setVisibility(View.GONE) ;
				} else {
					clearButton.setVisibility(View.VISIBLE); // 显示右下角垃圾桶
					clearButton.startAnimation(popAnimation);
				}
			} else if(childSelectMode){ // 删除 链接 模式
				ScreenUtils.logInfo("delete item");

				// The list is told its data is invalid before the lists below are changed under
				// it.
				adapter.notifyDataSetInvalidated();

				if(groups != null){ // 存在记录
					// Collects entry.type for each selected entry; the store receives them all in
					// one deleteHistory call after the loop.
					ArrayList<Integer> deleteType = new ArrayList<Integer>();
					for(int i = 0; i < groups.size(); ++i){
						MediaFolder group = groups.get(i);
						if(group.items != null){
							for(int j = 0; j < group.items.size(); ++j){
								MediaItem entry = group.items.get(j);
								if(entry.selected){ // selected
									releaseBitmap(entry);
									deleteType.add(entry.type); // 要被删除的数据集合
									group.items.remove(j);
									// count is kept equal to the remaining items, because the
									// group row prints it and group selection adds it to
									// selectedCount.
									group.count--; // 组数量 -- ，子项目的数目
									j--; // rewind
								}
							}
						}
						// A group left with an empty item list is removed; a group whose items is
						// null is kept.
						if(group.items != null && group.items.isEmpty()){
							groups.remove(i);
							i--; // rewind
						}
					}
					historyStore.deleteHistory(HistoryView.this.context, deleteType); // 删除选中的记录
				}

				childSelectMode = false;
				adapter.notifyDataSetChanged(); // 取消选择状态

				selectedCount = 0;
				selectionBar.set_number(selectedCount);
				selectionBar.snapExpanded(false);
				selectionBar.setVisibility(View.GONE); // 隐藏选择

				if ( groups == null || groups.size() == 0) {
					clearButton.setVisibility(View.GONE) ;
				} else {
					clearButton.setVisibility(View.VISIBLE); // 显示清空垃圾桶
					clearButton.startAnimation(popAnimation);
				}
			}
		}

		@Override public void onCollapsedChanged(boolean collapsed){
			if(collapsed){
				selectionBar.setExpanded(false); // 回缩后收回
			}
		}

		// clearSelection only resets the model flags; the notifyDataSetChanged at the end rebinds
		// the rows so their select icons disappear.
		@Override public void onCancelClicked(){ // 收起全部选择
			clearSelection();
			childSelectMode = false;
			groupSelectMode = false;
			selectedCount = 0;

			selectionBar.snapExpanded(false);
			selectionBar.setVisibility(View.GONE);
			
			clearButton.setVisibility(View.VISIBLE);
			clearButton.startAnimation(popAnimation); // 清空按钮显示
			adapter.notifyDataSetChanged(); // 全部消失
		}
	};
	

	// 长按 Group/Child 项的事件
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener(){
		// The row's class decides the mode. In each branch a first long press enters that mode
		// with the pressed row selected, and a second long press while it is active leaves it. Any
		// earlier selection flags are cleared in both cases.
		@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
			if(view instanceof HistoryGroupView){ // 类型判断采取直接的判断模式
				ScreenUtils.logInfo("on group long click");

				clearSelection();
				if(childSelectMode){
					childSelectMode = false;
				}
				if(!groupSelectMode){
					groupSelectMode = true; // 组选择模式
					HistoryGroupView groupView = (HistoryGroupView)view;
					groupView.group.selected = true;
					// All groups are collapsed, so only group rows stay visible while groups are
					// being chosen.
					int groupCount = HistoryView.this.adapter.getGroupCount();
					for(int i = 0; i < groupCount; ++i){
						if(listView.isGroupExpanded(i)){
							listView.collapseGroup(i); // 收回其子节点
						}
					}
					// Selection is counted in entries, not groups: pressing a day holding 5
					// entries shows 5.
					selectedCount = groupView.group.count; // 选择框的数目通过记录数
					clearButton.setVisibility(View.GONE);
					selectionBar.setVisibility(View.VISIBLE);
					selectionBar.set_number(selectedCount); // 日期框的显示
					selectionBar.startAnimation(popAnimation); // 选择框的框动画

				} else { // do cancel
					groupSelectMode = false;
					selectedCount = 0;
					selectionBar.set_number(selectedCount);
					selectionBar.setVisibility(View.GONE);
					clearButton.setVisibility(View.VISIBLE);
					clearButton.startAnimation(popAnimation);
				}
				adapter.notifyDataSetChanged();
			} else if(view instanceof HistoryItemView){
				ScreenUtils.logInfo("on child long click");

				clearSelection();
				if(!childSelectMode){
					childSelectMode = true; // do select
					// 对应的条目必选
					HistoryItemView itemView = (HistoryItemView)view;
					itemView.entry.selected = true;
					// 选择的数目
					selectedCount = 1;
					// 选择框和清空视图和批量收回动画
					clearButton.setVisibility(View.GONE);
					selectionBar.setVisibility(View.VISIBLE);
					selectionBar.set_number(selectedCount);
					selectionBar.startAnimation(popAnimation);
				} else { // do cancel
					childSelectMode = false;
					selectedCount = 0;
					selectionBar.set_number(selectedCount);
					selectionBar.setVisibility(View.GONE);
					clearButton.setVisibility(View.VISIBLE);
					clearButton.startAnimation(popAnimation);
				}
				adapter.notifyDataSetChanged();
			}
			// Returning true consumes the long press, so the click listeners do not also fire for
			// it.
			return true; // consume
		}
	};

	// 组的点击事件，用于显示隐藏下面的子节点
	private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener(){
		// In group mode a tap toggles the group and moves selectedCount by group.count. The icon
		// is changed on the row directly, without a rebind, and a count of zero leaves the mode.
		// Otherwise the tap toggles expansion.
		@Override public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id){
			if(groupSelectMode){ // 选中或者取消
				HistoryGroupView groupView = (HistoryGroupView)view;
				groupView.group.selected = !groupView.group.selected;
				if(groupView.group.selected){
					groupView.selectIcon.setBackgroundResource(R.mipmap.comm_select_2) ;
					// Example: selecting groups of 3 and 4 entries gives 7; deselecting the 3
					// leaves 4; deselecting the 4 reaches 0 and leaves group mode.
					selectedCount += groupView.group.count;
					selectionBar.set_number(selectedCount);
				} else {
					groupView.selectIcon.setBackgroundResource(R.mipmap.comm_select_1);
					selectedCount -= groupView.group.count;
					selectionBar.set_number(selectedCount);
					
					if( selectedCount == 0 ) { // 全部取消了
						clearSelection();
						groupSelectMode = false;
						selectionBar.setVisibility(View.GONE);
						clearButton.setVisibility(View.VISIBLE);
						clearButton.startAnimation(popAnimation);
						adapter.notifyDataSetChanged();
					}
				}
			} else {
				// 点击能显示和隐藏 group 下面的 child
				if(listView.isGroupExpanded(groupPosition)){
					listView.collapseGroup(groupPosition);
				} else {
					listView.expandGroup(groupPosition, true); // 带动画展开
				}
			}
			
			// Returning true stops ExpandableListView's own expand or collapse, which would
			// otherwise undo the toggle above.
			return true; // 消耗了事件
		}
	};
	 
	// 子节点的点击事件
	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener(){
		// Works like group clicks, but moves the count by one per entry; reaching zero leaves
		// child mode and rebinds rows.
		@Override public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id){
			if(childSelectMode){ // 选中或者取消
				HistoryItemView itemView = (HistoryItemView)view;
				itemView.entry.selected = !itemView.entry.selected ;
				if(itemView.entry.selected){
					itemView.selectIcon.setBackgroundResource(R.mipmap.comm_select_2) ;
					selectedCount += 1 ;
					selectionBar.set_number(selectedCount);
				} else {
					itemView.selectIcon.setBackgroundResource(R.mipmap.comm_select_1);
					selectedCount -= 1 ;
					selectionBar.set_number(selectedCount);
					if( selectedCount == 0 ){ // 全部取消了
						clearSelection();										
						childSelectMode = false;
						selectionBar.setVisibility(View.GONE);
						clearButton.setVisibility(View.VISIBLE);
						clearButton.startAnimation(popAnimation);
						adapter.notifyDataSetChanged();
					}
				}
			} else { // 直接打开链接
				// urlView shows entry.date, so the text under the title is the value posted to
				// EventBus.
				HistoryItemView itemView = (HistoryItemView)view;
				if (itemView.entry != null && itemView.entry.date != null) {
					// Only the entry's URL is sent; entries without one open nothing.
					EventBus.getInstance().post("group_open_url", 20001, itemView.entry.date);
				}
			}
			return true;
		}
	};
	
	// 项目被选中，链接条目被选中
	private boolean groupSelectMode = false;
	private boolean childSelectMode = false;
	private ExpandableListView listView;
	private HistoryAdapter adapter;
	private SwipeDeleteView selectionBar;
	private ScaleAnimation popAnimation;
	/**
	 * Null before the first attach and after a detach; getGroupCount returns 0 then, so the list
	 * asks for no rows.
	 */
	private ArrayList<MediaFolder> groups; // listview的组和 组的数目

	/**
	 * <p>显示历史数据的每一项，分组显示
	 */
	private class HistoryGroupView extends LinearLayout {
		private TextView nameView, countView;
		private ImageView arrowView ;
		private ImageView selectIcon ;
		private MediaFolder group;

		public HistoryGroupView(Context context) {
			super(context);

			setOrientation(LinearLayout.HORIZONTAL);
			setPadding(ScreenUtils.dpToPxInt(30), ScreenUtils.dpToPxInt(12), ScreenUtils.dpToPxInt(10), ScreenUtils.dpToPxInt(12));
			setGravity(Gravity.CENTER_VERTICAL);

			// Left icon
			selectIcon = new ImageView(context);
			selectIcon.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(ScreenUtils.dpToPxInt(30), ScreenUtils.dpToPxInt(30), 0, 0, ScreenUtils.dpToPxInt(15), 0));
			selectIcon.setVisibility(View.GONE);
			addView(selectIcon);
			
			// Group name
			nameView = ViewFactory.createTextView(context, ScreenUtils.newLinearLayoutParams(-2, -2), null, 0xFFAAAAAA, 18, null);
			nameView.setSingleLine();
			addView(nameView);

			// Group count
			countView = ViewFactory.createTextView(context, ScreenUtils.newWeightedLinearLayoutParamsWithMargins(-2, -2, 1, ScreenUtils.dpToPxInt(12), 0, 0, 0), null, Color.GRAY, 14, null);
			addView(countView);

			// Right arrow
			FrameLayout frame = new FrameLayout(context);
			frame.setLayoutParams(ScreenUtils.newLinearLayoutParams(ScreenUtils.dpToPxInt(60), -1));
			addView(frame);
			arrowView = new ImageView(context);
			arrowView.setLayoutParams(ScreenUtils.newFrameLayoutParams(-2, -2, Gravity.CENTER));
			frame.addView(arrowView);
		}

		/**
		 * <p>初始化并渲染和当前组相关的标签栏
		 * <p>标签视图由 日期+数目构成
		 * @param group 设置组 
		 * @param expanded 是否显示下级节点
		 */
		public void bindGroup(MediaFolder group, boolean expanded){
			// Group mode swaps the arrow for the select icon. The icon image follows
			// group.selected, so rows rebound after a scroll show the right state.
			this.group = group;
			if(groupSelectMode){ // 选择模式下
				selectIcon.setVisibility(View.VISIBLE);
				if(this.group.selected){
					selectIcon.setBackgroundResource(R.mipmap.comm_select_2);
				} else {
					selectIcon.setBackgroundResource(R.mipmap.comm_select_1);
				}
				arrowView.setVisibility(View.GONE);
			} else { // 非选择模式
				selectIcon.setVisibility(View.GONE);
				arrowView.setVisibility(View.VISIBLE);
			}

			nameView.setTextColor(context.getResources().getColor(R.color.font_txt_color));
			nameView.setText(group.name);
			// Shows the entry count in brackets, for example "(5)".
			countView.setText("(" + group.count + ")");

			// 根据展开状态切换箭头
			if(expanded){
				// An expanded group shows collapseIcon and a collapsed one shows expandIcon.
				arrowView.setImageDrawable(collapseIcon);
			} else {
				arrowView.setImageDrawable(expandIcon);
			}
		}
	}
	
	/**
	 * <p>一行的记录历史
	 */
	private class HistoryItemView extends LinearLayout {
		/**
		 * Compared by identity in iconCallback to decide whether this row may receive a downloaded
		 * icon.
		 */
		private MediaItem entry;
		private ImageView selectIcon ;
		private ImageView faviconView;
		private TextView titleView, urlView;

		/**
		 * Row layout: a hidden select icon, a 24dp favicon, and a weighted column whose title and
		 * date lines are each one line, cut with an ellipsis at the end.
		 */
		public HistoryItemView(Context context) {
			super(context);

			setOrientation(LinearLayout.HORIZONTAL);
			setPadding(ScreenUtils.dpToPxInt(30), ScreenUtils.dpToPxInt(6), ScreenUtils.dpToPxInt(10), ScreenUtils.dpToPxInt(6));
			setGravity(Gravity.CENTER_VERTICAL);

			// 选择显示框
			selectIcon = new ImageView(context);
			selectIcon.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(ScreenUtils.dpToPxInt(30), ScreenUtils.dpToPxInt(30), 0, 0, ScreenUtils.dpToPxInt(15), 0));
			selectIcon.setVisibility(View.GONE);
			addView(selectIcon);

			// favicon
			faviconView = new ImageView(context);
			faviconView.setLayoutParams(ScreenUtils.newLinearLayoutParams(ScreenUtils.dpToPxInt(24), ScreenUtils.dpToPxInt(24)));
			addView(faviconView);

			LinearLayout content = new LinearLayout(context); // 标题和链接内容 Title and URL
			content.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParamsWithMargins(-2, -2, 1, ScreenUtils.dpToPxInt(12), 0, 0, 0));
			content.setOrientation(LinearLayout.VERTICAL);
			addView(content);

			titleView = ViewFactory.createTextView(context, ScreenUtils.newLinearLayoutParamsWithMargins(-2, -2, 0, 0, 0, 0), null, 0xFFAAAAAA, 16, null);
			titleView.setSingleLine();
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			content.addView(titleView);

			urlView = ViewFactory.createTextView(context, ScreenUtils.newLinearLayoutParamsWithMargins(-2, -2, 0, 0, 0, 0), null, Color.GRAY, 13, null);
			urlView.setSingleLine();
			urlView.setEllipsize(TextUtils.TruncateAt.END);
			content.addView(urlView);
		}

		/**
		 * <p>传送过来的是一条实体的记录
		 * @param entry 要显示的记录
		 */
		public void bindEntry(MediaItem entry){
			// The fixed strings and the default icon are set first; the entry's own title and date
			// replace them further down.
			String defaultTitle="this is 标题",defaultUrl="http://www.baidu.com";
			titleView.setText(defaultTitle);
			urlView.setText(defaultUrl);
			faviconView.setImageDrawable(defaultIcon);
			
			this.entry = entry;
			if(childSelectMode){ // 子点选择模式
				selectIcon.setVisibility(View.VISIBLE);
				if(this.entry.selected){
					selectIcon.setBackgroundResource(R.mipmap.comm_select_2);
				} else {
					selectIcon.setBackgroundResource(R.mipmap.comm_select_1);
				}
			} else {
				selectIcon.setVisibility(View.GONE);
			}

			titleView.setText(this.entry.title);
			urlView.setText(this.entry.date);
			// Clearing the bitmap first drops any icon left from the entry this reused row showed
			// before.
			faviconView.setImageBitmap(null);
			faviconView.setImageDrawable(defaultIcon); // 显示默认 icon
			
			// 初始为 null，需要被延时异步显示
			if(this.entry != null && this.entry.thumbnail != null && !this.entry.thumbnail.isRecycled()){
				faviconView.setImageBitmap(this.entry.thumbnail);
			} else {
				if (this.entry.duration != null) {
					// 取最后一个 '/' 之后的部分作为主机名
					String host = this.entry.duration.substring(this.entry.duration.lastIndexOf('/')+1);
					AppConfig.imageDownloader.request("http://" + host + "/favicon.ico", AppConfig.iconDir.getAbsolutePath(), host, iconCallback, this.entry); // 异步下载网络图标
				}
			}
		}

	}

	/**
	 * <p>listview展示的是自定义的Item,所有有自定义的Adapter
	 */
	private class HistoryAdapter extends BaseExpandableListAdapter {
		/**
		 * Ids are all 0 and not stable, and getChild and getGroup return null, so the row views
		 * read groups directly instead of going through those methods.
		 */
		@Override public boolean isChildSelectable(int groupPosition, int childPosition){ return true; }
		@Override public boolean hasStableIds(){ return false; } // 公用一个 ID

		@Override public long getGroupId(int groupPosition){ return 0; }
		@Override public long getChildId(int groupPosition, int childPosition){ return 0; }

		@Override public int getGroupCount(){
			return groups == null ? 0 : groups.size();
		}

		@Override public int getChildrenCount(int groupPosition) {
			ArrayList<MediaItem> items = groups.get(groupPosition).items;
			return items == null ? 0 : items.size();
		}

		@Override public Object getChild(int groupPosition, int childPosition){
			return null;
		}

		@Override public Object getGroup(int groupPosition){
			return null;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// A reused row is rebound by bindEntry, which resets every field it shows, so nothing
			// from its previous entry stays.
			if(convertView == null){ convertView = new HistoryItemView(context); }
			HistoryItemView itemView = (HistoryItemView)convertView;
			MediaFolder group = groups.get(groupPosition);
			itemView.bindEntry(group.items.get(childPosition));
			return convertView;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent){
			if(convertView == null){ convertView = new HistoryGroupView(context); }
			HistoryGroupView groupView = (HistoryGroupView)convertView;
			MediaFolder group = groups.get(groupPosition);
			groupView.bindGroup(group, isExpanded);
			return convertView;
		}

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		ScreenUtils.logInfo("History on attached");
		detached = false;
		ArrayList<MediaFolder> groups = historyStore.getHistoryByDay(context); // 读到一个个的分组
		this.groups = groups ;
		if ( this.groups == null || groups.size() == 0 ) {
			clearButton.setVisibility(View.GONE) ;
		} else {
			clearButton.setVisibility(View.VISIBLE) ;
		}

		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		ScreenUtils.logInfo("History on detached");
		// detached is set first so that callbacks already posted stop, and bitmaps are released
		// before groups is cleared and set to null.
		detached = true;
		releaseAllBitmaps();
		groups.clear();
		groups = null;
		// Both modes and the count are reset, so the next attach starts outside selection mode
		// with the clear button shown.
		childSelectMode = groupSelectMode = false;
		adapter.notifyDataSetChanged();
		selectedCount = 0;
		selectionBar.setVisibility(View.GONE);
		clearButton.setVisibility(View.VISIBLE);
		selectionBar.set_number(0);
		selectionBar.snapExpanded(false);
	}
	
	// 释放这个浏览项目的位图（此Item是图标）
	private void releaseBitmap(MediaItem entry){
		if(entry.thumbnail != null && !entry.thumbnail.isRecycled()){
			bitmapCache.recycleBitmap(entry.thumbnail);
		}
		entry.thumbnail = null;
	}

	// 清除所有的选项
	private void clearSelection() {
		if ( groups != null ) {
			for(int i = 0; i < groups.size(); ++i){
				MediaFolder group = groups.get(i);

				group.selected = false;
	
				if(group.items != null){
					for(int j = 0; j < group.items.size(); ++j){
						group.items.get(j).selected = false;
					}
				}
			}
		}
	}

	// 释放所有的位图
	private void releaseAllBitmaps(){
		// An empty or null list returns at once; otherwise each entry in every group goes through
		// releaseBitmap.
		if(groups == null || groups.size() == 0){ return; }
		for(int i = 0; i < groups.size(); ++i){
			MediaFolder group = groups.get(i);
			if(group.items != null){
				for(int j = 0; j < group.items.size(); ++j){
					releaseBitmap(group.items.get(j));
				}
			}
		}
	}
	
}
