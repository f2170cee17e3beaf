package app.browser;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.reflect.Field;

public class SafeDialogFragment extends f.c_2 {
    @Override
    public void r2(FragmentManager manager, String tag) {
        // Sets the dialog's shown state through reflection, then adds it without a state check
        try {
            manager.f0();
            // Returning here leaves the dialog fields untouched and adds nothing.
            if (h0()) return;
            Class<?> _this = getClass();
            try {
                Field field = _this.getDeclaredField("mDismissed");
                field.setAccessible(true);
                field.set(this, false);
            } catch (NoSuchFieldException | IllegalAccessException ignore) {
            }
            try {
                Field field = _this.getDeclaredField("mShownByMe");
                field.setAccessible(true);
                field.set(this, true);
            } catch (NoSuchFieldException | IllegalAccessException ignore) {
            }
            FragmentTransaction ft = manager.m();
            ft.e(this, tag);
            ft.h();
        } catch (Exception ignored) {
        }
    }
}
