/*
 * Pads the frame on each layout change so its child sits in a centered box of fixed proportions,
 * chosen by orientation. It hides itself and reappears 100 ms later through ShowContentRunnable.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.ui.ScreenUtils;

class ContentFrame extends FrameLayout {

    ContentFrame(ExportDialog exportDialog, Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed,
                            int left,
                            int top,
                            int right,
                            int bottom){
        super.onLayout(changed, left, top, right, bottom);
        if (changed){
            // Pad the frame so the dialog content sits centered with a fixed aspect ratio
            int viewW = getWidth();
            int viewH = getHeight();
            int horz, vert;
            // Portrait example: for 1000x2000, horz is 100, dw is 800, h is 520 and vert is
            // (2000-520)/2 = 740.
            if (viewW < viewH){

                horz = (int)(viewW*0.1f);
                int dw = viewW-horz*2;
                int h = (int)(dw*0.65f);
                vert = (viewH-h)/2;
            }else {
                horz = (int)(viewW*0.26f);
                int dw = viewW-horz*2;
                int h = (int)(dw*0.62f);
                vert = (viewH-h)/2;
                // If the box is taller than the view, vert would be zero or negative, so a 16 dp
                // margin is used instead.
                if (vert<=0) vert = ScreenUtils.dpToPxInt(16);
            }

            setPadding(horz, vert, horz, vert);

            // Stays hidden until the posted runnable sets it visible again.
            setVisibility(View.GONE);
            postDelayed(new ShowContentRunnable(this), 100);
        }
    }
}
