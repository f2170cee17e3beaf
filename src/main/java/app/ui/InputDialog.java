/*
 * A text-input dialog anchored at the bottom: a title row with cancel and OK buttons sits above an
 * edit field, and results go to a ValueChecker. The static factories build and configure an
 * instance without showing it; the caller then may chain setButtonTexts and calls one of the show
 * methods. OK passes the text to accept and cancel calls onFailed with -1. Every dismissal,
 * including the ones the buttons cause, also calls onFailed with code 0 and the current text.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import freevideo.video.downloader.videodownloaderforinstagram.R;

public class InputDialog extends Dialog {
    private TextView titleView;
    private EditText inputField;
    private ViewFactory.PressableTextView cancelButton;
    private ViewFactory.PressableTextView okButton;
    private ValueChecker<String> callback;

    private LinearLayout root;

    /**
     * Everything is built here, so the factories can configure the fields before onCreate sets
     * root as the content.
     */
    private InputDialog(Context context) {
        super(context,android.R.style.Theme_Translucent_NoTitleBar);

        root=new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The full-window root is clickable and dismisses, so a tap outside the popup closes the
        // dialog; the popup and button row are clickable too, so taps inside them stop there.
        root.setClickable(true);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ScrollView background=new ScrollView(context);
        // The empty scroll view takes all spare height with weight 1, which pushes the popup to
        // the bottom.
        background.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParams(-1,-2,1));
        root.addView(background);

        LinearLayout popup=new LinearLayout(context);
        popup.setLayoutParams(ScreenUtils.newLinearLayoutParams(-1,-2));
        popup.setOrientation(LinearLayout.VERTICAL);
        popup.setBackgroundColor(0xFFF8F8F8);
        popup.setClickable(true);
        root.addView(popup);

        // A one-pixel line along the top edge of the popup.
        popup.addView(ViewFactory.createColoredLinearLayout(context,ScreenUtils.newLinearLayoutParams(-1,1),0,0xFFE2E2E2,null));

        LinearLayout buttonsLayout=new LinearLayout(context);
        buttonsLayout.setLayoutParams(ScreenUtils.newLinearLayoutParams(-1, -2));
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonsLayout.setGravity(Gravity.CENTER_VERTICAL);
        buttonsLayout.setClickable(true);
        popup.addView(buttonsLayout);

        int textColor1=context.getResources().getColor(R.color.colorPrimary2);
        int textColor2=context.getResources().getColor(R.color.colorPrimary3);

        cancelButton=ViewFactory.createTextButton(context,ScreenUtils.newLayoutParams(-2,ScreenUtils.dpToPxInt(40)),"Cancel"
                ,15,textColor1,textColor2,new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses first, then reports code -1 with no text.
                        dismiss();
                        if (callback!=null) {
                            callback.onFailed(-1,null);
                        }
                    }
                });
        cancelButton.setBackgroundColors(0x00FFFFFF,0xFFD2D2D2);
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setPadding(ScreenUtils.dpToPxInt(18),0,ScreenUtils.dpToPxInt(26),0);
        buttonsLayout.addView(cancelButton);

        titleView=new TextView(context);
        titleView.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParams(-2,-2,1));
        titleView.setTextSize(16);
        titleView.setTextColor(context.getResources().getColor(R.color.colorPrimary3));
        titleView.setGravity(Gravity.CENTER);
        buttonsLayout.addView(titleView);

        okButton=ViewFactory.createTextButton(context,ScreenUtils.newLayoutParams(-2,ScreenUtils.dpToPxInt(40)),"OK"
                ,15,textColor1,textColor2,new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (callback!=null) {
                            // accept gets the raw field text and an empty hint; its return value
                            // is not used here.
                            callback.accept(inputField.getText().toString(), "");
                        }
                    }
                });
        okButton.setBackgroundColors(0x00FFFFFF,0xFFD2D2D2);
        okButton.setGravity(Gravity.CENTER);
        okButton.setPadding(ScreenUtils.dpToPxInt(26),0,ScreenUtils.dpToPxInt(18),0);
        buttonsLayout.addView(okButton);

        inputField=new EditText(context);
        inputField.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(-1,-2,ScreenUtils.dpToPxInt(18),ScreenUtils.dpToPxInt(2),ScreenUtils.dpToPxInt(18),ScreenUtils.dpToPxInt(12)));
        inputField.setPadding(ScreenUtils.dpToPxInt(3), ScreenUtils.dpToPxInt(5), ScreenUtils.dpToPxInt(3), ScreenUtils.dpToPxInt(5));
        inputField.setBackgroundColor(0xFFFFFFFF);
        inputField.setTextSize(14);
        inputField.setTextColor(0xFF000000);
        inputField.setGravity(Gravity.LEFT|Gravity.TOP);
        popup.addView(inputField);

        // Fires on every dismissal (a tap outside, cancel, OK or back), each time giving code 0
        // and the field text as it is then.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback!=null) {
                    callback.onFailed(0,inputField.getText().toString());
                }
            }
        });
    }

    /**
     * Does not show the dialog despite its name: it makes the field a single-line number entry
     * capped at maxLength characters and returns the dialog for the caller to show.
     */
    public static InputDialog showWithMaxLength(Context context,int maxLength,ValueChecker<String> listener) {
        InputDialog res=new InputDialog(context);
        res.inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
        res.inputField.setSingleLine();
        InputFilter filter=new InputFilter.LengthFilter(maxLength);
        res.inputField.setFilters(new InputFilter[]{filter});
        res.callback=listener;
        return res;
    }

    /**
     * Also returns without showing; the field grows to at least two lines.
     */
    public static InputDialog showMultiLine(Context context,ValueChecker<String> listener) {
        InputDialog res=new InputDialog(context);
        res.inputField.setMinLines(2);
        res.callback=listener;
        return res;
    }

    /**
     * A null argument keeps the built-in "OK" or "Cancel" text.
     */
    public InputDialog setButtonTexts(String yes,String no) {
        if (yes!=null) {
            okButton.setText(yes);
        }
        if (no!=null) {
            cancelButton.setText(no);
        }
        return this;
    }

    /**
     * Calls super.show() directly because this class's show() would clear the text just set; the
     * cursor is placed at the end.
     */
    public void showWithText(String title,String text) {
        titleView.setText(title);
        inputField.setText(text);
        inputField.setSelection(inputField.getText().length());
        super.show();
    }

    public void showWithHint(String title,String text,String hint) {
        titleView.setText(title);
        inputField.setText(text);
        inputField.setSelection(inputField.getText().length());
        inputField.setHint(hint);

        super.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params=getWindow().getAttributes();
        // Dims what lies behind to 0.6 and slides the window in with the pop-from-bottom
        // animation.
        params.dimAmount=0.6f;
        getWindow().setAttributes(params);
        getWindow().setWindowAnimations(R.style.pop_from_bottom);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        setContentView(root);
    }

    @Override
    public void show() {
        // A plain show always starts with an empty field.
        inputField.setText("");
        super.show();
    }
}
