/*
 * Shows a dimmed dialog that downloads a picture from a URL into one fixed cache file on a worker
 * thread, previews it, and on confirm passes the file, its MD5 and its type code to
 * DownloadManager.downloadFile. startDownload stores the URL, switches the preview to a pulsing
 * circle and runs loadThread's body on a new thread. That worker streams the response to disk
 * while hashing it, detects the image type, and decodes either a sampled Bitmap or a GIF Movie for
 * PreviewView to draw. The UI thread and the worker share plain fields (url, loadedUrl, bitmap,
 * movie, loadActive, loadWorker), and every view change from the worker is posted through handler
 * on the main looper. Dismissing recycles the bitmap and clears loadActive, so a running worker
 * stops at its next read. onCreate must run before startDownload, because startDownload uses
 * progressView, handler and the buttons that onCreate builds.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

import app.config.AppConfig;
import app.download.DownloadManager;
import app.download.MediaType;
import lion.MediaUtils;
import app.ui.BitmapTracker;
import app.ui.ScreenUtils;
import app.ui.StatusCallback;
import app.ui.ToastUtil;
import app.ui.ViewFactory;

public class PictureSaveDialog extends Dialog
{
    private LinearLayout rootLayout;
    private PreviewView progressView;
    private LinearLayout buttonRow;
    private ViewFactory.PressableTextView cancelButton;
    private ViewFactory.PressableTextView confirmButton;
    private ViewFactory.LoadingView loadingView;
    private Handler handler;
    private Context context;
    private FrameLayout contentFrame;
    /**
     * Frees the decoded preview and stops any load. It ignores its dialog argument, because the
     * worker's finally block also calls it with null when the dialog was dismissed mid-load.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
    {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            // The isRecycled check lets this cleanup run twice, once from dismiss and once from
            // the worker, without recycling the same bitmap again.
            if ((bitmap != null) && !bitmap.isRecycled())
                bitmap.recycle();

            bitmap = null;
            movie = null;
            // Zero makes the next GIF start its clock again from its first frame.
            progressView.lastFrameTime = 0;
            // The worker checks this flag before starting and after every read, so clearing it
            // ends a download within one 8 KB chunk.
            loadActive = false;
        }
    };
    /**
     * Hides the buttons behind the loading view and blocks both back-press and outside-tap
     * dismissal, then saves the cached file. It relies on md5 and pictureType, which the worker
     * sets before it shows the confirm button.
     */
    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            inProgress = true;
            setCancelable(false);

            buttonRow.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);

            DownloadManager.downloadFile(MediaType.codeFromSuffix(pictureType), md5, new File(filePath), new StatusCallback()
            {
                @Override
                public void onStatus(int err_code, String in_info)
                {
                    // Codes -10, -11 and -1 each show a tip and dismiss the dialog. Code -12 shows
                    // a tip and restores the buttons so the user can confirm again. Any other code
                    // leaves the loading view showing.
                    if (err_code == -10)
                    {
                        ToastUtil.show(context, context.getResources().getString(R.string.tip_no_support_picture_format), true);

                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                dismiss();
                            }
                        });
                    }
                    else if (err_code == -11)
                    {
                        ToastUtil.show(context, context.getResources().getString(R.string.tip_sdcard_no_space), false);

                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                dismiss();
                            }
                        });
                    }
                    else if (err_code == -12)
                    {
                        ToastUtil.show(context, context.getResources().getString(R.string.tip_hold), false);

                        // Undoes each change made by onClick, so the dialog can be cancelled again
                        // and the outside tap dismisses it once more.
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                setCancelable(true);
                                inProgress = false;

                                buttonRow.setVisibility(View.VISIBLE);
                                loadingView.setVisibility(View.GONE);
                            }
                        });
                    }
                    else if (err_code == -1)
                    {
                        ToastUtil.show(context, context.getResources().getString(R.string.tip_storage_error), false);

                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                dismiss();
                            }
                        });
                    }
                }

                // On success the tip is shown and the dismissal is posted to the main thread, like
                // every other view change made in this callback.
                @Override
                public void onComplete()
                {
                    ToastUtil.show(context, context.getResources().getString(R.string.tip_operation_success), false);

                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            dismiss();
                        }
                    });
                }
            });
        }
    };
    /**
     * Set while a save runs; the outside-tap listener in the constructor checks it before
     * dismissing.
     */
    private boolean inProgress = false;
    private boolean loadActive = false;
    /**
     * Written by startDownload and read by the worker on each chunk; volatile makes a newer
     * assignment visible, so an older worker sees it has been replaced and returns.
     */
    private volatile Thread loadWorker = null;
    /**
     * URL whose bytes were fully written to filePath and decoded; it stays null after a failed or
     * interrupted download, so a partial file is never reused.
     */
    private String loadedUrl = null;
    private boolean isGif = false;
    private String pictureType = null;
    private String filePath = null;
    private String md5 = null;
    private String url = null;
    private Bitmap bitmap = null;
    /**
     * Only one of bitmap and movie is set after a successful load, and PreviewView reads both
     * directly from the drawing thread.
     */
    private Movie movie = null;
    // Reuses the cached file when the URL is unchanged, otherwise downloads it while computing its MD5
    private Thread loadThread = new Thread()
    {
        // startDownload wraps this Thread object as a plain Runnable in a new Thread, so each call
        // runs this same body on a fresh worker.
        @Override
        public void run()
        {
            if (!loadActive)
                return;

            try
            {
                // Reusing the file also keeps the md5 and pictureType values left by the download
                // that set loadedUrl, since this branch does not recompute them.
                if (loadedUrl != null && loadedUrl.equals(url))
                {
                    if (isGif)
                    {
                        movie = Movie.decodeFile(filePath);
                        ScreenUtils.logInfo("gif1 w:" + movie.width() + " h:" + movie.height());
                        ScreenUtils.logInfo("gif1 duration:" + movie.duration());

                        loadedUrl = url;
                        progressView.postInvalidate();
                    }
                    else
                    {
                        bitmap = BitmapTracker.decodeSampledBitmap(filePath, ScreenUtils.dpToPxInt(600.0f), ScreenUtils.dpToPxInt(600.0f));
                        ScreenUtils.logInfo("create bitmap1 width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());
                        progressView.postInvalidate();
                    }
                }

                // Reached with no image when the URL differs or the cached branch decoded nothing.
                // The file is then fetched and overwritten again.
                if (bitmap == null && movie == null)
                {
                    HttpURLConnection o_url = null;
                    if (url.startsWith("http://"))
                        o_url = (HttpURLConnection)(new URL(url)).openConnection();
                    else if (url.startsWith("https://"))
                        o_url = (HttpsURLConnection)(new URL(url)).openConnection();

                    // Connect and read each time out after 5 seconds; a timeout throws into the
                    // outer catch, like any other network failure.
                    o_url.setConnectTimeout(5 * 1000);
                    o_url.setReadTimeout(5 * 1000);
                    o_url.connect();

                    // The file is about to be overwritten, so it no longer holds the cached URL.
                    loadedUrl = null;
                    FileOutputStream fo_stream = null;
                    // The digest is updated with exactly the bytes written to the file, so md5
                    // describes the saved file.
                    MessageDigest md_digest = MessageDigest.getInstance("MD5");
                    byte[] u_buff = new byte[8192];
                    InputStream i_stream = null;

                    try
                    {
                        fo_stream = new FileOutputStream(filePath);
                        i_stream = o_url.getInputStream();

                        // read returns -1 at end of stream; each non-negative count is written and
                        // hashed before the next read.
                        for (int u_size; (u_size = i_stream.read(u_buff)) != -1;)
                        {
                            // Stops within one read of a dismiss or of a newer load; loadedUrl is
                            // not updated, so this URL is never taken as cached.
                            if (!loadActive || Thread.currentThread() != loadWorker)
                                return;

                            // Only the first u_size bytes of the buffer are valid on a short read.
                            fo_stream.write(u_buff, 0, u_size);
                            md_digest.update(u_buff, 0, u_size);
                        }
                    }
                    finally
                    {
                        // A failure closing the input is ignored so that disconnect and the file
                        // close still run; a failure closing the file goes to the outer catch.
                        try
                        {
                            if (i_stream != null)
                                i_stream.close();
                        }
                        catch (Exception close_err)
                        {
                        }
                        o_url.disconnect();
                        if (fo_stream != null)
                            fo_stream.close();
                    }

                    // Builds lowercase hex with two characters per byte. Masking with 0xff maps
                    // byte -1 to 255, giving "ff", and values below 16 get a leading zero, so 10
                    // becomes "0a". The 16 MD5 bytes give 32 characters.
                    byte[] md_raw = md_digest.digest();
                    StringBuffer md_result = new StringBuffer(md_raw.length * 2);
                    for (int i = 0; i < md_raw.length; i ++)
                    {
                        int u_data = md_raw[i] & 0xff;
                        if (u_data < 16)
                            md_result.append("0");

                        md_result.append(Integer.toHexString(u_data));
                    }
                    md5 = md_result.toString();

                    pictureType = MediaUtils.getImageExtension(filePath);
                    ScreenUtils.logInfo("picture type:" + pictureType);
                    ScreenUtils.logInfo("picture md5:" + md5);

                    // A null type means an unsupported image: the dialog is dismissed with the
                    // format tip and loadedUrl stays null.
                    if (pictureType == null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                dismiss();
                                ToastUtil.show(context, context.getResources().getString(R.string.tip_no_support_picture_format), true);
                            }
                        });

                        return;
                    }

                    // A "gif" type is decoded as a Movie so it can animate; any other type is
                    // decoded as a bitmap.
                    if (pictureType.equals("gif"))
                    {
                        isGif = true;

                        movie = Movie.decodeFile(filePath);
                        ScreenUtils.logInfo("gif2 w:" + movie.width() + " h:" + movie.height());
                        ScreenUtils.logInfo("gif2 duration:" + movie.duration());

                        loadedUrl = url;
                        progressView.postInvalidate();
                    }
                    else
                    {
                        isGif = false;

                        // 600dp, converted to pixels, is passed as both bounds for the sampled
                        // decode.
                        bitmap = BitmapTracker.decodeSampledBitmap(filePath, ScreenUtils.dpToPxInt(600.0f), ScreenUtils.dpToPxInt(600.0f));
                        ScreenUtils.logInfo("create bitmap2 width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());
                        loadedUrl = url;
                        progressView.postInvalidate();
                    }
                }

                // setState redraws through postInvalidate, which may be called from this worker
                // thread.
                progressView.setState(PreviewView.STATE_ANIM);

                // The confirm button appears only after a successful load, so a save cannot start
                // before md5 and pictureType are set.
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        confirmButton.setVisibility(View.VISIBLE);
                    }
                });
            }
            catch (Exception err)
            {
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        dismiss();
                        ToastUtil.show(context, context.getResources().getString(R.string.tip_network_error), true);
                    }
                });

                ScreenUtils.logError("dialog storage picture error:" + err.toString(), err);
            }
            finally
            {
                // If the dialog was dismissed while this worker ran, the earlier cleanup may have
                // happened before a bitmap or movie was decoded here, so it is repeated.
                if (!loadActive)
                    dismissListener.onDismiss(null);
            }
        }
    };

    /**
     * Only the outer frame is built here; the other views are built in onCreate. Tapping the frame
     * outside the card dismisses the dialog unless a save is running.
     */
    public PictureSaveDialog(Context ctx)
    {
        super(ctx, android.R.style.Theme_Translucent_NoTitleBar);
        context = ctx;

        contentFrame = new SquareFrameLayout(this, getContext());
        contentFrame.setFocusable(true);
        contentFrame.setClickable(true);
        contentFrame.setFocusableInTouchMode(true);
        contentFrame.requestFocus();

        contentFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (!inProgress)
                    dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Dims everything behind the dialog to 80%.
        WindowManager.LayoutParams window_para = getWindow().getAttributes();
        window_para.dimAmount = 0.80f;
        getWindow().setAttributes (window_para);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ScreenUtils.getStatusBarHeight(getWindow());
        setContentView(contentFrame);
        // The worker and the download callback post their view changes here, so those changes run
        // on the main thread.
        handler = new Handler(Looper.getMainLooper());

        rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(ScreenUtils.newFrameLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL));
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Being clickable, the card consumes its own taps, so only taps on the padded frame around
        // it reach the outside-tap dismiss listener.
        rootLayout.setClickable(true);

        // Eight radii give 8-pixel x and y radii to each of the four corners.
        RoundRectShape rootShape = new RoundRectShape(new float[] {8, 8, 8, 8, 8, 8, 8, 8}, null, null);
        ShapeDrawable rootDrawable = new ShapeDrawable(rootShape);
        rootDrawable.getPaint().setColor(0xFFA0A0A0);
        rootDrawable.getPaint().setStyle(Paint.Style.FILL);
        rootLayout.setBackground(rootDrawable);
        contentFrame.addView(rootLayout);

        TextView titleView = new TextView(context);
        titleView.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, ScreenUtils.dpToPxInt(12.0f), 0, ScreenUtils.dpToPxInt(15.0f)));
        titleView.setText(R.string.tip_storage_picture_title);
        titleView.setTextColor(0xFF252525);
        titleView.setTextSize(18.0f);
        rootLayout.addView(titleView);

        progressView = new PreviewView(context);
        // Weight 1 lets the preview take all the height left between the title and the button bar.
        progressView.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParamsWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f, ScreenUtils.dpToPxInt(2.0f), ScreenUtils.dpToPxInt(2.0f), ScreenUtils.dpToPxInt(2.0f), ScreenUtils.dpToPxInt(2.0f)));
        rootLayout.addView(progressView);

        // The 35dp slot stacks buttonRow and loadingView; the code swaps their visibility to show
        // one or the other.
        FrameLayout buttonLayout = new FrameLayout(context);
        buttonLayout.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPxInt(35.0f), 0, ScreenUtils.dpToPxInt(8.0f), ScreenUtils.dpToPxInt(6.0f), ScreenUtils.dpToPxInt(8.0f)));
        rootLayout.addView(buttonLayout);

        buttonRow = new LinearLayout(context);
        buttonRow.setLayoutParams(ScreenUtils.newFrameLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.FILL));
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.RIGHT);
        buttonLayout.addView(buttonRow);

        cancelButton = ViewFactory.createTextButton(context, ScreenUtils.newLinearLayoutParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPxInt(35.0f), 0, 0, ScreenUtils.dpToPxInt(6.0f), 0),
                                                           context.getString(com.tapjoy.android.R.string.cancel), 16.0f, 0xFF005880, 0xFF0097DC, new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        dismiss();
                    }
                });

        cancelButton.setBackgroundColors(0x00FFFFFF, 0xFFD2D2D2);
        cancelButton.setMinimumWidth(ScreenUtils.dpToPxInt(80.0f));
        buttonRow.addView(cancelButton);

        confirmButton = ViewFactory.createTextButton(context, ScreenUtils.newLinearLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPxInt(35.0f)),
                                                     context.getString(com.tapjoy.android.R.string.yes), 16.0f, 0xFF005880, 0xFF0097DC, confirmClickListener);

        confirmButton.setBackgroundColors(0x00FFFFFF, 0xFFD2D2D2);
        confirmButton.setMinimumWidth(ScreenUtils.dpToPxInt(80.0f));
        buttonRow.addView(confirmButton);

        loadingView = new ViewFactory.LoadingView(context, 0xFF000000);
        loadingView.setLayoutParams(ScreenUtils.newFrameLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL));
        loadingView.setVisibility(View.GONE);
        loadingView.setClickable(true);
        buttonLayout.addView(loadingView);

        // Every load writes this one path, so each new download replaces the previous picture, and
        // loadedUrl records which URL the file holds.
        filePath = (new File(AppConfig.cacheDir, "pdl_" + "aabbcc"  + "_188660_hhh_zzz")).getAbsolutePath();
        setOnDismissListener(dismissListener);
    }

    /**
     * A null URL is ignored. The view reset is posted to the main thread, while loadActive is set
     * before the thread starts so the worker's first check passes. Replacing loadWorker makes any
     * earlier worker return at its next chunk.
     */
    public void startDownload(String in_url)
    {
        if (in_url == null)
            return;

        url = in_url;
        progressView.setState(PreviewView.STATE_LOADING);
        inProgress = false;

        handler.post(new Runnable() {
            @Override
            public void run()
            {
                setCancelable(true);
                confirmButton.setVisibility(View.INVISIBLE);

                buttonRow.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            }
        });

        loadActive = true;
        loadWorker = new Thread(loadThread);
        loadWorker.start();
    }

    /**
     * Draws the pulsing circle while loading; otherwise it fits the outer dialog's bitmap or,
     * failing that, its movie into the view.
     */
    private class PreviewView extends View
    {
        static private final int STATE_ANIM = 0;
        static private final int STATE_LOADING = 1;

        private Paint paint;
        private int state = STATE_ANIM;
        private long lastFrameTime = 0;
        /**
         * With a density of 2, maxRadius is 20px and minRadius is 10px. radius runs 10, 10.5 … 20,
         * 20.5, turns, then runs back to 10, so the drawn circle radius, minRadius plus radius,
         * ranges from 20 to 30.5px.
         */
        private float maxRadius = ScreenUtils.dpToPx(10.0f);
        private float minRadius = maxRadius / 2.0f;
        private float radius = minRadius;
        private float radiusStep = 0.5f;

        public PreviewView(Context ctx)
        {
            super(ctx);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        private void drawSpinner(Canvas canvas)
        {
            // The step reverses only after radius passes a bound, so radius overshoots maxRadius
            // by one step before turning.
            if (radius > maxRadius)
                radiusStep = -0.5f;
            else if (radius <= minRadius)
                radiusStep = 0.5f;
            radius = radius + radiusStep;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.0f);
            paint.setColor(0xFFFF0000);
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, minRadius + radius, paint);
            // Invalidating from inside draw asks for another frame at once, so the circle keeps
            // pulsing for as long as the state stays loading.
            invalidate();
        }

        public void setState(int new_state)
        {
            state = new_state;
            postInvalidate();
        }

        @Override
        public void draw(Canvas canvas)
        {
            if (state == STATE_LOADING)
                drawSpinner(canvas);
            else if (bitmap != null)
            {
                // The smaller ratio fits the whole image. In a 400x300 view an 800x400 bitmap gets
                // 0.5, is placed at (-200,-50), and after scaling about the centre (200,150)
                // covers x 0 to 400 and y 50 to 250.
                float scaleX = (float)getWidth() / (float)bitmap.getWidth();
                float scaleY = (float)getHeight() / (float)bitmap.getHeight();
                float scale = (scaleX < scaleY) ? scaleX : scaleY;

                canvas.save();
                canvas.scale(scale, scale, getWidth() / 2, getHeight() / 2);
                canvas.drawBitmap(bitmap, (getWidth() - bitmap.getWidth()) / 2, (getHeight() - bitmap.getHeight()) / 2, null);
                canvas.restore();
            }
            else if (movie != null)
            {
                float scaleX = (float)getWidth() / (float)movie.width();
                float scaleY = (float)getHeight() / (float)movie.height();
                float scale = (scaleX < scaleY) ? scaleX : scaleY;

                canvas.save();
                canvas.scale(scale, scale, getWidth() / 2, getHeight() / 2);

                // lastFrameTime holds the time the animation started. With a start at 5000ms, a
                // current time of 7300ms and a duration of 1000ms, the frame shown is at 300ms.
                long time = SystemClock.uptimeMillis();
                if(lastFrameTime == 0)
                    lastFrameTime = time;

                int duration = movie.duration();
                // A zero duration is replaced by 1000, so the modulo below never divides by zero.
                if (duration == 0)
                    duration = 1000;

                int relTime = (int)((time - lastFrameTime) % duration);
                movie.setTime(relTime);
                movie.draw(canvas, (getWidth() - movie.width()) / 2, (getHeight() - movie.height()) / 2);
                canvas.restore();
                // Requests the next frame straight away, so the GIF keeps animating until the
                // dialog clears movie.
                invalidate();
            }
        }
    }
}
