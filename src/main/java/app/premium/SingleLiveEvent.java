package app.premium;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.atomic.AtomicBoolean;

/** A lifecycle-aware observable that sends only new updates after subscription.
 * Note that only one observer is going to be notified of changes. */
public class SingleLiveEvent<T> extends MutableLiveData<T> {

        private final AtomicBoolean pending = new AtomicBoolean(false);

        @Override
        public void observe(LifecycleOwner owner, final Observer<? super T> observer) {
            if (hasObservers()) {
                Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
            }

            super.observe(owner, new Observer<T>() {
                @Override
                public void onChanged(T t) {
                    if (pending.compareAndSet(true, false)){
                        observer.onChanged(t);
                    }
                }
            });
        }

        @Override
        public void setValue(T t) {
            pending.set(true);
            super.setValue(t);
        }

        /** Sets a null value. */
        public void clearValue() {
            setValue(null);
        }
}
