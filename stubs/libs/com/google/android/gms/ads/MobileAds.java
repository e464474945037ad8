// Stand-in for Google Mobile Ads' MobileAds: no ad service; initialization only records the app id.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    private static String appId;

    public static void initialize(Context context, String applicationCode) {
        appId = applicationCode;
        Log.i("Ads", "Initialized for " + applicationCode + " (no ad service in this build)");
    }

    public static String getApplicationCode() {
        return appId;
    }
}
