/*
 * Wraps any view in a translucent, dimmed dialog that closes on a tap outside that view and
 * reports each dismissal to a Callback.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class PopupDialog2 extends Dialog {
    private FrameLayout content;

    private PopupDialog2(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        content=new FrameLayout(context);

        content.setFocusable(true);
        content.setClickable(true);
        content.setFocusableInTouchMode(true);
        content.requestFocus();

        // Taps on the frame outside the added view dismiss the dialog.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Does not show the dialog: it adds contentContainer, which must not already have a parent,
     * and returns the dialog. The listener is called with no null check, so it must not be null.
     */
    public static PopupDialog2 show(View contentContainer, FrameLayout.LayoutParams params, final Callback dismissListener) {
        final PopupDialog2 dialog=new PopupDialog2(contentContainer.getContext());
        dialog.content.addView(contentContainer,params);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dismissListener.call();
            }
        });
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params=getWindow().getAttributes();
        // Dims what lies behind to 0.3.
        params.dimAmount=0.3f;
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        ScreenUtils.getStatusBarHeight(getWindow());

        setContentView(content);
    }
}
