/*
 * Shows and cancels toasts from any thread by posting the work to a Handler on the main looper,
 * where Toast must be used. One static Toast is reused, so a new message replaces the text and
 * duration of the current one instead of queueing another.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    /**
     * Single shared toast instance, reused for every message
     */
    private static Toast toast;
    private static Handler handler = new Handler(Looper.getMainLooper());

    public static void cancel() {
        if(toast != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    toast.cancel();
                }
            });
    }

    public static void show(final Context context, final String msg, final boolean longTime) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(toast != null) {
                    toast.setText(msg);
                    toast.setDuration(longTime?Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    // Created once with the first caller's context, which the static field then
                    // holds; later context arguments are not used.
                    toast = Toast.makeText(context, msg, longTime?Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
    }
}
