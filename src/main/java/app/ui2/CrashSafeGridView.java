package app.ui2;

import android.content.Context;
import android.widget.GridView;

public class CrashSafeGridView extends GridView {
    public CrashSafeGridView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any exception thrown while the grid measures is printed and swallowed, and the grid
        // takes the default size, so layout carries on.
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (Exception ex) {
            ex.printStackTrace();
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                    getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        }
    }
}
