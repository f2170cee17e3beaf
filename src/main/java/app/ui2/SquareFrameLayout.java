/*
 * Full-window frame that centres the dialog card by padding, then hides it during each changed
 * layout and shows it again 100ms later through ShowFrameRunnable; the dialog argument is not
 * kept.
 */
package app.ui2;

import android.content.Context;
import android.widget.FrameLayout;

class SquareFrameLayout extends FrameLayout
{
    SquareFrameLayout(PictureSaveDialog dialog, Context ctx)
    {
        super(ctx);
    }

    // Pads the frame so its content fills 85% of the shorter side, then shows it after a short delay
    @Override
    protected void  onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        if(changed)
        {
            int width = getWidth();
            int height = getHeight();
            // The content is 95% of the 85% square wide and the full 85% high. On 1080x1920,
            // dvalue is 918 and hdvalue is 872, giving side padding of 104 and top and bottom
            // padding of 501.
            int dvalue = (int) (Math.min(width, height) * 0.85f);
            int hdvalue = (int) (dvalue * 0.95f);
            int vdvalue = (int) (dvalue);
            int inv = (width - hdvalue) / 2;
            int outv = (height - vdvalue) / 2;
            setPadding(inv, outv, inv, outv);
            setVisibility(GONE);
            postDelayed(new ShowFrameRunnable(this), 100L);
        }
    }
}
