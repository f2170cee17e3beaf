/*
 * Static forwarders with no state of their own. Each takes the listener as a MaxAdListener and
 * checks it before calling. The five callbacks every MaxAdListener has are passed on to any
 * non-null listener. Expanded and collapsed reach only a MaxAdViewAdListener. The rewarded-video
 * callbacks reach only a MaxRewardedAdListener. A callback a listener can't take is dropped
 * without error.
 */
package adevents;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

/**
 * Hands each ad callback that AdListenerProxy receives on to the wrapped listener, when that
 * listener takes callbacks of that kind.
 */
public class AdEventDispatcher {

    /**
     * A null listener drops the callback, so callers need no check of their own.
     */
    public static void notifyAdClicked(MaxAdListener listener, MaxAd ad) {
        if (listener != null) listener.onAdClicked(ad);
    }

    public static void notifyAdDisplayed(MaxAdListener listener, MaxAd ad) {
        if (listener != null) listener.onAdDisplayed(ad);
    }

    public static void notifyAdHidden(MaxAdListener listener, MaxAd ad) {
        if (listener != null) listener.onAdHidden(ad);
    }

    public static void notifyAdDisplayFailed(MaxAdListener listener, MaxAd ad, MaxError error) {
        if (listener != null) listener.onAdDisplayFailed(ad, error);
    }

    public static void notifyAdRevenuePaid(MaxAdListener listener, MaxAd ad) {
        if (listener != null) listener.onAdRevenuePaid(ad);
    }

    /**
     * instanceof is false for null, so this test also covers a missing listener; a full-screen
     * listener never hears expand or collapse.
     */
    public static void notifyAdExpanded(MaxAdListener listener, MaxAd ad) {
        if (listener instanceof MaxAdViewAdListener) ((MaxAdViewAdListener) listener).onAdExpanded(ad);
    }

    public static void notifyAdCollapsed(MaxAdListener listener, MaxAd ad) {
        if (listener instanceof MaxAdViewAdListener) ((MaxAdViewAdListener) listener).onAdCollapsed(ad);
    }

    /**
     * The three rewarded callbacks below follow the same pattern against MaxRewardedAdListener.
     */
    public static void notifyRewardedVideoStarted(MaxAdListener listener, MaxAd ad) {
        if (listener instanceof MaxRewardedAdListener) ((MaxRewardedAdListener) listener).onRewardedVideoStarted(ad);
    }

    public static void notifyRewardedVideoCompleted(MaxAdListener listener, MaxAd ad) {
        if (listener instanceof MaxRewardedAdListener) ((MaxRewardedAdListener) listener).onRewardedVideoCompleted(ad);
    }

    public static void notifyUserRewarded(MaxAdListener listener, MaxAd ad, MaxReward reward) {
        if (listener instanceof MaxRewardedAdListener) ((MaxRewardedAdListener) listener).onUserRewarded(ad, reward);
    }
}
