// Stand-in for Google Mobile Ads, an ad service that no registry here serves: there is no ad
// server, so initialising only logs the app id.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
        Log.i("MobileAds", "Initialized for " + applicationId);
    }
}
