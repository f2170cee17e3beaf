/*
 * Sets the given ContentFrame visible when run, after its delayed post from onLayout.
 */
package app.ui2;

import android.view.View;

class ShowContentRunnable implements Runnable{

    final ContentFrame frame;

    ShowContentRunnable(ContentFrame cf) {
        this.frame =cf;
    }

    @Override
    public void run() {
        frame.setVisibility(View.VISIBLE);
    }
}
