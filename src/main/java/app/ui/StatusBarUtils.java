/*
 * Sets the status bar colour, transparency and icon tint for an activity, choosing between
 * reflective ROM-specific hooks and standard decor-view flags. setStatusBarDarkMode looks up the
 * ROM type once, caches it in Config.NOT_SET and dispatches to one of three private helpers. The
 * two reflective helpers swallow any exception, so a device without the expected hidden members
 * just stops at the failing step.
 */
package app.ui;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtils {
    /**
     * Takes an Activity or a Window and ignores anything else. It passes the dark-mode flag read
     * from a hidden layout-params class to the window's hidden setExtraFlags(value, mask): the
     * flag itself sets the bit, and 0 under the same mask clears it.
     */
    private static void setMiuiDarkStatusBar(Object param, boolean darkMode) {
        if (param != null) {
            Window window = null;
            if (param instanceof Activity) {
                window = ((Activity) param).getWindow();
            } else if (param instanceof Window) {
                window = (Window) param;
            }
            if (window != null) {
                Class clazz = window.getClass();
                try {
                    Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");

                    // The field is static, so the object passed to getInt is ignored.
                    int darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);
                    Method extraFlagField = clazz.getMethod("setExtraFlags", new Class[]{Integer.TYPE, Integer.TYPE});
                    if (darkMode) {
                        extraFlagField.invoke(window, new Object[]{Integer.valueOf(darkModeFlag), Integer.valueOf(darkModeFlag)});
                    } else {
                        extraFlagField.invoke(window, new Object[]{Integer.valueOf(0), Integer.valueOf(darkModeFlag)});
                    }
                    if (Build.VERSION.SDK_INT >= 23 && RomUtils.isDarkModeSupported()) {
                        if (darkMode) {
                            window.getDecorView().setSystemUiVisibility(9216);
                        } else {
                            window.getDecorView().setSystemUiVisibility(1280);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Picks one of four visibility values from the darkMode and light pair. setSystemUiVisibility
     * replaces all existing flags rather than adding to them.
     */
    private static void setDecorLightStatusBar(Object param, boolean darkMode, boolean light) {
        View decorView = null;
        if (param instanceof Activity) {
            decorView = ((Activity) param).getWindow().getDecorView();
        } else if (param instanceof Window) {
            decorView = ((Window) param).getDecorView();
        }
        if (decorView != null) {
            if (darkMode) {
                if (light) {
                    decorView.setSystemUiVisibility(9216);
                } else {
                    decorView.setSystemUiVisibility(8192);
                }
            } else if (light) {
                decorView.setSystemUiVisibility(1280);
            } else {
                decorView.setSystemUiVisibility(256);
            }
        }
    }

    /**
     * Reads the bit from a static hidden constant, ORs it into meizuFlags for darkMode or masks it
     * out otherwise, then writes the attributes back with setAttributes. For example, flags 4 with
     * bit 2 become 6 for dark and stay 4 for light. Returns true only when every step succeeds.
     */
    private static boolean setMeizuDarkStatusBar(Object param, boolean darkMode) {
        Object result = false;
        if (param != null) {
            Window window = null;
            if (param instanceof Activity) {
                window = ((Activity) param).getWindow();
            } else if (param instanceof Window) {
                window = (Window) param;
            }
            if (window != null) {
                try {
                    WindowManager.LayoutParams layoutParams = window.getAttributes();

                    Field meizuFlagDarkStatusBarIcon = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                    Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                    // Allows the reads and writes even if the fields are not public.
                    meizuFlagDarkStatusBarIcon.setAccessible(true);
                    meizuFlags.setAccessible(true);

                    int darkIconFlag = meizuFlagDarkStatusBarIcon.getInt((Object) null);
                    int flag = meizuFlags.getInt(layoutParams);
                    if (darkMode) {
                        flag |= darkIconFlag;
                    } else {
                        flag &= ~darkIconFlag;
                    }
                    meizuFlags.setInt(layoutParams, flag);
                    window.setAttributes(layoutParams);
                    result = true;
                } catch (Exception e) {
                }
            }
        }
        return (boolean) result;
    }

    /**
     * Does nothing below API 23. Type 2 uses decor flags above API 23 and setMeizuDarkStatusBar on
     * API 23 itself; any type other than 1, 2 or 3 does nothing.
     */
    public static void setStatusBarDarkMode(Activity activity, boolean darkMode, boolean light) {
        if (Build.VERSION.SDK_INT >= 23) {
            // The ROM type is looked up once and cached
            if (Config.NOT_SET == -1) {
                Config.NOT_SET = RomUtils.getRomType();
            }
            switch (Config.NOT_SET) {
                case 1:
                    setMiuiDarkStatusBar(activity, darkMode);
                    return;
                case 2:
                    if (Build.VERSION.SDK_INT > 23) {
                        setDecorLightStatusBar(activity, darkMode, light);
                    } else {
                        setMeizuDarkStatusBar(activity, darkMode);
                    }
                    return;
                case 3:
                    setDecorLightStatusBar(activity, darkMode, light);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * color is a resource id, resolved through getResources. Clearing the translucent flag and
     * enabling system-bar drawing come first, because the bar colour is not drawn otherwise.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(color));
        }
    }

    /**
     * API 19 and 20 get a window flag through setFlags, using the same value as the mask, instead
     * of a colour.
     */
    public static void makeStatusBarTransparent(Activity activity) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0);
            window.getDecorView().setSystemUiVisibility(1280);
        } else if (Build.VERSION.SDK_INT >= 19) {
            activity.getWindow().setFlags(67108864, 67108864);
        }
    }
}
