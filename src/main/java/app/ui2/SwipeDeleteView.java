/*
 * Draws a delete badge with a count that expands leftwards into a grey pill holding cancel and
 * confirm icons, and reports taps to an ItemActionListener. The view keeps its right edge and
 * animates by moving its left edge. setExpanded or a tap sets animating, and each onDraw steps the
 * left edge by slideStep until the visible width equals one icon width when collapsed or three
 * when expanded. onLayout and snapExpanded restore the expanded width without animation, and
 * touches are ignored while animating.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import app.ui.ScreenUtils;
import freevideo.video.downloader.videodownloaderforinstagram.R;

public class SwipeDeleteView extends View
{
    private ItemActionListener listener;
    private boolean expanded = false;
    private boolean animating = false;
    private Drawable deleteIcon;
    private Drawable cancelIcon;
    private Drawable okIcon;
    private Paint paint;
    private String numberText = "0";
    private Path clipPath = new Path();
    /**
     * A finger moving more than 15 dp from the down point no longer counts as a tap.
     */
    private final float touchSlop = ScreenUtils.dpToPx(15.0f);
    /**
     * Distance the left edge moves on each drawn frame of the animation.
     */
    private final float slideStep = ScreenUtils.dpToPx(10.0f);
    private PointF downPoint = new PointF();
    private boolean pressed = false;

    public SwipeDeleteView(Context context, ItemActionListener listener)
    {
        super(context);
        this.listener = listener;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(ScreenUtils.spToPx(13.0f));
        deleteIcon = context.getResources().getDrawable(R.mipmap.icon_del);
        cancelIcon = context.getResources().getDrawable(R.mipmap.icon_del_cancel);
        okIcon = context.getResources().getDrawable(R.mipmap.icon_del_ok);
    }

    /**
     * Starts an animated change only when the state differs; the invalidation leads to onDraw,
     * which moves the edge.
     */
    public void setExpanded(boolean expand)
    {
        if(expanded == expand)
        {
            return;
        }

        animating = true;
        expanded = expand;
        postInvalidate();
    }

    /**
     * Jumps straight to the final width, three icon widths when expanded and one otherwise: 144 or
     * 48 px for a 48 px icon.
     */
    public void snapExpanded(boolean expand)
    {
        animating = false;
        expanded = expand;
        if(expand)
        {
            this.setLeft(this.getRight() - (int)(3.0f * deleteIcon.getIntrinsicWidth()));
        }
        else
        {
            this.setLeft(this.getRight() - deleteIcon.getIntrinsicWidth());
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int width = this.getWidth();
        int height = this.getHeight();

        int iconWidth = deleteIcon.getIntrinsicWidth();
        int iconHeight = deleteIcon.getIntrinsicHeight();
        int expandedWidth = (int)(iconWidth * 3.0f);

        // The pill and the extra icons are drawn only when the view is wider than the badge, that
        // is during or after expansion.
        if(width > iconWidth)
        {
            // The pill is a circle at the right end plus a rectangle from the middle of the badge
            // to that circle's centre; the same shape clips the icons so they are cut off while
            // the pill slides open.
            float cornerRadius = 0.5f * iconHeight;
            float iconRadius = 0.5f * iconWidth;
            float rightCx = width - iconRadius;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.LTGRAY);
            canvas.drawCircle(rightCx, cornerRadius, cornerRadius, paint);
            canvas.drawRect(iconRadius,0,rightCx,height,paint);

            canvas.save();
            clipPath.reset();
            clipPath.addCircle(rightCx,cornerRadius,cornerRadius, Path.Direction.CCW);
            clipPath.addRect(iconRadius,0,rightCx,height,Path.Direction.CCW);
            canvas.clipPath(clipPath);

            {
                // Cancel is centred at 1.5 icon widths and confirm at 2.5, matching the tap zones
                // in onTouchEvent.
                int cx = iconWidth / 2 + iconWidth;
                int cy = height / 2;

                cancelIcon.setBounds(cx - cancelIcon.getIntrinsicWidth()/2,
                        cy - cancelIcon.getIntrinsicHeight() / 2,
                        cx + cancelIcon.getIntrinsicWidth() / 2,
                        cy + cancelIcon.getIntrinsicHeight() / 2);
                cancelIcon.draw(canvas);
                cancelIcon.draw(canvas);
            }

            {
                int cx = iconWidth / 2 + iconWidth * 2;
                int cy = height / 2;

                okIcon.setBounds(cx - okIcon.getIntrinsicWidth()/2,
                        cy - okIcon.getIntrinsicHeight() / 2,
                        cx + okIcon.getIntrinsicWidth() / 2,
                        cy + okIcon.getIntrinsicHeight() / 2);
                okIcon.draw(canvas);
            }

            canvas.restore();
        }

        // The badge is drawn after the pill, at the left edge, so it sits on top.
        deleteIcon.setBounds(0,0, iconWidth, iconHeight);
        deleteIcon.draw(canvas);

        paint.setColor(Color.WHITE);
        // The count is centred on the badge horizontally, its baseline set from the font's half
        // height plus 0.2 of the icon height.
        canvas.drawText(numberText, iconWidth / 2, ScreenUtils.getFontHalfHeight(paint) + iconHeight * 0.4f / 2.0f, paint);

        if(animating)
        {
            if(expanded)
            {
                int currentWidth = this.getLeft();
                int rightT = this.getRight();
                int currentVisible = rightT - currentWidth;
                int left = currentWidth;
                // With a 48 px icon and a 30 px step the width goes 48, 78, 108, 138, 168; 168
                // exceeds 144 and is clamped to it, and the next frame sees the exact target and
                // stops. setLeft changes the bounds and schedules another draw, which drives each
                // step.
                if(currentVisible > expandedWidth)
                {
                    left = rightT - expandedWidth;
                }
                else if(currentVisible == expandedWidth)
                {
                    animating = false;
                    return;
                }
                else
                {
                    left = (int)(currentWidth - slideStep);
                }
                this.setLeft(left);
            }
            else
            {
                int currentWidth = this.getLeft();
                int rightT = this.getRight();
                int currentVisible = rightT - currentWidth;
                int left = currentWidth;
                // Collapsing mirrors this, clamping to one icon width once the width drops below
                // it.
                if(currentVisible < iconWidth)
                {
                    left = rightT - iconWidth;
                }
                else if(currentVisible == iconWidth)
                {
                    animating = false;
                    return;
                }
                else
                {
                    left = (int)(currentWidth + slideStep);
                }
                this.setLeft(left);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        ScreenUtils.logInfo(changed+"_"+!animating+"_"+expanded);
        // A relayout resets the bounds from the parent, so an expanded view that is not animating
        // snaps back to its expanded width.
        if(changed && !animating)
        {
            if(expanded)
            {
                snapExpanded(true);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // When the parent leaves the width open (AT_MOST or UNSPECIFIED) the view measures to the
        // badge icon's size; an exact width is taken as given.
        int widthSize = MeasureSpec.getMode(widthMeasureSpec);
        if(widthSize != MeasureSpec.AT_MOST && widthSize != MeasureSpec.UNSPECIFIED)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
        {
            this.setMeasuredDimension(deleteIcon.getIntrinsicWidth(), deleteIcon.getIntrinsicHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touches are consumed and ignored during an animation.
        if(animating)
        {
            return true;
        }
        int act = event.getAction();
        float x = event.getX();
        float y = event.getY();
        if(act == MotionEvent.ACTION_DOWN)
        {
            pressed = true;
            downPoint.x = x;
            downPoint.y = y;
            ScreenUtils.logInfo("down:"+x+" / "+y);
        }
        else if(act == MotionEvent.ACTION_MOVE)
        {
            if(pressed)
            {
                // Moving beyond the slop cancels the tap.
                if(Math.abs(x-downPoint.x) > touchSlop || Math.abs(y-downPoint.y)>touchSlop)
                {
                    pressed = false;
                }
            }
        }
        else if(act == MotionEvent.ACTION_UP)
        {
            if(pressed)
            {
                // A tap on the collapsed badge starts expansion and tells the listener it is no
                // longer collapsed.
                if(!expanded)
                {
                    expanded = true;
                    animating = true;

                    if(listener!=null)
                    {
                        listener.onCollapsedChanged(false);
                    }
                }
                else
                {
                    animating = false;

                    int iconWidth = deleteIcon.getIntrinsicWidth();

                    // When expanded, the tap position picks the zone: the badge reports a
                    // collapse, the second icon width reports cancel, and beyond two widths
                    // reports confirm; x exactly on a boundary matches none. The view's own
                    // expanded flag is not changed here.
                    if(x < iconWidth)
                    {
                        if(listener!=null) listener.onCollapsedChanged(true);
                    }
                    else if(x > iconWidth && x < iconWidth * 2)
                    {
                        if(listener!=null) listener.onCancelClicked();
                    }
                    else if(x>iconWidth*2)
                    {
                        if(listener!=null) listener.onOkClicked();
                    }
                }
            }
        }

        // Redraws after every event, which also starts the expansion animation set up above.
        this.invalidate();
        return true;
    }

    public void set_number(int num)
    {
        // Clamps to 0..999 so the text fits the badge: 1500 shows 999 and -3 shows 0.
        if(num < 0) num = 0;
        else if(num > 999)
        {
            num = 999;
        }
        numberText = String.valueOf(num);
        postInvalidate();
    }

    public interface ItemActionListener
    {
        void onCollapsedChanged(boolean collapsed);
        void onOkClicked();
        void onCancelClicked();
    }
}
