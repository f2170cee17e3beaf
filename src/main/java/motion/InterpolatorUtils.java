/*
 * Shared interpolator instances for animations plus linear blend helpers that map a fraction to a
 * value between two endpoints.
 */
package motion;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public class InterpolatorUtils {
    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();
    public static final TimeInterpolator easeInOutInterpolator = new FastOutSlowInInterpolator();
    public static final TimeInterpolator easeInInterpolator = new FastOutLinearInInterpolator();
    public static final TimeInterpolator easeOutInterpolator = new LinearOutSlowInInterpolator();
    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * Fractions outside 0 to 1 extrapolate; lerp(10, 20, 0.25) gives 12.5 and fraction 1.5 gives
     * 25.
     */
    public static float lerp(float start, float end, float fraction) {
        return start + (fraction * (end - start));
    }

    /**
     * Rounds only the offset: lerpRounded(0, 10, 0.35) gives 0 + round(3.5) = 4.
     */
    public static int lerpRounded(int start, int end, float fraction) {
        return start + Math.round(fraction * (end - start));
    }

    // Interpolates between start and end while fraction moves from startFraction to endFraction
    public static float clampedLerp(float start, float end, float startFraction, float endFraction, float fraction) {
        if (fraction < startFraction) {
            return start;
        }
        if (fraction > endFraction) {
            return end;
        }
        // clampedLerp(0, 100, 0.2, 0.6, 0.4) remaps to 0.2 / 0.4 = 0.5 and gives 50; startFraction
        // must be below endFraction, since equal bounds with fraction on them divide 0 by 0 and
        // give NaN.
        return lerp(start, end, (fraction - startFraction) / (endFraction - startFraction));
    }
}
