/*
 * Singleton crash-reporting module: getInstance() hands out one eagerly created instance, and
 * initModule() runs its set-up sequence at most once, obtaining the crash manager for module id
 * 1004 and registering a broadcast receiver for connectivity changes. Later strategy updates reach
 * that crash manager through its static accessor, and getTableNames() tells the base class which
 * table to drop and recreate when the schema version changes.
 */
package app.crash;

import android.content.Context;

import com.tencent.bugly.crashreport.common.strategy.StrategyBean;
import com.tencent.bugly.crashreport.crash.BuglyBroadcastReceiver;

import app.crash.a_2;

import q6.f0_2;
import q6.p0_2;

public class CrashModule extends CrashModuleBase {
    private static CrashModule instance = new CrashModule();
    private static int initCount = 0;
    private boolean initialized = false;
    private a_2.a_3 crashCallback;

    private synchronized void setUp(Context context, a_2 options) {
    }

    public static CrashModule getInstance() {
        // The id is reassigned on every call, so even the first caller sees 1004 rather than the
        // field's default of 0.
        instance.moduleId = 1004;
        return instance;
    }

    @Override
    public String[] getTableNames() {
        return new String[]{"t_cr"};
    }

    @Override
    public synchronized void initModule(Context context, boolean debug, a_2 options) {
        // A null context returns before the initialized flag is set, so a later call with a real
        // context can still initialise.
        if (context == null) {
            return;
        }
        // Together with synchronized, this flag turns every call after the first successful one
        // into a no-op.
        if (this.initialized) {
            return;
        }
        p0_2.c("Initializing crash module.");
        // initCount is raised before set-up and lowered at the end, so the value passed here is 1
        // during a first initialisation; the decrement runs only if nothing in between throws.
        f0_2.c().e(1004, ++initCount);
        this.initialized = true;

        k6.a_2.b(context);

        setUp(context, options);
        // The crash manager is obtained for the same id 1004 and its set-up calls then run in this
        // fixed order; onStrategyUpdate fetches it again through o6.c_2.a().
        o6.c_2 crashManager = o6.c_2.b(1004, context, debug, this.crashCallback, null, null);
        crashManager.g();
        crashManager.l();
        crashManager.h();
        crashManager.i();
        crashManager.c(0L);
        crashManager.k();
        o6.d_2.a(context);

        BuglyBroadcastReceiver receiver = BuglyBroadcastReceiver.f();
        receiver.d("android.net.conn.CONNECTIVITY_CHANGE");
        receiver.g(context);
        f0_2.c().e(1004, --initCount);
    }

    @Override
    public void onStrategyUpdate(StrategyBean strategyBean) {
        // Null strategies are ignored, and an update is dropped when o6.c_2.a() returns no crash
        // manager.
        if (strategyBean == null) {
            return;
        }
        o6.c_2 crashManager = o6.c_2.a();
        if (crashManager != null) {
            crashManager.d(strategyBean);
        }
    }
}
