// Stand-in for the AppLovin SDK entry point (ads are not rebuilt): initialising it loads no ad.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    public static void initializeSdk(Context context) {
    }
}
