/*
 * Adapts the three MAX listener interfaces (full-screen, ad-view and rewarded) onto one
 * MaxAdListener, so a single object can be registered for any of those formats. Each callback does
 * no work of its own: it passes the wrapped listener and the callback's arguments to the matching
 * static AdEventDispatcher method. The wrapped listener is the only state and never changes after
 * construction.
 */
package ads.listener;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import adevents.AdEventDispatcher;

/**
 * MaxAdListener 等回调的代理，将每个回调连同原始监听器转交给 AdEventDispatcher。
 */
public class AdListenerProxy implements MaxAdListener, MaxAdViewAdListener, MaxRewardedAdListener {

    /**
     * 原始监听器
     */
    private final MaxAdListener listener;

    /**
     * @param listener 业务侧监听器
     */
    public AdListenerProxy(MaxAdListener listener) {
        // Kept exactly as given, with no null check, and the same reference goes into every
        // dispatcher call.
        this.listener = listener;
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        AdEventDispatcher.notifyAdClicked(listener, ad);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        AdEventDispatcher.notifyAdDisplayed(listener, ad);
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        AdEventDispatcher.notifyAdHidden(listener, ad);
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        AdEventDispatcher.notifyAdDisplayFailed(listener, ad, error);
    }

    /**
     * MaxAdViewAdListener 回调实现
     */

    @Override
    public void onAdExpanded(MaxAd ad) {
        // The wrapped listener reaches the dispatcher typed only as MaxAdListener, here and for
        // the rewarded callbacks below.
        AdEventDispatcher.notifyAdExpanded(listener, ad);
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        AdEventDispatcher.notifyAdCollapsed(listener, ad);
    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
        AdEventDispatcher.notifyRewardedVideoStarted(listener, ad);
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
        AdEventDispatcher.notifyRewardedVideoCompleted(listener, ad);
    }

    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
        // The reward object is forwarded with the ad; it is not read or changed here.
        AdEventDispatcher.notifyUserRewarded(listener, ad, reward);
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        AdEventDispatcher.notifyAdRevenuePaid(listener, ad);
    }
}
