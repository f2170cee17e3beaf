/*
 * Builds Android views in code. Two custom views are provided: a spinning-dot loading indicator,
 * and a text view that swaps colours while pressed. Factory methods create layouts, buttons,
 * images and text views with optional layout parameters, colours and click listeners. Most
 * factories skip null layout parameters and null text, the text factories that take a float size
 * keep the default size when it is 0 or less, and a non-null click listener is attached. Paddings
 * and minimum sizes go through ScreenUtils.dpToPxInt, so ScreenUtils.initScreenMetrics must have
 * run first.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewFactory {
    /**
     * Draws sixteen dots on a circle: one fully opaque head followed by a fading tail. The head
     * steps clockwise one dot per 60 ms, driven by draw scheduling its own next redraw.
     */
    public static  class LoadingView extends View {
        private int color;
        private PointF[] dots;
        private float radius;
        private float dotRadius;
        private int head;
        private float lastWidth=0;
        private float lastHeight=0;

        public LoadingView(Context context, int color) {
            super(context);
            this.color=color;
        }
        private Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        private long startTime=0l;
        @Override
        public void draw(Canvas canvas) {
            float w=getWidth();
            float h=getHeight();
            // A zero-size view draws nothing and schedules no redraw, so the animation starts only
            // once the view has a size and is drawn again.
            if(w==0||h==0)return;
            // Geometry is rebuilt only when the size changes, and each rebuild resets the head to
            // dot 8. For example, a 100×100 view gets radius 33 and dot radius about 4.7.
            if(lastWidth!=w||lastHeight!=h){
                lastWidth=w;
                lastHeight=h;
                radius=(Math.min(w,h)/2f)*0.66f;
                dotRadius=radius/7f;
                dots=new PointF[16];
                head=dots.length/2;
                float dotDeg=360f/dots.length;
                for(int i=0;i<dots.length;i++){
                    dots[i]=new PointF();
                    // Angles go 360, 337.5, 315 degrees and onward, with x = sin and y = cos.
                    // Since canvas y grows downward, dot 0 sits below the centre, dot 4 left, dot
                    // 8 above and dot 12 right, a clockwise order.
                    double rad=Math.toRadians(360f-i*dotDeg);
                    dots[i].x= (float)(Math.sin(rad)*radius);
                    dots[i].y= (float)(Math.cos(rad)*radius);
                }
            }
            long ci=SystemClock.uptimeMillis();
            if(startTime==0)startTime=ci;
            long offset=ci-startTime;
            // Steps are counted in whole 60 ms periods since the last step, so a late frame
            // catches up. For example, 130 ms advances the head by 2, and the 10 ms remainder is
            // dropped when startTime is reset.
            if(offset>60){
                startTime=ci;
                int s=(int)(offset/60);
                head+=s;
                if(head>=dots.length)head=head%dots.length;
            }
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            float cx=getWidth()/2f;
            float cy=getHeight()/2f;
            for(int i=0;i<dots.length;i++){
                // hp is how many steps dot i trails the head, wrapped into 0 to 15. Alpha falls by
                // 20 per step: the head is 255, the dot behind it 235, hp 12 gives 15, and hp 13
                // to 15 are invisible.
                int hp=head-i;
                if(hp<0)hp=dots.length+hp;
                int alpha=255-hp*20;
                if(alpha<0)alpha=0;
                paint.setAlpha(alpha);
                canvas.drawCircle(dots[i].x+cx,dots[i].y+cy,dotRadius, paint);
            }
            // Schedules the next frame, so draw keeps requesting itself every 60 ms for as long as
            // the view gets drawn.
            postInvalidateDelayed(60);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // When the parent leaves the size open, a 22 dp minimum is set before the default
            // measurement runs. Under UNSPECIFIED that minimum becomes the size, and an EXACTLY
            // size is used as given.
            int widthMode=MeasureSpec.getMode(widthMeasureSpec);
            int heightMode=MeasureSpec.getMode(heightMeasureSpec);
            if(widthMode==MeasureSpec.AT_MOST||widthMode==MeasureSpec.UNSPECIFIED){
                setMinimumWidth(ScreenUtils.dpToPxInt(22));
            }
            if(heightMode==MeasureSpec.AT_MOST||heightMode==MeasureSpec.UNSPECIFIED){
                setMinimumHeight(ScreenUtils.dpToPxInt(22));
            }
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        }
    }
    public static class PressableTextView extends TextView {
        /**
         * The constructor replaces the text colours. The background pair (transparent normal,
         * opaque black pressed) stays in effect unless setBackgroundColors is called.
         */
        private int normalTextColor=0xff0079ff,pressedTextColor=0xff7dbafc,normalBackgroundColor=0,pressedBackgroundColor=0xff000000;
        public PressableTextView(Context context,int normalTextColor,int pressedTextColor) {
            super(context);
            this.normalTextColor=normalTextColor;
            this.pressedTextColor=pressedTextColor;
            setTextColor(normalTextColor);
            // touchListener is a field initializer, which runs before this constructor body, so
            // the field is already set here.
            setOnTouchListener(touchListener);
            setGravity(Gravity.CENTER);
            setPadding(ScreenUtils.dpToPxInt(3),getPaddingTop(),ScreenUtils.dpToPxInt(3),getPaddingBottom());
        }
        public void setBackgroundColors(int normalBackgroundColor,int pressedBackgroundColor){
            this.normalBackgroundColor=normalBackgroundColor;
            this.pressedBackgroundColor=pressedBackgroundColor;
        }
        /**
         * A press switches to the pressed colours, and a release or cancel restores the normal
         * ones. The normal background is first applied on the first release, so before any touch
         * the view keeps its default background. Returning false lets click handling run.
         */
        private View.OnTouchListener touchListener=new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    setTextColor(pressedTextColor);
                    setBackgroundColor(pressedBackgroundColor);
                }
                else if(event.getAction()==MotionEvent.ACTION_CANCEL||event.getAction()==MotionEvent.ACTION_UP){
                    setTextColor(normalTextColor);
                    setBackgroundColor(normalBackgroundColor);
                }
                return false;
            }
        };
    }

    /**
     * Here layoutParams is always applied, so a value must be supplied.
     */
    public static RelativeLayout createRelativeLayout(Context context, ViewGroup.LayoutParams layoutParams, int bgColor, View.OnClickListener onClickListener){
        RelativeLayout rll=new RelativeLayout(context);
        rll.setLayoutParams(layoutParams);
        rll.setBackgroundColor(bgColor);
        if(onClickListener!=null) {
            rll.setClickable(true);
            rll.setOnClickListener(onClickListener);
        }
        return rll;
    }

    /**
     * The int text size is applied through TextView.setTextSize and so is read as sp. The
     * background drawable is set as given, including null.
     */
    public static Button createButton(Context context,ViewGroup.LayoutParams layoutParams
            ,String text,int color,int tsize,Drawable bgd,View.OnClickListener onClickListener){
        Button btn=new Button(context);
        if(layoutParams!=null)btn.setLayoutParams(layoutParams);
        if(text!=null)btn.setText(text);
        btn.setTextColor(color);
        btn.setTextSize(tsize);
        btn.setBackground(bgd);
        if(onClickListener!=null) {
            btn.setOnClickListener(onClickListener);
        }
        return btn;
    }
    /**
     * The touch listener in PressableTextView changes the colours on press, while the click
     * listener runs on release.
     */
    public static PressableTextView createTextButton(Context context,ViewGroup.LayoutParams layoutParams,String text,float size,int normalTextColor,int pressedTextColor,View.OnClickListener onClickListener){
        PressableTextView txtView=new PressableTextView(context,normalTextColor,pressedTextColor);
        if(layoutParams!=null)txtView.setLayoutParams(layoutParams);
        if(text!=null)txtView.setText(text);
        if(size>0)txtView.setTextSize(size);
        if(onClickListener!=null) {
            txtView.setClickable(true);
            txtView.setOnClickListener(onClickListener);
        }
        return txtView;
    }

    public static FrameLayout createFrameLayout(Context context,ViewGroup.LayoutParams layoutParams,int bgColor,View.OnClickListener onClickListener){
        FrameLayout fl=new FrameLayout(context);
        if(layoutParams!=null)fl.setLayoutParams(layoutParams);
        fl.setBackgroundColor(bgColor);
        if(onClickListener!=null) {
            fl.setClickable(true);
            fl.setOnClickListener(onClickListener);
        }
        return fl;
    }
    /**
     * The drawable is set as the background, so it stretches to the view's bounds rather than
     * being scaled as image content.
     */
    public static ImageView createImageView(Context context,ViewGroup.LayoutParams layoutParams,Drawable drawable,View.OnClickListener onClickListener){
        ImageView imgv=new ImageView(context);
        if(layoutParams!=null)imgv.setLayoutParams(layoutParams);
        imgv.setBackground(drawable);
        if(onClickListener!=null) {
            imgv.setClickable(true);
            imgv.setOnClickListener(onClickListener);
        }
        return imgv;
    }
    /**
     * Same as createLinearLayout, plus a background colour.
     */
    public static LinearLayout createColoredLinearLayout(Context context,ViewGroup.LayoutParams layoutParams,int orientation,int bgcolor,View.OnClickListener onClickListener){
        LinearLayout linearLayout=new LinearLayout(context);
        if(layoutParams!=null)linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(orientation);
        linearLayout.setBackgroundColor(bgcolor);
        if(onClickListener!=null) {
            linearLayout.setClickable(true);
            linearLayout.setOnClickListener(onClickListener);
        }
        return linearLayout;
    }
    public static LinearLayout createLinearLayout(Context context,ViewGroup.LayoutParams layoutParams,int orientation,View.OnClickListener onClickListener){
        LinearLayout linearLayout=new LinearLayout(context);
        if(layoutParams!=null)linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(orientation);
        if(onClickListener!=null) {
            linearLayout.setClickable(true);
            linearLayout.setOnClickListener(onClickListener);
        }
        return linearLayout;
    }
    public static TextView createTextView(Context context,ViewGroup.LayoutParams layoutParams,String text,int textcolor,float size,View.OnClickListener onClickListener){
        TextView txtView=new TextView(context);
        if(layoutParams!=null)txtView.setLayoutParams(layoutParams);
        if(text!=null)txtView.setText(text);
        if(size>0)txtView.setTextSize(size);
        txtView.setTextColor(textcolor);
        if(onClickListener!=null) {
            txtView.setClickable(true);
            txtView.setOnClickListener(onClickListener);
        }
        return txtView;
    }
    public static TextView createPaddedTextView(Context context, ViewGroup.LayoutParams layoutParams,int backgroundColor){
        TextView txtView=new TextView(context);
        if(layoutParams!=null)txtView.setLayoutParams(layoutParams);
        txtView.setPadding(0,0,0,0);
        txtView.setBackgroundColor(backgroundColor);
        return txtView;
    }
    /**
     * The gradient runs from the first colour at the top-left to the last at the bottom-right.
     */
    public static TextView createGradientTextView(Context context, ViewGroup.LayoutParams layoutParams,int[] colors){
        TextView txtView=new TextView(context);
        if(layoutParams!=null)txtView.setLayoutParams(layoutParams);
        txtView.setPadding(0,0,0,0);
        txtView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors));
        return txtView;
    }
    /**
     * Same as createTextView, plus a gravity that places the text inside the view.
     */
    public static TextView createGravityTextView(Context context,ViewGroup.LayoutParams layoutParams,int gravity,String text,int textcolor,float size,View.OnClickListener onClickListener){
        TextView txtView=new TextView(context);
        if(layoutParams!=null)txtView.setLayoutParams(layoutParams);
        txtView.setGravity(gravity);
        if(text!=null)txtView.setText(text);
        if(size>0)txtView.setTextSize(size);
        txtView.setTextColor(textcolor);
        if(onClickListener!=null) {
            txtView.setClickable(true);
            txtView.setOnClickListener(onClickListener);
        }
        return txtView;
    }
}
