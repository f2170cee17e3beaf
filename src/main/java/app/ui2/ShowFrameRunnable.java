/*
 * Runnable that makes a SquareFrameLayout visible again; 0 is View.VISIBLE.
 */
package app.ui2;

class ShowFrameRunnable implements Runnable{
    final SquareFrameLayout frameLayout;

    ShowFrameRunnable(SquareFrameLayout layout)
    {
        this.frameLayout = layout;
    }

    @Override
    public void run()
    {
        this.frameLayout.setVisibility(0);
    }
}
