/*
 * Lets the user browse down from a set of root paths and returns a chosen path through a
 * ResultCallback. onCreate builds a PickerLayout with three parts: a top bar holding a path label
 * and a new-folder button, a SlideFlipper of list pages, and cancel and confirm buttons. The first
 * page lists the roots. Tapping a row writes its path into the label and pushes a directory page
 * for it, and each page puts its own text back into the label when shown again. Confirm reports
 * whatever the label holds, and the new-folder action creates its folder under that same path, so
 * the label serves as the current-directory state.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.browser.SlideFlipper;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import java.io.File;
import java.util.ArrayList;

public class FolderPickerDialog extends Dialog {
    private Context context;
    private PickerLayout layout;
    private int animationRes;
    private int iconRes;
    private int backgroundColor;
    private int tintColor;
    /**
     * When true, entries for which isFile() is true are left out of directory pages; directories
     * still appear.
     */
    private boolean directoriesOnly;
    /**
     * Each string becomes one row of the root page; the array is read once, when onCreate builds
     * the layout.
     */
    private String[] rootPaths;
    private ResultCallback<String> callback;

    /**
     * Shared by the cancel button, the confirm button and the SlideFlipper, so the closes they
     * trigger all go through dismiss().
     */
    private Callback dismissListener = new Callback() {
        @Override
        public void call() {
            dismiss();
        }
    };

    /**
     * The translucent, title-less theme lets the layout cover the whole window; no views are built
     * here, they come from onCreate.
     */
    public FolderPickerDialog(Context context, boolean directoriesOnly, String[] rootPaths, ResultCallback<String> callback) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context=context;
        this.directoriesOnly=directoriesOnly;
        this.rootPaths=rootPaths;
        this.callback=callback;
    }

    /**
     * These values stay 0 until this runs and are read when the layout and the list rows are
     * built, so it has to be called before the dialog is shown.
     */
    public void setAppearance(int animationRes, int iconRes, int backgroundColor, int tintColor) {
        this.animationRes=animationRes;
        this.iconRes=iconRes;
        this.backgroundColor=backgroundColor;
        this.tintColor=tintColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status-bar height becomes top padding, so the path bar starts below it.
        int statusBarHeight=ScreenUtils.getStatusBarHeight(getWindow());
        // Only -1 skips the call; if setAppearance was never used the field is 0, and 0 is passed
        // to setWindowAnimations.
        if (animationRes!=-1) {
            getWindow().setWindowAnimations(animationRes);
        }
        layout=new PickerLayout(context);
        layout.setPadding(0,statusBarHeight,0,0);
        setContentView(layout);
    }

    private class PickerLayout extends LinearLayout {
        private TextView pathLabel;
        private ImageView newFolderButton;
        private SlideFlipper listContainer;
        private ViewFactory.PressableTextView confirmButton;
        private ViewFactory.PressableTextView cancelButton;

        /**
         * Asks for a name, then creates a subfolder of the directory whose path the label
         * currently shows.
         */
        private OnClickListener newFolderClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputDialog.showMultiLine(context, new ValueChecker<String>() {
                    @Override
                    public boolean accept(String dirName, String hint) {
                        if (dirName==null) {
                            return false;
                        }
                        dirName=dirName.trim().replace("\n","");
                        File logDir=new File(pathLabel.getText().toString(),dirName);
                        if (!logDir.exists()) {
                            if (!logDir.mkdir()) {
                                // A failed mkdir shows a failure tip and leaves the list
                                // unchanged.
                                PopupDialog.createTipDialog(context, context.getResources().getString(R.string.tip_operation_fail)).show();
                                return false;
                            }
                            FileEntry entry=new FileEntry();
                            entry.file=logDir;
                            entry.name=logDir.getName();
                            // The last flipper child is treated as the page on screen; the cast
                            // expects a directory page, which is what lies on top while the root
                            // page is covered.
                            FileListView listView= (FileListView) listContainer.getChildAt(listContainer.getChildCount()-1);
                            // Index 1 keeps the ".." row at position 0; the adapter is notified
                            // afterwards so the list redraws with the new row.
                            listView.adapter.entries.add(1,entry);
                            listView.smoothScrollToPosition(0);
                            listView.adapter.notifyDataSetChanged();
                        } else {
                            FileListView listView= (FileListView) listContainer.getChildAt(listContainer.getChildCount()-1);
                            for (int i=0;i<listView.adapter.entries.size();i++) {
                                FileEntry entry=listView.adapter.entries.get(i);
                                // Skips the ".." row, whose name is null and would fail the equals
                                // call.
                                if (entry.file!=null) {
                                    if (entry.name.equals(dirName)) {
                                        listView.smoothScrollToPosition(i);
                                        break;
                                    }
                                }
                            }
                        }
                        return false;
                    }

                    @Override
                    public void onFailed(int errorCode, String msg) {

                    }
                }).setButtonTexts(context.getResources().getString(com.tapjoy.android.R.string.yes),context.getResources().getString(com.tapjoy.android.R.string.cancel))
                        .showWithHint(context.getResources().getString(R.string.new_folder),"",context.getResources().getString(R.string.tip_input_folder_name));
            }
        };

        public PickerLayout(Context context) {
            super(context);
            // Stacks, top to bottom, the path bar, the flipper with weight 1 filling the remaining
            // height, and the button bar; the root page goes into the flipper last.
            setOrientation(VERTICAL);
            setBackgroundColor(context.getResources().getColor(R.color.colorPrimary2));

            LinearLayout topPanel=ViewFactory.createColoredLinearLayout(context,ScreenUtils.newLinearLayoutParamsWithMargins(-1,ScreenUtils.dpToPxInt(45),0,0,0,0),0,
                    context.getResources().getColor(R.color.bg_main),null);
            topPanel.setGravity(Gravity.CENTER_VERTICAL);
            addView(topPanel);

            pathLabel= ViewFactory.createTextView(context,ScreenUtils.newWeightedLinearLayoutParamsWithMargins(-2,-2,1,ScreenUtils.dpToPxInt(12),0,ScreenUtils.dpToPxInt(12),0),
                    "Please select", context.getResources().getColor(R.color.font_txt_color),14,null);
            pathLabel.setSingleLine();
            // Truncating at the start keeps the deepest folder names visible in long paths.
            pathLabel.setEllipsize(TextUtils.TruncateAt.START);
            topPanel.addView(pathLabel);

            newFolderButton=ViewFactory.createImageView(context,ScreenUtils.newLayoutParams(ScreenUtils.dpToPxInt(60),-1),null,
                    newFolderClick);
            // Built from backgroundColor and tintColor as they are at this moment, which is why
            // setAppearance must come first.
            newFolderButton.setImageDrawable(ScreenUtils.createPressedStateDrawable(FolderPickerDialog.this.context,backgroundColor,tintColor));
            newFolderButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Starts hidden; RootListView shows it when covered and hides it again when shown.
            newFolderButton.setVisibility(GONE);
            topPanel.addView(newFolderButton);

            // The flipper receives dismissListener so it can close the dialog.
            listContainer=new SlideFlipper(context,dismissListener);
            listContainer.setBackgroundColor(context.getResources().getColor(R.color.bg_main));
            listContainer.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParamsWithMargins(-1,-2,1,0,0,0,0));
            addView(listContainer);

            LinearLayout bottomPanel=new LinearLayout(context);
            bottomPanel.setLayoutParams(ScreenUtils.newLinearLayoutParams(-1,ScreenUtils.dpToPxInt(44)));
            bottomPanel.setBackgroundColor(context.getResources().getColor(R.color.colorChooseDir));
            bottomPanel.setOrientation(LinearLayout.HORIZONTAL);
            bottomPanel.setGravity(Gravity.CENTER_VERTICAL);
            addView(bottomPanel);

            int textColor=context.getResources().getColor(R.color.colorPrimary3);
            cancelButton=ViewFactory.createTextButton(context,ScreenUtils.newLinearLayoutParams(-2,-1),
                    context.getString(com.tapjoy.android.R.string.cancel),16,
                    textColor,context.getResources().getColor(R.color.bg_main)
                    , new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissListener.call();
                }
            });
            cancelButton.setBackgroundColors(0x00FFFFFF,0xFF606060);;
            cancelButton.setMinimumWidth(ScreenUtils.dpToPxInt(80));
            bottomPanel.addView(cancelButton);

            // Weight 1 lets confirm take whatever width is left after onLayout sizes the cancel
            // button.
            confirmButton=ViewFactory.createTextButton(context,ScreenUtils.newWeightedLinearLayoutParams(-2,-1,1),
                    context.getString(com.tapjoy.android.R.string.yes),16,
                    textColor,context.getResources().getColor(R.color.bg_main)
                    , new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the label text, which is the path of the page most recently opened
                    // or shown. On the root list the label holds only the prompt, so the press is
                    // ignored.
                    if (!(listContainer.getChildAt(listContainer.getChildCount()-1) instanceof FileListView)) {
                        return;
                    }
                    dismissListener.call();
                    if (callback!=null) {
                        callback.onResult(pathLabel.getText().toString());
                    }
                }
            });
            confirmButton.setBackgroundColors(0x00FFFFFF,0xFF606060);
            confirmButton.setMinimumWidth(ScreenUtils.dpToPxInt(80));
            bottomPanel.addView(confirmButton);

            // Added only after both buttons exist, as the flipper's first page.
            listContainer.addView(new RootListView(FolderPickerDialog.this.context, FolderPickerDialog.this.rootPaths));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // On a size change cancel is set to half the layout width, and confirm, being
            // weighted, fills the rest: at 1080 px wide each gets 540 px.
            if (changed) {
                int width=getWidth();
                int buttonWidth=width/2;
                LinearLayout.LayoutParams params= (LayoutParams) cancelButton.getLayoutParams();
                params.width=buttonWidth;
                cancelButton.setLayoutParams(params);
            }
        }
    }

    /**
     * One row of a directory page; a null file marks the ".." row that goes back.
     */
    private class FileEntry {
        public File file;
        public String name;
    }

    private class RootAdapter extends BaseAdapter {
        private File[] roots;

        /**
         * Builds one File per root path, in the given order, and logs each absolute path.
         */
        public RootAdapter(String[] rootPaths) {
            roots=new File[rootPaths.length];
            for (int i=0;i<rootPaths.length;i++) {
                roots[i]=new File(rootPaths[i]);
                ScreenUtils.logInfo("main dir:"+roots[i].getAbsolutePath());
            }
        }

        @Override
        public int getCount() {
            if (roots==null) {
                return 0;
            }
            return roots.length;
        }

        @Override
        public Object getItem(int position) {
            // Click handlers index roots and entries by position directly, so no item or id is
            // reported.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the list passes one back and rebinds it to the root at this
            // position.
            if (convertView==null) {
                convertView=new PathItemView(FolderPickerDialog.this.context);
            }
            ((PathItemView)convertView).bind(roots[position]);
            return convertView;
        }
    }

    private class DirectoryAdapter extends BaseAdapter {
        private ArrayList<FileEntry> entries;
        private String path;

        public DirectoryAdapter(String path) {
            this.path=path;
            entries =new ArrayList<>();

            // Entry without a file: the ".." row that goes back
            FileEntry entry1=new FileEntry();
            entries.add(entry1);

            // listFiles returns null when the path cannot be listed or is not a directory, and
            // then the page holds only the ".." row. Entries keep the order listFiles returns,
            // with no sorting.
            File[] files=new File(path).listFiles();
            if (files!=null) {
                for (int i=0;i<files.length;i++) {
                    if (directoriesOnly&&files[i].isFile()) {
                        continue;
                    }
                    FileEntry entry=new FileEntry();
                    entry.file=files[i];
                    entry.name=files[i].getName();

                    entries.add(entry);
                }
            }
        }

        @Override
        public int getCount() {
            if (entries ==null) {
                return 0;
            }
            return entries.size();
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
            // Rows are recycled, and bind overwrites the label each time, so a reused row never
            // keeps an old name.
            if (convertView==null) {
                convertView=new FileEntryView(FolderPickerDialog.this.context);
            }
            ((FileEntryView)convertView).bind(entries.get(position));
            return convertView;
        }
    }

    private class FileEntryView extends LinearLayout {
        private ImageView icon;
        private TextView label;
        private FileEntry entry;

        public FileEntryView(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);

            icon= ViewFactory.createImageView(context,
                    ScreenUtils.newLinearLayoutParamsWithMargins(ScreenUtils.dpToPxInt(32),ScreenUtils.dpToPxInt(32),
                            ScreenUtils.dpToPxInt(12), ScreenUtils.dpToPxInt(8),ScreenUtils.dpToPxInt(12), ScreenUtils.dpToPxInt(8)),
                    null,null);
            // iconRes is read for each new row, so it must already be set when any list appears.
            icon.setImageDrawable(context.getResources().getDrawable(iconRes));
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(icon);

            label= ViewFactory.createTextView(context, ScreenUtils.newLinearLayoutParamsWithMargins(-2,-2,0,0,ScreenUtils.dpToPxInt(12),0)
                    ,"",context.getResources().getColor(R.color.font_txt_color),16,null);
            label.setSingleLine();
            // Long names are cut in the middle, so both the start and the extension stay visible.
            label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            addView(label);
        }

        public void bind(FileEntry entry) {
            this.entry=entry;
            // A null file is the back row and shows ".."; its name is never read.
            if (entry.file==null) {
                label.setText("..");
            } else {
                label.setText(entry.name);
            }
        }
    }

    private class PathItemView extends LinearLayout {
        private ImageView icon;
        private TextView label;
        private File file;

        public PathItemView(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);

            icon= ViewFactory.createImageView(context,
                    ScreenUtils.newLinearLayoutParamsWithMargins(ScreenUtils.dpToPxInt(32),ScreenUtils.dpToPxInt(32),
                            ScreenUtils.dpToPxInt(12), ScreenUtils.dpToPxInt(8),ScreenUtils.dpToPxInt(12), ScreenUtils.dpToPxInt(8)),
                    null,null);
            icon.setImageDrawable(context.getResources().getDrawable(iconRes));
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(icon);

            label= ViewFactory.createTextView(context, ScreenUtils.newWeightedLinearLayoutParamsWithMargins(-2,-2,1,0,ScreenUtils.dpToPxInt(8),ScreenUtils.dpToPxInt(12),ScreenUtils.dpToPxInt(8))
                    ,"",context.getResources().getColor(R.color.font_txt_color),16,null);
            addView(label);
        }

        public void bind(File file) {
            this.file=file;
            // Root rows show the full absolute path, not only the last name.
            label.setText(file.getAbsolutePath());
        }
    }

    private class FileListView extends ListView implements SlideFlipper.FlipperPage {
        private DirectoryAdapter adapter;
        private AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileEntry entry=adapter.entries.get(position);
                if (entry.file==null) {
                    onBackKey();
                } else {
                    layout.pathLabel.setText(entry.file.getAbsolutePath());
                    layout.listContainer.pushView(new FileListView(FolderPickerDialog.this.context,entry.file.getAbsolutePath()));
                }
            }
        };

        public FileListView(Context context,String path) {
            super(context);
            setOnItemClickListener(itemClickListener);
            setCacheColorHint(Color.TRANSPARENT);
            setDivider(new ColorDrawable(0xFF363636));
            setDividerHeight(1);
            StateListDrawable sld=new StateListDrawable();
            sld.addState(new int[] { -android.R.attr.state_pressed,android.R.attr.state_selected,-android.R.attr.state_selected }, new ColorDrawable(Color.BLACK));
            sld.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(context.getResources().getColor(R.color.colorPrimary2)));
            setSelector(sld);
            setOverScrollMode(ListView.OVER_SCROLL_NEVER);

            // The directory is listed once, here; the page changes only when entries is edited and
            // the adapter notified, as the new-folder action does.
            adapter=new DirectoryAdapter(path);
            setAdapter(adapter);
        }

        @Override
        public void onRevealed() {

        }

        @Override
        public void onCovered() {

        }

        @Override
        public void onShown() {
            // Puts this page's path back into the label, so once a page above it is popped,
            // confirm and new-folder refer to this directory again.
            layout.pathLabel.setText(adapter.path);
        }

        @Override
        public void onBackKey() {
            // Removing this page from the flipper is the back action for both the ".." row and the
            // back key.
            layout.listContainer.popView(this);
        }

    }

    private class RootListView extends ListView implements SlideFlipper.FlipperPage {
        private RootAdapter adapter;
        private AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The label is set before the directory page for the tapped root is pushed.
                layout.pathLabel.setText(adapter.roots[position].getAbsolutePath());
                layout.listContainer.pushView(new FileListView(FolderPickerDialog.this.context,adapter.roots[position].getAbsolutePath()));
            }
        };

        public RootListView(Context context, String[] rootPaths) {
            super(context);
            setOnItemClickListener(itemClickListener);
            setCacheColorHint(Color.TRANSPARENT);
            setDivider(new ColorDrawable(0xFF363636));
            setDividerHeight(1);
            StateListDrawable sld=new StateListDrawable();
            sld.addState(new int[] { -android.R.attr.state_pressed,android.R.attr.state_selected,-android.R.attr.state_selected }, new ColorDrawable(0x00000000));
            sld.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(context.getResources().getColor(R.color.colorPrimary2)));
            setSelector(sld);
            setOverScrollMode(ListView.OVER_SCROLL_NEVER);

            adapter=new RootAdapter(rootPaths);
            setAdapter(adapter);
        }

        @Override
        public void onRevealed() {

        }

        @Override
        public void onCovered() {
            // With a directory page on top there is a folder to create in, so the new-folder
            // button appears.
            layout.newFolderButton.setVisibility(VISIBLE);
        }

        @Override
        public void onShown() {
            layout.newFolderButton.setVisibility(GONE);
            // Restores the initial prompt text, since no directory is current on the root page.
            layout.pathLabel.setText("Please select");
        }

        /**
         * Left empty: the root page never removes itself from the flipper.
         */
        @Override
        public void onBackKey() {

        }

    }
}
