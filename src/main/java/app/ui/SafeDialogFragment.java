/*
 * Dialog fragment whose show() flushes pending transactions, returns early if the fragment is
 * already added, and sets by reflection the two private DialogFragment fields the stock show()
 * sets. It then adds itself with a commit that tolerates state loss. Any exception is swallowed,
 * so a failed show does nothing.
 */
package app.ui;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.reflect.Field;

public class  SafeDialogFragment extends AppCompatDialogFragment {
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Flushing first makes isAdded() reflect a show committed just before, so a quick
            // second call returns instead of adding a duplicate.
            manager.executePendingTransactions();
            if (isAdded()) {
                return;
            }

            Class<?> clazz = DialogFragment.class;
            try {
                Field mDismissedField = clazz.getDeclaredField("mDismissed");
                mDismissedField.setAccessible(true);
                mDismissedField.set(this, false);
            } catch (NoSuchFieldException | IllegalAccessException ignore) {}
            try {
                Field mShownByMeField = clazz.getDeclaredField("mShownByMe");
                mShownByMeField.setAccessible(true);
                mShownByMeField.set(this, true);
            } catch (NoSuchFieldException | IllegalAccessException ignore) {}
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            // This commits even after the state has been saved, where commit() would throw; the
            // transaction may then be lost.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {}
    }
}
