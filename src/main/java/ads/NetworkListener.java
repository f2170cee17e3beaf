package ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The "update available" red dot. The remote config marks it, opening the store page clears it,
 * and each registered view hears whether it is shown, once on register and again on every change.
 */
public abstract class NetworkListener {
    private static final List<NetworkListener> listeners = new CopyOnWriteArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static volatile boolean shown;

    public abstract void onNetworkChanged(boolean shown);

    public void register(Context context) {
        listeners.add(this);
        onNetworkChanged(shown);
    }

    public void unregister() {
        listeners.remove(this);
    }

    public static void markUpdateTip(Context context, boolean show) {
        setShown(show);
    }

    public static void markUpdateRedPoint(Context context, boolean show) {
        setShown(show);
    }

    public static void setHomeTip(Context context, boolean show) {
        setShown(show);
    }

    public static void setMenuTip(Context context, boolean show) {
        setShown(show);
    }

    public static void setSettingTip(Context context, boolean show) {
        setShown(show);
    }

    private static void setShown(final boolean show) {
        if (shown == show) {
            return;
        }
        shown = show;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NetworkListener listener : listeners) {
                    listener.onNetworkChanged(show);
                }
            }
        });
    }
}
