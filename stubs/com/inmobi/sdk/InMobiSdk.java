// Stand-in for the InMobi SDK entry point (ads are not rebuilt): initialising it loads no ad.
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public class InMobiSdk {
    public static void init(Context context, String accountId, JSONObject consent) {
    }
}
