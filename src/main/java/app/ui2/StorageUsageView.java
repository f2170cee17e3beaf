/*
 * Draws a storage bar: a background fill, a bar whose width is the used share of the total, and a
 * centred "used / total" label. setUsage computes the label and the fraction and schedules a
 * redraw, and draw reads them. onMeasure gives a default size of 160 x 26 dp, which is also the
 * minimum.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.ui.ScreenUtils;
import lion.MediaUtils;

import freevideo.video.downloader.videodownloaderforinstagram.R;

public class StorageUsageView extends View {

    private Paint paint;
    private Context context;
    private long totalBytes;
    private long usedBytes;
    private String text;
    private String usedLabel;
    private String totalLabel;

    private float fraction; // 0-1

    private int barColor;
    private int backgroundColor;
    private int textColor;

    public StorageUsageView(Context context) {
        super(context);
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(ScreenUtils.spToPx(12f));
        // 语义化文本
        usedLabel = context.getResources().getString(R.string.usedspace);
        totalLabel = context.getResources().getString(R.string.totalspace);
        barColor = this.context.getResources().getColor(R.color.colorPrimary2);
        backgroundColor = this.context.getResources().getColor(R.color.light_gray);
        textColor = this.context.getResources().getColor(R.color.colorPrimary3);
    }

    /**
     * Formats both sizes with MediaUtils.formatFileSize into the label. postInvalidate lets this
     * be called from a thread other than the UI thread.
     */
    public void setUsage(long usedBytes, long totalBytes) {
        this.totalBytes = totalBytes;
        this.usedBytes = usedBytes;
        text = usedLabel + ":" + MediaUtils.formatFileSize(this.usedBytes) + " / " + totalLabel + ":" + MediaUtils.formatFileSize(this.totalBytes);
        // Divides in double before narrowing to float. Example: 536870912 used of 2147483648 gives
        // 0.25. With both values 0 the result is NaN, which fails the fraction > 0 test in draw,
        // so no bar is drawn.
        fraction = (float) ((double) this.usedBytes / this.totalBytes);
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // 背景
        canvas.drawColor(backgroundColor);
        if (fraction > 0) {
            // Example: a width of 400 px and a fraction of 0.25 give w = 100, so the bar spans x 2
            // to 98, inset 2 px at each edge.
            float w = (float) getWidth() * fraction;
            // 进度条
            paint.setColor(barColor);
            canvas.drawRect(2, 2, w - 2, getHeight() - 2, paint);
        }
        paint.setColor(textColor);
        if (text != null) {
            // Paint.Align.CENTER centres the text horizontally. Adding half the font height moves
            // the baseline down, so the text sits around the vertical middle.
            canvas.drawText(text, (float) getWidth() / 2, (getHeight() / 2) + ScreenUtils.getFontHalfHeight(paint), paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // These defaults are also minimums: an EXACTLY size below them is raised, so an exact 100
        // dp width becomes 160 dp.
        int desiredWidth = ScreenUtils.dpToPxInt(160);
        int desiredHeight = ScreenUtils.dpToPxInt(26);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // onMeasure中传进来的参数widthMeasureSpec
        // 包含宽度和布局模式两个信息，用下面的计算方式可以拿到宽和对应的布局模式
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // 根据不同的布局模式设置不同的值
        int width = 0;
        int height = 0;
        // 对wrap_content做特殊处理，将大小设为默认值
        switch (widthMode) {
            /**
             * UNSPECIFIED 父布局对该空间没有约束,例如ScrollView/ListView LinearLayout
             * AT_MOST 由 wrap_content 父 View 最大剩余尺寸决定
             * EXACTLY 由 match_parent 或者固定值 父 View 剩余尺寸或者固定值
             */
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
                width = desiredWidth;
                break;
            case MeasureSpec.EXACTLY:
                width = widthSize;
                break;
        }
        // 不小于默认大小
        if (width < desiredWidth) {
            width = desiredWidth;
        }
        //同上
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        height = 0;
        switch (heightMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
                height = desiredHeight;
                break;
            case MeasureSpec.EXACTLY:
                height = heightSize;
                break;
        }
        if (height < desiredHeight) {
            height = desiredHeight;
        }
        // 记得调用setMeasuredDimension,保存onMeasure测量结果。
        setMeasuredDimension(width, height);
    }
}
