/*
 * Base class for modules that own SQLite tables: subclasses name their tables and supply an
 * initialisation hook. Both schema-version callbacks rebuild those tables by dropping each one and
 * then calling createTables(), ignoring the version numbers.
 */
package app.crash;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.bugly.crashreport.common.strategy.StrategyBean;

import app.crash.a_2;

import q6.p0_2;

public abstract class CrashModuleBase {
    public String moduleName;
    public String moduleTag;
    public int moduleId;

    public abstract String[] getTableNames();

    public abstract void initModule(Context context, boolean debug, a_2 options);

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any failure, including a table name that breaks the SQL, is caught here; the stack trace
        // is printed only when p0_2.g returns false for it.
        try {
            if (getTableNames() == null) {
                return;
            }
            // getTableNames() is called a second time here, and each returned name gets DROP TABLE
            // IF EXISTS; an empty array drops nothing but still reaches createTables().
            for (String str : getTableNames()) {
                db.execSQL("DROP TABLE IF EXISTS " + str);
            }
            createTables(db);
        } catch (Throwable th) {
            if (!p0_2.g(th)) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Does nothing by default, so unless a subclass overrides it, an upgrade or downgrade leaves
     * the dropped tables absent.
     */
    public void createTables(SQLiteDatabase db) {
    }

    public void onStrategyUpdate(StrategyBean strategyBean) {
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Same drop-and-recreate as onDowngrade; the version arguments play no part.
        try {
            if (getTableNames() == null) {
                return;
            }
            for (String str : getTableNames()) {
                db.execSQL("DROP TABLE IF EXISTS " + str);
            }
            createTables(db);
        } catch (Throwable th) {
            if (!p0_2.g(th)) {
                th.printStackTrace();
            }
        }
    }
}
