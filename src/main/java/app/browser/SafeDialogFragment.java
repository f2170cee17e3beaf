package app.browser;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.reflect.Field;

public class SafeDialogFragment extends AppCompatDialogFragment {
    @Override
    public void show(FragmentManager manager, String tag) {
        // Sets the dialog's shown state through reflection, then adds it without a state check
        try {
            manager.executePendingTransactions();
            // Returning here leaves the dialog fields untouched and adds nothing.
            if (isAdded()) return;
            Class<?> _this = DialogFragment.class;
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
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception ignored) {
        }
    }
}
