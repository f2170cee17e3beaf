package app;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.ui2.AddressBar;

/** What a person does with the screen: find what it shows, read its texts, type into the address bar. */
public final class Screens {

    /** The first shown view of that type, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the shown TextViews, depth first; a TextView with no text gives its hint. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) out.add(text.getText().toString());
            else if (text.getHint() != null) out.add(text.getHint().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The first view, shown or not, whose text is exactly that. */
    public static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The first shown view, root or below it, whose text contains that text; null if none. */
    public static View findContaining(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findContaining(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the view showing that text, then lets the main thread run. */
    public static void click(View root, String text) {
        View view = findText(root, text);
        if (view == null) throw new AssertionError("nothing shows " + text + " in " + texts(root));
        view.performClick();
        idle();
    }

    /** Taps what shows that text: the nearest view, itself or around it, that listens for taps. */
    public static void tap(View root, String text) {
        View view = findText(root, text);
        if (view == null) throw new AssertionError("nothing shows " + text + " in " + texts(root));
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Expands the shown selection bar under root and taps its third slot, the delete. */
    public static void confirmDelete(View root) {
        app.ui2.SwipeDeleteView bar = find(root, app.ui2.SwipeDeleteView.class);
        bar.snapExpanded(true);
        long now = android.os.SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, bar.getWidth() * 5 / 6f, 1, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_UP, bar.getWidth() * 5 / 6f, 1, 0));
        idle();
    }

    /** A private field of a screen's object, for state the screen shows no other way. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** Random content of that size. */
    public static byte[] bytes(int size, long seed) {
        byte[] b = new byte[size];
        new java.util.Random(seed).nextBytes(b);
        return b;
    }

    /** The window of the dialog shown last. */
    public static View latestDialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Long-presses what shows that text: the nearest view, itself or around it, that takes it. */
    public static void longPress(View root, String text) {
        View view = findText(root, text);
        if (view == null) throw new AssertionError("nothing shows " + text + " in " + texts(root));
        while (!view.isLongClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performLongClick();
        idle();
    }

    /**
     * The hardware Back key to the screen's page flipper. Robolectric runs no view animation
     * frames, so the flipper is first told that its page slide ended; and it gives the window no
     * focus, so the key goes to the flipper itself.
     */
    public static void back(android.app.Activity activity) throws Exception {
        View flipper = find(activity.getWindow().getDecorView(), app.browser.SlideFlipper.class);
        ((android.view.animation.Animation.AnimationListener) field(flipper, "animationListener")).onAnimationEnd(null);
        flipper.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        flipper.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Runs what the main thread has queued. */
    public static void idle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Waits up to 30 s for the condition, letting the main thread run in between. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    /** Taps the home page's search box (it opens the address row), types and presses Go. */
    public static AutoCompleteTextView type(View screen, String input) {
        find(screen, AddressBar.class).performClick();
        AutoCompleteTextView field = find(screen, AutoCompleteTextView.class);
        field.setText(input);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        return field;
    }
}
