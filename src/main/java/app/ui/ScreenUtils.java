/*
 * Static helpers for Android screen work: density-based unit conversion, full-screen toggling,
 * gated logging, a global click throttle, display size queries, font-metric heights,
 * layout-parameter builders, pressed-state drawables, and keyboard and focus helpers.
 * initScreenMetrics fills the shared density fields that dpToPx, dpToPxInt and spToPx read, so it
 * must run before them; until it does, those methods return 0. logInfo and logError write only
 * while the loggable flag is true, and other classes in the package log through them.
 */
package app.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ScreenUtils {
    public static final int sdkVersion=Build.VERSION.SDK_INT;
    /**
     * Gate for logInfo and logError; while it is false, every log call here is dropped.
     */
    private static boolean loggable=false;
    private static float screenDpi;
    public static float density;
    private static float scaledDensity;
    /**
     * Time in milliseconds of the last accepted click; -1 means no click has been accepted yet.
     */
    private static long lastClickTime=-1l;

    @TargetApi(21)
    public static int getStatusBarHeight(Window window) {
        return 0;
    }

    public static void setFullScreen(Activity activity,boolean full){
        // Full mode hides the status and navigation bars with sticky immersive flags, so bars
        // swiped into view hide again. It also lays content out behind translucent bars.
        if(full){
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            |View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE
                            |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        else{
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_VISIBLE);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    public static void logInfo(String str){
        if(loggable){
            Log.i("cllog",str);
        }
    }
    public static void logError(String str,Exception ex){
        if(loggable){
            Log.e("cllog",str,ex);
        }
    }
    /**
     * Multiplies by the density stored in initScreenMetrics, so 10 dp at density 3.0 gives 30 px.
     * dpToPxInt truncates the result: 10.5 dp at density 1.5 gives 15, from 15.75.
     */
    public static float dpToPx(float dp){return (density*dp);}

    public static int dpToPxInt(float dp){return (int)(density*dp);}

    /**
     * One throttle is shared by every caller. The first call passes, and later calls pass only
     * when more than 1200 ms have gone by since the last accepted click; rejected calls don't move
     * the mark. With a click accepted at 1000 ms, a call at 2000 ms is refused and one at 2201 ms
     * passes.
     */
    public static boolean isClickAllowed(){
        if(lastClickTime<0){
            lastClickTime=System.currentTimeMillis();
            return true;
        }
        long ci=System.currentTimeMillis();
        if(ci>(lastClickTime+1200)){
            lastClickTime=ci;
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Reads the default display's current metrics in pixels and returns {width, height}.
     */
    public static int[] getScreenSize(Context ctx){
        Display mDisplay = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        mDisplay.getMetrics(dm);
        return new int[]{dm.widthPixels,dm.heightPixels};
    }

    /**
     * FontMetrics.top is negative above the baseline and bottom is positive below it, so this is
     * the top extent minus the bottom extent. For example, top -30 and bottom 8 give 22.
     */
    public static float getFontHeight(Paint paint){
        Paint.FontMetrics fm=paint.getFontMetrics();
        return (-fm.top-fm.bottom);
    }
    /**
     * Half of that value is the offset from a vertical centre to the baseline that centres the
     * top-to-bottom box. With top -30 and bottom 8, drawing at centreY + 11 makes the text span
     * centreY - 19 to centreY + 19.
     */
    public static float getFontHalfHeight(Paint paint){
        Paint.FontMetrics fm=paint.getFontMetrics();
        return ((-fm.top-fm.bottom)/2f);
    }

    /**
     * Margins passed to these builders are in pixels, so convert dp values with dpToPxInt first.
     */
    public static RelativeLayout.LayoutParams newRelativeLayoutParamsWithMargins(
            int width,int height,int left,int top,int right,int bottom){
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(width,height);
        lp.setMargins(left,top,right,bottom);
        return lp;
    }

    public static FrameLayout.LayoutParams newFrameLayoutParams(int width,int height,int gravity){
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(width,height
                ,gravity);
        return lp;
    }

    public static FrameLayout.LayoutParams newFrameLayoutParamsWithMargins(
            int width,int height,int gravity,int left,int top,int right,int bottom){
        FrameLayout.LayoutParams lp=newFrameLayoutParams(width,height,gravity);
        lp.setMargins(left,top,right,bottom);
        return lp;
    }

    public static LinearLayout.LayoutParams newLinearLayoutParams(int width,int height){
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(width,height);
        return lp;
    }

    public static LinearLayout.LayoutParams newWeightedLinearLayoutParams(int width,int height,float weight){
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(width,height
                ,weight);
        return lp;
    }

    public static LinearLayout.LayoutParams newWeightedLinearLayoutParamsWithMargins(
            int width,int height,float weight,int left,int top,int right,int bottom){
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(width,height
                ,weight);
        lp.setMargins(left,top,right,bottom);
        return lp;
    }

    public static LinearLayout.LayoutParams newLinearLayoutParamsWithMargins(
            int width,int height,int left,int top,int right,int bottom){
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(width,height);
        lp.setMargins(left,top,right,bottom);
        return lp;
    }

    public static ViewGroup.LayoutParams newLayoutParams(int width,int height){
        return new ViewGroup.LayoutParams(width,height);
    }

    public static ViewGroup.LayoutParams matchParentLayoutParams(){
        return newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static ViewGroup.LayoutParams wrapContentLayoutParams(){
        return newLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static int getScreenHeight(Context ctx){
        Display mDisplay = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        mDisplay.getMetrics(dm);
        return dm.heightPixels;
    }

    public static int getScreenWidth(Context ctx){
        Display mDisplay = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        mDisplay.getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * A minus sign on a state attribute means the state is not set. The first entry therefore
     * matches only when not pressed and the second only when pressed, so exactly one applies at a
     * time.
     */
    public static StateListDrawable createPressedStateDrawable(Context ctx,int normalRes,int pressedRes){
        StateListDrawable drawable=new StateListDrawable();
        Drawable normal=ctx.getResources().getDrawable(normalRes);
        Drawable pressed=ctx.getResources().getDrawable(pressedRes);
        drawable.addState(new int[]{-android.R.attr.state_pressed},normal);
        drawable.addState(new int[]{android.R.attr.state_pressed},pressed);
        return drawable;
    }

    public static StateListDrawable createPressedStateDrawableFromDrawables(
            Drawable normal,Drawable pressed){
        StateListDrawable drawable=new StateListDrawable();
        drawable.addState(new int[]{-android.R.attr.state_pressed},normal);
        drawable.addState(new int[]{android.R.attr.state_pressed},pressed);
        return drawable;
    }

    /**
     * The view must be attached to a window for its token to refer to that window. The input
     * method service is taken from the application context.
     */
    public static void hideSoftInput(Context ctx,View token){
        InputMethodManager imm = (InputMethodManager)ctx.getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(token.getWindowToken(), 0);
    }

    /**
     * Stores densityDpi, density and scaledDensity for later conversions. It also logs the
     * diagonal in inches as the pixel diagonal over dpi: 1080×1920 at 480 dpi gives about 2203 /
     * 480 ≈ 4.59.
     */
    public static void initScreenMetrics(Context activity){
        Display mDisplay = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        mDisplay.getMetrics(dm);
        screenDpi = dm.densityDpi;// int
        density=dm.density;//float
        scaledDensity=dm.scaledDensity;//float
        int x = dm.widthPixels;
        int y = dm.heightPixels;
        int a=x * x + y * y;
        double b=Math.sqrt(a);
        double inches=b/screenDpi;
        logInfo("screen inches:"+inches+"  density:"+screenDpi);
    }

    /**
     * scaledDensity also includes the user's font-size setting, so sp sizes follow that setting
     * while dp sizes don't.
     */
    public static float spToPx(float sp){
        return (sp*scaledDensity);
    }

    /**
     * Moves focus to the view when it is pressed. The listener returns false, which passes the
     * event on so clicks and other touch handling still run. It replaces any touch listener set
     * earlier.
     */
    public static void makeFocusableOnTouch(final View  target){
        target.setFocusable(true);
        target.setFocusableInTouchMode(true);
        target.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN)
                    target.requestFocus();
                return false;
            }
        });
    }
}
