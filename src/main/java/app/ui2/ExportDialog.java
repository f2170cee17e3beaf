/*
 * A modal dialog that copies a list of source files into a chosen export folder. It opens on a
 * confirm panel that shows the current export directory from AppSettings and lets the user pick
 * another. On confirm it swaps in a progress panel and starts a background thread. That thread
 * copies each file, updates the two-level DualProgressView, and posts a success tip, the dismissal
 * and the caller's Callback to the main thread through the Handler created in onCreate.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.browser.DualProgressView;
import app.config.AppConfig;
import app.prefs.AppSettings;
import app.ui.Callback;
import app.ui.FolderPickerDialog;
import app.ui.PopupDialog;
import app.ui.ResultCallback;
import app.ui.ScreenUtils;
import app.ui.ToastUtil;
import app.ui.ViewFactory;
import lion.FileUtils;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import java.io.File;
import java.util.ArrayList;

import static app.ui.ScreenUtils.dpToPxInt;

public class ExportDialog extends Dialog {

    /**
     * One file to export: sourcePath is read from, and targetName is the file name created inside
     * the export directory.
     */
    public static class ExportItem{
        public String sourcePath;
        public String targetName;
    }

    private FrameLayout contentFrame;
    private ArrayList<ExportItem> items;
    private DualProgressView progressView;
    private Callback callback;

    /**
     * Only stores the inputs and creates the root frame here; its child views are added later in
     * onCreate, because they are built with the frame's context after setContentView.
     */
    public ExportDialog(Context context, ArrayList<ExportItem> items, final Callback callback) {
        // The translucent no-title theme lets the dim behind and the padded ContentFrame act as
        // the visible dialog box.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.items = items;
        this.callback = callback;
        contentFrame = new ContentFrame(this,getContext());
        contentFrame.setFocusable(true);
        contentFrame.setClickable(true);
        contentFrame.setFocusableInTouchMode(true);
        contentFrame.requestFocus();
    }

    /**
     * Builds the panel shown during copying: a grey rounded card with a title and a
     * DualProgressView whose minor bar shows progress within the current file. It also stores the
     * view in progressView, which the export thread updates.
     */
    private LinearLayout buildProgressLayout(Context ctx){
        LinearLayout linearLayout = new LinearLayout(ctx);
        // Eight radii, one x/y pair for each of the four corners, all 8 px.
        RoundRectShape roundRectShape = new RoundRectShape(new float[]{8, 8, 8, 8, 8, 8, 8, 8}, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        shapeDrawable.getPaint().setColor(0xFFA0A0A0);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        linearLayout.setBackground(shapeDrawable);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setClickable(true);

        TextView titleTextView = new TextView(ctx);
        titleTextView.setLayoutParams(
                ScreenUtils.newLinearLayoutParamsWithMargins(-2, -2, 0,
                        dpToPxInt(12),
                        0,
                        dpToPxInt(12)));
        titleTextView.setText(R.string.export);
        titleTextView.setTextColor(0xFF252525);
        titleTextView.setTextSize(18);
        linearLayout.addView(titleTextView);

        progressView = new DualProgressView(ctx);
        // -1 is MATCH_PARENT, so the bar spans the card's width minus the 15 dp margins, with a
        // fixed height of 16 dp.
        progressView.setLayoutParams(
                ScreenUtils.newLinearLayoutParamsWithMargins(
                        -1, dpToPxInt(16),
                        dpToPxInt(15),dpToPxInt(15),dpToPxInt(15),dpToPxInt(15)));
        progressView.set_show_minor(true);
        linearLayout.addView(progressView);

        return linearLayout;
    }

    /**
     * Builds the confirm panel: a title, a label with the current export path, and three
     * right-aligned buttons to pick a folder, cancel, or start the export. It stores pathText,
     * which pickExportFolder rewrites.
     */
    private LinearLayout buildExportLayout(Context ctx){
        LinearLayout linearLayout = new LinearLayout(ctx);
        RoundRectShape roundRectShape = new RoundRectShape(new float[]{8, 8, 8, 8, 8, 8, 8, 8}, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        shapeDrawable.getPaint().setColor(ctx.getResources().getColor(R.color.bg_main));
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        linearLayout.setBackground(shapeDrawable);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setClickable(true);

        TextView titleTextView = new TextView(ctx);
        titleTextView.setLayoutParams(
                ScreenUtils.newLinearLayoutParamsWithMargins(-2, -2, 0
                        ,dpToPxInt(12), 0, dpToPxInt(12)));
        titleTextView.setText(R.string.export);
        titleTextView.setTextColor(0xFF252525);
        titleTextView.setTextSize(18);
        linearLayout.addView(titleTextView);

        pathText = new TextView(ctx);
        pathText.setLayoutParams(
                ScreenUtils.newWeightedLinearLayoutParamsWithMargins(-1,-2, 1,
                        dpToPxInt(15),dpToPxInt(8),dpToPxInt(15),dpToPxInt(18)));
        // Shows the directory saved in AppSettings; the export thread reads the same setting, so
        // this label matches where files will go.
        pathText.setText(ctx.getResources().getString(R.string.export_msg) +" "+ AppSettings.getInstance().getNewExportDir());
        pathText.setTextColor(0xFF337050);
        pathText.setTextSize(16);
        pathText.setMinLines(2);
        linearLayout.addView(pathText);

        LinearLayout buttonLayout = new LinearLayout(ctx);
        buttonLayout.setLayoutParams(
                ScreenUtils.newLinearLayoutParamsWithMargins(-1,-2,0,0,
                        dpToPxInt(6),dpToPxInt(8)));
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.RIGHT);
        linearLayout.addView(buttonLayout);

        ViewFactory.PressableTextView pickFolder = ViewFactory.createTextButton(ctx,
                ScreenUtils.newLinearLayoutParamsWithMargins(-2,dpToPxInt(35),0,0,dpToPxInt(6),0),
                ctx.getString(R.string.export_folder),
                16,
                0xFF005880,
                0xFF0097DC,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pickExportFolder(ctx,pathText);
                    }
                });
        pickFolder.setBackgroundColors(0x00FFFFFF,0xFFD2D2D2);
        pickFolder.setMinimumWidth(dpToPxInt(80));
        buttonLayout.addView(pickFolder);

        ViewFactory.PressableTextView cancelB = ViewFactory.createTextButton(ctx,
                ScreenUtils.newLinearLayoutParamsWithMargins(-2, dpToPxInt(35),0,0,dpToPxInt(6),0),
                ctx.getString(com.tapjoy.android.R.string.cancel),
                16,
                0xFF005880,
                0xFF0097DC,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
        cancelB.setBackgroundColors(0x00FFFFFF,0xFFD2D2D2);
        cancelB.setMinimumWidth(dpToPxInt(80));
        buttonLayout.addView(cancelB);

        ViewFactory.PressableTextView goButton = ViewFactory.createTextButton(ctx,
                ScreenUtils.newLinearLayoutParams(-2, dpToPxInt(35)),
                ctx.getString(com.tapjoy.android.R.string.yes),16,
                0xFF005880,
                0xFF0097DC,
                new View.OnClickListener() {
                    // Switches to the progress panel and starts the copy. A Thread object can be
                    // started only once, so this runs once per dialog.
                    @Override
                    public void onClick(View view) {
                        // Stops back-press dismissal while files are being copied; the dialog is
                        // dismissed from the export thread's finally block instead.
                        setCancelable(false);
                        contentFrame.removeAllViews();
                        // progressLayout must already exist, so initViews has to run before this
                        // button can be pressed.
                        contentFrame.addView(progressLayout);
                        exportThread.start();
                    }
                });
        goButton.setBackgroundColors(0x00FFFFFF,0xFFD2D2D2);
        goButton.setMinimumWidth(dpToPxInt(80));
        buttonLayout.addView(goButton);

        return linearLayout;
    }

    /**
     * Called from onCreate after setContentView. It attaches the confirm panel and builds the
     * progress panel ahead of time, without attaching it.
     */
    private void initViews(){
        LinearLayout linearLayout2 = buildExportLayout(contentFrame.getContext());
        contentFrame.addView(linearLayout2,
                ScreenUtils.newFrameLayoutParams(-1,-1, Gravity.CENTER));
        progressLayout = buildProgressLayout(contentFrame.getContext());

    }
    private LinearLayout progressLayout;
    private Handler handler;
    private TextView pathText;

    /**
     * Lets the user choose a new export folder. It offers only two starting roots: the app's
     * folder under external storage, and the external storage root itself.
     */
    private void pickExportFolder(final Context context, final TextView pathText){
        // Without mounted storage, neither root exists, so only a tip is shown.
        if (!FileUtils.isExternalStorageMounted()){
            PopupDialog dlg = PopupDialog.createTipDialog(context, context.getResources().getString(R.string.not_found_SD));
            dlg.show();
            return;
        }

        File[] items = new File[]{
                new File(Environment.getExternalStorageDirectory(), AppConfig.appFolderName),
                Environment.getExternalStorageDirectory()
        };
        String[] paths = new String[]{
                items[0].getAbsolutePath(),
                items[1].getAbsolutePath()
        };
        FolderPickerDialog dlg = new FolderPickerDialog(context, true, paths, new ResultCallback<String>() {
            @Override
            public void onResult(String v) {
                // The chosen path is saved only if it exists on disk; otherwise the label and the
                // stored setting stay unchanged.
                File f = new File(v);
                if (f.exists()){
                    String msg = context.getResources().getString(R.string.export_msg);
                    pathText.setText(msg +" "+ f.getAbsolutePath());
                    // Persisting the setting here is what makes the export thread copy into this
                    // folder.
                    AppSettings.getInstance().setNewExportDir(f.getAbsolutePath());
                }
            }
        });

        dlg.setAppearance(R.style.pop_from_bottom,
                R.mipmap.icon_folder,
                R.mipmap.icon_folder_add_normal,
                R.mipmap.icon_folder_add_click);
        dlg.show();
    }

    /**
     * Copies every item into the export directory off the main thread. UI changes that end the
     * dialog are posted through handler, so it relies on onCreate having run first.
     */
    private Thread exportThread = new Thread(){
        public void run(){
            try{

                File dir = new File(AppSettings.getInstance().getNewExportDir());
                // mkdirs creates any missing parents. The second exists check catches the case
                // where creation failed.
                if (!dir.exists()){
                    dir.mkdirs();
                }
                if (!dir.exists()){
                    ToastUtil.show(contentFrame.getContext(), "Target folder is not exists!",true);
                    // This early return still runs the finally block, so the dialog is dismissed
                    // and the callback is called.
                    return;
                }

                // Updates only the minor bar with the copy fraction of the current file and keeps
                // the major value unchanged.
                ResultCallback<Float> af = new ResultCallback<Float>() {
                    @Override
                    public void onResult(Float value) {
                        progressView.setProgress(progressView.get_process_major(), value);
                    }
                };

                for (int i=0 ; i< items.size(); i++){
                    // Major progress counts files: with 3 items it is set to 0.333, 0.667 and then
                    // 1.0 as each file begins, and the minor bar resets to 0.
                    progressView.setProgress((i+1)/(float) items.size(),0);
                    ExportItem item = items.get(i);

                    File f = new File(item.sourcePath);
                    // Sources that are missing or are directories are skipped without any message.
                    if (f.exists() && f.isFile()){
                        File out = new File(dir, item.targetName);
                        FileUtils.copyFileWithProgress(f, out, af);
                    }
                }

                // The success tip is posted only when the loop finishes without an exception.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        PopupDialog.createTipDialog(contentFrame.getContext(),
                                contentFrame.getResources().getString(R.string.tip_operation_success)).show();
                    }
                });

            }catch (Exception e){
                ToastUtil.show(contentFrame.getContext(), "Export error!", true);
            }
            finally {
                // Runs on success, on failure and on the early return alike, so the caller's
                // callback is always called once the thread ends.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                        if (callback!=null){
                            callback.call();
                        }
                    }
                });
            }

        }
    };

    /**
     * Sets up an 80% dim behind the window, installs contentFrame and creates the main-thread
     * handler. It does this before initViews, so the button handlers and the export thread find
     * their views and handler ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = .8f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ScreenUtils.getStatusBarHeight(getWindow());
        setContentView(contentFrame);
        handler = new Handler(Looper.getMainLooper());
        initViews();
    }
}
