/*
 * Builds full-screen dialogs around a root frame. Static factories create the dialog through a
 * private constructor, add a card or a caller's view to root, and wire up its buttons; later,
 * onCreate installs whatever root holds as the content view. Taps that reach root itself dismiss
 * the dialog, unless blockDismiss is set or outside-touch cancelling was turned off, and show()
 * stretches the window so root covers the screen. One factory pairs a CountDownTimer with its
 * confirm button so the button stays disabled while the timer runs.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import freevideo.video.downloader.videodownloaderforinstagram.R;

public class PopupDialog extends Dialog {
	/**
	 *  禁止返回键
	 */
	public static DialogInterface.OnKeyListener keyBlocker = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Returning true marks every key as handled, not just back, so the dialog's default
			// back-to-cancel never runs.
			return true;
		}
	};
	/**
	 * Content view installed by onCreate. Factories add children here before show(), and
	 * createBottomSheetDialog swaps it out, which only works because onCreate reads it later.
	 */
	private FrameLayout root;
	/**
	 * Set only through the two-argument constructor; when true, taps on root never dismiss.
	 */
	private boolean blockDismiss = false;
	/**
	 * Copy of the framework flag, kept by setCanceledOnTouchOutside, because root's click
	 * listeners do the outside-tap dismissing themselves.
	 */
	private boolean cancelOnTouchOutside = true;

	/**
	 * Root is made focusable, clickable and focused so it receives taps on any area not covered by
	 * a clickable child. The listener reads both flags at click time, so values set after
	 * construction still apply.
	 */
	private PopupDialog(Context host) {
		super(host, R.style.MyDialogStyleBottom);
		root = new PaddedFrameLayout(this,this.getContext());
		root.setFocusable(true);
		root.setClickable(true);
		root.setFocusableInTouchMode(true);
		root.requestFocus();
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (blockDismiss) {
					return;
				}
				if (cancelOnTouchOutside) {
					PopupDialog.this.dismiss();
				}
			}
		});
	}

	/**
	 * Keeps a view unclickable while counting down and shows the whole seconds left; when the
	 * timer ends it restores the given text and clickability.
	 */
	static class ButtonCountdown extends CountDownTimer {
		private View view;
		private String text;

		public ButtonCountdown(View view, String text, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			this.view = view;
			this.text = text;
		}

		@Override
		public void onFinish() {
			view.setClickable(true);
			if (view instanceof TextView) {
				((TextView) view).setText(text);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			view.setClickable(false);
			// Integer division floors, so 4999 ms left shows 4, and the final tick below 1000 ms
			// shows 0.
			if (view instanceof TextView) {
				((TextView) view).setText(millisUntilFinished / 1000 + "");
			}
		}
	}

	/**
	 * Card with the tip title, the given message and one yes button that only dismisses. Tapping
	 * the dimmed area also dismisses, and no result is reported to the caller.
	 */
	public static PopupDialog createTipDialog(Context context, String tip) {
		final PopupDialog dialog = new PopupDialog(context);
		LinearLayout layout = dialog.createRoundedLayout(context);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);

		layout.setOrientation(LinearLayout.VERTICAL);

		// A clickable card consumes its own taps, so touches on it never fall through to root's
		// dismiss listener.
		layout.setClickable(true);

		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width minus root's side padding,
		// natural height, centered.
		dialog.root.addView(layout, ScreenUtils.newFrameLayoutParams(-1, -2,
				Gravity.CENTER));

		TextView title = new TextView(context);
		title.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(-2,
				-2, 0, ScreenUtils.dpToPxInt(12), 0,
				ScreenUtils.dpToPxInt(12)));
		title.setText(R.string.dialog_title_tip);
		title.setTextColor(-14342875);
		title.setTextSize(18);

		layout.addView(title);

		TextView msg = new TextView(context);
		msg.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(-1,
				-2, ScreenUtils.dpToPxInt(15), ScreenUtils.dpToPxInt(2),
				ScreenUtils.dpToPxInt(15), ScreenUtils.dpToPxInt(15)));
		msg.setText(tip);
		msg.setTextColor(-13406128);
		msg.setTextSize(16f);
		// A two-line minimum keeps the card from collapsing for a short or empty tip.
		msg.setMinLines(2);
		layout.addView(msg);

		LinearLayout linearLayout = new LinearLayout(context);

		linearLayout.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(-1, -2, 0, 0,ScreenUtils.dpToPxInt(12), ScreenUtils.dpToPxInt(12)));

		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		// 5 is the value of Gravity.RIGHT, the same right alignment the other factories spell out
		// by name.
		linearLayout.setGravity(5);

		layout.addView(linearLayout);

		ViewFactory.PressableTextView pressableTextView = ViewFactory.createTextButton(context, ScreenUtils.newLinearLayoutParamsWithMargins(-2, ScreenUtils.dpToPxInt(35), 0, 0, 0, 0), context.getString(com.tapjoy.android.R.string.yes), 16f
				, -16754560, -16738340, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		pressableTextView.setBackgroundColors(16777215, -2960686);
		pressableTextView.setMinimumWidth(ScreenUtils.dpToPxInt(80));
		linearLayout.addView(pressableTextView);
		return dialog;
	}

	/**
	 * Variant the user cannot close: blockDismiss disables root taps and keyBlocker swallows keys,
	 * so the only way out is the yes button, which stays disabled until the countdown finishes. A
	 * non-null confirmListener replaces the default dismiss, so that listener must close the
	 * dialog itself.
	 */
	public static PopupDialog createCountdownDialog(final Context context, String tip, long millisInFuture, long countDownInterval, View.OnClickListener confirmListener) {
		final PopupDialog dialog = new PopupDialog(context, true);
		dialog.setOnKeyListener(keyBlocker);
		// The ScrollView lets a long tip scroll instead of running off the screen.
		ScrollView scrollView = new ScrollView(context);
		scrollView.setLayoutParams(ScreenUtils.matchParentLayoutParams());
		LinearLayout layout = dialog.createRoundedLayout(context);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setClickable(true);
		scrollView.addView(layout);
		dialog.root.setBackgroundColor(0x22b2b2b2);
		dialog.root.addView(scrollView, ScreenUtils.newFrameLayoutParams(-1, -2, Gravity.CENTER));

		TextView title = new TextView(context);
		title.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(-2, -2, 0, ScreenUtils.dpToPxInt(12), 0, ScreenUtils.dpToPxInt(12)));
		title.setText(R.string.dialog_title_tip);
		title.setTextColor(context.getResources().getColor(R.color.colorPrimary3));
		title.setTextSize(18);
		layout.addView(title);

		TextView msg = new TextView(context);
		msg.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(-1, -2, ScreenUtils.dpToPxInt(15), ScreenUtils.dpToPxInt(2), ScreenUtils.dpToPxInt(15), ScreenUtils.dpToPxInt(15)));
		msg.setText(tip);
		msg.setTextColor(context.getResources().getColor(R.color.colorPrimary3));
		msg.setTextSize(16f);
		msg.setMinLines(2);
		layout.addView(msg);

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(-1, -2, 0, 0, ScreenUtils.dpToPxInt(12), ScreenUtils.dpToPxInt(12)));
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setGravity(Gravity.RIGHT);
		layout.addView(linearLayout);
		View.OnClickListener listener = confirmListener;
		if (confirmListener == null) {
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			};
		}
		int colorPrimary = context.getResources().getColor(R.color.colorPrimary3);
		int bg = context.getResources().getColor(R.color.bg_main);
		ViewFactory.PressableTextView yes = ViewFactory.createTextButton(context, ScreenUtils.newLinearLayoutParamsWithMargins(-2, ScreenUtils.dpToPxInt(35), 0, 0, 0, 0),
				context.getString(com.tapjoy.android.R.string.yes), 16f, colorPrimary, bg, listener);
		// The timer starts here, when the dialog is built, not when it is shown. The button label
		// is replaced by the seconds left and set back to yes at the end.
		ButtonCountdown mCountDownTimer = new ButtonCountdown(yes, context.getString(com.tapjoy.android.R.string.yes), millisInFuture, countDownInterval);
		mCountDownTimer.start();
		yes.setBackgroundColors(16777215, -2960686);
		yes.setMinimumWidth(ScreenUtils.dpToPxInt(80));
		linearLayout.addView(yes);
		return dialog;
	}

	/**
	 * Warning card with cancel and yes buttons. Cancel reports onStatus(0, "cancel"), yes reports
	 * onComplete, and each then dismisses; a null callback just dismisses. Closing by an outside
	 * tap or the back key calls neither method.
	 */
	public static PopupDialog createConfirmDialog(Context context, String tip, final StatusCallback callback) {
		final PopupDialog dialog = new PopupDialog(context);
		LinearLayout layout = dialog.createRoundedLayout(context);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setClickable(true);
		dialog.root.addView(layout, ScreenUtils.newFrameLayoutParams(-1, -2, Gravity.CENTER));

		TextView title = new TextView(context);
		title.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(-2, -2, 0, ScreenUtils.dpToPxInt(12), 0, ScreenUtils.dpToPxInt(12)));
		title.setText(R.string.dialog_title_warning);
		title.setTextColor(context.getResources().getColor(R.color.colorPrimary3));
		title.setTextSize(18);
		layout.addView(title);

		TextView msg = new TextView(context);
		msg.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(-1, -2, ScreenUtils.dpToPxInt(15), ScreenUtils.dpToPxInt(2), ScreenUtils.dpToPxInt(15), ScreenUtils.dpToPxInt(18)));
		msg.setText(tip);
		msg.setTextColor(context.getResources().getColor(R.color.colorPrimary3));
		msg.setTextSize(16f);
		msg.setMinLines(2);
		layout.addView(msg);

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(-1, -2, 0, 0, ScreenUtils.dpToPxInt(6), ScreenUtils.dpToPxInt(8)));
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setGravity(Gravity.RIGHT);
		layout.addView(linearLayout);
		//取消按钮
		int font = context.getResources().getColor(R.color.font_txt_color);
		int font2 = context.getResources().getColor(R.color.font_txt_color);
		// The cancel button gets a right margin to separate it from yes; both sit in the
		// right-aligned row.
		ViewFactory.PressableTextView pressableTextView = ViewFactory.createTextButton(context, ScreenUtils.newLinearLayoutParamsWithMargins(-2, ScreenUtils.dpToPxInt(35), 0, 0, ScreenUtils.dpToPxInt(6), 0),
				context.getString(com.tapjoy.android.R.string.cancel), 16f, font, font2, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (callback != null) {
							callback.onStatus(0, "cancel");
						}
						dialog.dismiss();
					}
				});
		pressableTextView.setBackgroundColors(16777215, -2960686);
		pressableTextView.setMinimumWidth(ScreenUtils.dpToPxInt(80));
		linearLayout.addView(pressableTextView);
		//确定按钮
		ViewFactory.PressableTextView pressableTextView2 = ViewFactory.createTextButton(context, ScreenUtils.newLinearLayoutParams(-2, ScreenUtils.dpToPxInt(35)), context.getString(com.tapjoy.android.R.string.yes),
				16f, font, font2, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (callback != null) {
							callback.onComplete();
						}
						dialog.dismiss();
					}
				});
		pressableTextView2.setBackgroundColors(16777215, -2960686);
		pressableTextView2.setMinimumWidth(ScreenUtils.dpToPxInt(80));
		linearLayout.addView(pressableTextView2);
		return dialog;
	}	
	
	/**
	 * Same two-button flow as createConfirmDialog, but with a caller-supplied title and fixed
	 * color values instead of theme colors.
	 */
	public static PopupDialog createCustomConfirmDialog(Context context, String title, String tip, final StatusCallback callback) {
		final PopupDialog dialog = new PopupDialog(context);
		LinearLayout layout = dialog.createRoundedLayout(context);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setClickable(true);
		dialog.root.addView(layout, ScreenUtils.newFrameLayoutParams(-1, -2, Gravity.CENTER));

		TextView titlet = new TextView(context);
		titlet.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(-2, -2, 0, ScreenUtils.dpToPxInt(12), 0, ScreenUtils.dpToPxInt(12)));
		titlet.setText(title);
		titlet.setTextColor(-14342875);
		titlet.setTextSize(18);
		layout.addView(titlet);

		TextView msg = new TextView(context);
		msg.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(-1, -2, ScreenUtils.dpToPxInt(15), ScreenUtils.dpToPxInt(2), ScreenUtils.dpToPxInt(15), ScreenUtils.dpToPxInt(18)));
		msg.setText(tip);
		msg.setTextColor(-13406128);
		msg.setTextSize(16f);
		msg.setMinLines(2);
		layout.addView(msg);

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(ScreenUtils.newLinearLayoutParamsWithMargins(-1, -2, 0, 0, ScreenUtils.dpToPxInt(6), ScreenUtils.dpToPxInt(8)));
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setGravity(Gravity.RIGHT);
		layout.addView(linearLayout);
		//取消按钮
		ViewFactory.PressableTextView pressableTextView = ViewFactory.createTextButton(context, ScreenUtils.newLinearLayoutParamsWithMargins(-2, ScreenUtils.dpToPxInt(35), 0, 0, ScreenUtils.dpToPxInt(6), 0),
				context.getString(com.tapjoy.android.R.string.cancel), 16f, -16754560, -16738340, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (callback != null) {
							callback.onStatus(0, "cancel");
						}
						dialog.dismiss();
					}
				});
		pressableTextView.setBackgroundColors(16777215, -2960686);
		pressableTextView.setMinimumWidth(ScreenUtils.dpToPxInt(80));
		linearLayout.addView(pressableTextView);
		//确定按钮
		ViewFactory.PressableTextView pressableTextView2 = ViewFactory.createTextButton(context, ScreenUtils.newLinearLayoutParams(-2, ScreenUtils.dpToPxInt(35)), context.getString(com.tapjoy.android.R.string.yes),
				16f, -16754560, -16738340, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (callback != null) {
							callback.onComplete();
						}
						dialog.dismiss();
					}
				});
		pressableTextView2.setBackgroundColors(16777215, -2960686);
		pressableTextView2.setMinimumWidth(ScreenUtils.dpToPxInt(80));
		linearLayout.addView(pressableTextView2);
		return dialog;
	}
	/**
	 * Wraps any view, centered at its own size. Unless that view or one of its children is
	 * clickable, taps on it fall through to root and dismiss the dialog.
	 */
	public static PopupDialog createViewDialog(Context context, View view) {
		final PopupDialog dialog = new PopupDialog(context);
		dialog.root.addView(view, ScreenUtils.newFrameLayoutParams(-2, -2, Gravity.CENTER));
		return dialog;
	}

	/**
	 * Replaces the padded root with a plain FrameLayout, so the view sits flush at the bottom with
	 * no side padding and no delayed reveal.
	 */
	public static PopupDialog createBottomSheetDialog(Context context, View view) {
		final PopupDialog dialog = new PopupDialog(context);
		// This must happen before show(), because onCreate installs whatever root refers to at
		// that moment.
		dialog.root = new FrameLayout(context);
		dialog.root.setPadding(0, 0, 0, 0);
		dialog.root.setFocusable(true);
		dialog.root.setClickable(true);
		dialog.root.setFocusableInTouchMode(true);
		dialog.root.requestFocus();
		// This listener checks only cancelOnTouchOutside; blockDismiss is always false for dialogs
		// built here.
		dialog.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog.cancelOnTouchOutside) {
					dialog.dismiss();
				}
			}
		});
		dialog.root.addView(view, ScreenUtils.newFrameLayoutParams(-1, -2, Gravity.BOTTOM));
		// getWindow() is already available before show(), so the slide-in animation can be set
		// during construction.
		dialog.getWindow().setWindowAnimations(R.style.pop_from_bottom);
		return dialog;
	}

	public static PopupDialog createLoadingDialog(Context context) {
		final PopupDialog dialog = new PopupDialog(context);
		// Removing the listener makes root ignore outside taps, and setCancelable(false) stops
		// back from cancelling, so only code can dismiss this dialog.
		dialog.root.setOnClickListener(null);
		dialog.setCancelable(false);
		ViewFactory.LoadingView loadingView = new ViewFactory.LoadingView(context, Color.GREEN);
		loadingView.setLayoutParams(ScreenUtils.newFrameLayoutParams(ScreenUtils.dpToPxInt(52), ScreenUtils.dpToPxInt(52), Gravity.CENTER));
		dialog.root.addView(loadingView);
		return dialog;
	}

	/**
	 * Builds the card background, a filled rounded rectangle in the bg_main color. RoundRectShape
	 * takes an x and a y radius for each of the four corners, hence eight values, in pixels, so
	 * the corners stay 8 px at every screen density. A null inner rectangle gives a solid shape.
	 */
	private LinearLayout createRoundedLayout(Context context) {
		LinearLayout roundedLayout = new LinearLayout(context);
		float radius = 8f;
		float outerRadii[] = { radius, radius, radius, radius,// 左上，右上
				radius, radius, radius, radius };
		RoundRectShape roundRectShape = new RoundRectShape(outerRadii, null,
				null);
		ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
		shapeDrawable.getPaint().setColor(
				context.getResources().getColor(R.color.bg_main));
		shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
		roundedLayout.setBackground(shapeDrawable);
		return roundedLayout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Dims whatever lies behind the window to 30 percent; the changed attributes only take
		// effect once written back with setAttributes.
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.dimAmount = 0.3f;
		getWindow().setAttributes(layoutParams);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		ScreenUtils.getStatusBarHeight(getWindow());
		// Root must hold its final value by now; reassigning it later would not change the content
		// shown.
		setContentView(root);
	}

	@Override
	public void setCanceledOnTouchOutside(boolean cancel) {
		super.setCanceledOnTouchOutside(cancel);
		cancelOnTouchOutside = cancel;
	}

	@Override
	public void show() {
		super.show();
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// -1 is MATCH_PARENT for both dimensions, set after super.show() so that root fills the
		// whole screen.
		params.width = -1;
		params.height = -1;
		window.setAttributes(params);
	}

	/**
	 * Only createCountdownDialog passes true here.
	 */
	private PopupDialog(Context host, boolean blockDismiss) {
		this(host);
		this.blockDismiss = blockDismiss;
	}
}
