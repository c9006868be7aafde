// Stand-in for Google Mobile Ads SDK (not served by any registry): initialization only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
        Log.d("MobileAds", "initialize");
    }
}
