// Stand-in for AppLovin MAX's ad listener (ads are not rebuilt): the callbacks ads/listener/AdListenerProxy forwards.
package com.applovin.mediation;

public interface MaxAdListener {
    void onAdClicked(MaxAd ad);

    void onAdDisplayed(MaxAd ad);

    void onAdHidden(MaxAd ad);

    void onAdDisplayFailed(MaxAd ad, MaxError error);

    void onAdRevenuePaid(MaxAd ad);
}
