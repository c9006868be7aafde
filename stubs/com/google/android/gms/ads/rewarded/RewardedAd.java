// Stand-in for Google Mobile Ads SDK's rewarded ad (not served by any registry): loads never fill, so it never shows.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class RewardedAd {

    private static final String TAG = "RewardedAd";

    private final String adUnitId;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Reports "No fill." on the main thread. */
    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        Log.d(TAG, "loadAd " + adUnitId);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(
                    () -> callback.onRewardedAdFailedToLoad(new LoadAdError(3, "No fill.")));
        }
    }

    /** Reports a failure to show unless an ad is loaded. */
    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loaded) {
            if (callback != null) {
                callback.onRewardedAdFailedToShow(0);
            }
            return;
        }
        loaded = false;
        if (callback != null) {
            callback.onRewardedAdOpened();
        }
    }
}
