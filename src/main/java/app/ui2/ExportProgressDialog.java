/*
 * A dialog that copies export items into a folder reached through the Storage Access Framework (a
 * DocumentFile tree) and shows progress as "done/total percent". setData must be called before the
 * dialog is shown, because onCreate immediately runs startExport, which reads items and
 * documentFolder. Copying happens on a new thread. Results and progress are posted to the main
 * thread through handler, and a cancel button stops the loop between files.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ui.ToastUtil;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ExportProgressDialog extends Dialog{
    private ArrayList<ExportDialog.ExportItem> items=null;
    private DocumentFile documentFolder;
    private TextView messageView;
    private Button cancelButton;
    /**
     * Dismisses first, then raises the flag. The worker checks the flag only before each item, so
     * a file already being copied still finishes.
     */
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            self.dismiss();
            cancelled = true;
        }
    };

    private Context context;
    private Handler handler;
    /**
     * Lets the anonymous listener and runnables refer to the dialog, since this inside them means
     * the inner object.
     */
    private ExportProgressDialog self;
    /**
     * Written on the main thread and read by the worker loop, so it is volatile.
     */
    private volatile boolean cancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        handler = new Handler(Looper.getMainLooper());
        setContentView(R.layout.dialog_export);
        getWindow().setBackgroundDrawableResource(R.color.colorPrimary2);
        setCanceledOnTouchOutside(false);
        messageView = (TextView)findViewById(R.id.tv_msg);
        cancelButton = (Button)findViewById(R.id.dialog_btn_cancel);
        cancelButton.setOnClickListener(cancelListener);
        startExport();
    }

    public ExportProgressDialog(Context context){
        super(context);
        this.context = context;
    }

    /**
     * Closes the dialog at once when there is nothing to copy, or when the target is not a
     * writable directory. Otherwise it starts the worker.
     */
    private void startExport(){

        if (items==null || items.isEmpty()){
            dismiss();
            return;
        }

        if (documentFolder==null || !documentFolder.isDirectory() || !documentFolder.canWrite()){
            dismiss();
            return;
        }

        new Thread(){
            @Override
            public void run(){

                final int total = items.size();
                boolean failed = false;
                for(int count=0; !cancelled && count<items.size(); count++){

                    final int done = count + 1;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Example: done=2 and total=5 gives 40.0, shown as "2/5 40%". The
                            // count is posted before the copy starts, so it marks the file now in
                            // progress.
                            float p = (float)done/total*100;
                            messageView.setText( done +"/"+ total +"       "+ (int)p+"%" );
                        }
                    });

                    ExportDialog.ExportItem it = items.get(count);
                    File f = new File(it.sourcePath);
                    if (!f.exists()){
                        continue;
                    }

                    // findFile looks up a child by display name. A same-named file of equal length
                    // is treated as already exported and is skipped.
                    DocumentFile df = documentFolder.findFile(it.targetName);
                    if (df!=null && df.exists() && df.length() == f.length()){
                        // already exists with the same size
                        continue;
                    }

                    DocumentFile targetFile = documentFolder.createFile("*/*", it.targetName);

                    try (FileInputStream fis = new FileInputStream(f);
                         OutputStream output = context.getContentResolver()
                                .openOutputStream(targetFile.getUri())) {
                        // Copies in 16 KB chunks; the try-with-resources block closes both streams
                        // even when a read or write throws.
                        byte[] buf = new byte[16*1024];
                        int n = 0;
                        while ((n=fis.read(buf))!=-1){
                            output.write(buf, 0, n);
                        }
                    }
                    catch (Exception ex){
                        // A failure marks the whole run but does not stop it; the remaining items
                        // are still attempted.
                        failed = true;
                    }
                }
                final boolean anyFailed = failed;

                // Always dismisses. The success toast appears only if no item threw during
                // copying.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        self.dismiss();
                        if (!anyFailed) {
                            ToastUtil.show(context,
                                    context.getResources().getString(R.string.tip_operation_success),
                                    true);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Supplies the target folder and the item list. It must be called before show, since onCreate
     * reads both right away.
     */
    public void setData(DocumentFile documentFolder,
                        ArrayList<ExportDialog.ExportItem> items){
        this.documentFolder = documentFolder;
        this.items = items;
    }
}
