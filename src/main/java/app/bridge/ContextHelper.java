/*
 * launch does nothing for a null context; otherwise it registers the CrashModule singleton with
 * CrashSetup, then initializes CrashSetup with the context, name and audio flag. prepare is empty.
 */
package app.bridge;

import android.content.Context;

import app.crash.CrashModule;
import app.crash.CrashSetup;

public class ContextHelper {
  public static void prepare(Context ctx) {
  }

  public static void launch(Context ctx, String name, boolean audio) {
    if (ctx == null) {
      return;
    }
    CrashSetup.register(CrashModule.getInstance());
    CrashSetup.init(ctx, name, audio, null);
  }
}
