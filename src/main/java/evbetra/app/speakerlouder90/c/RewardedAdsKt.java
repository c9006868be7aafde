/*
 * Keeps one rewarded ad on the activity. A new ad is created and loaded only when none is held or
 * the held one has not finished loading, and load results are only logged. premiumPopup reads the
 * ad's loaded state to decide whether the reward option is shown.
 */
package evbetra.app.speakerlouder90.c;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import evbetra.app.speakerlouder90.activities.MainActivity;
import evbetra.app.speakerlouder90.utils.AdConfig;

public final class RewardedAdsKt {
    public static final void loadRewardedAd(final MainActivity loadRewardedAd) {
        // An ad that is already loaded is kept. One that is still loading or failed is replaced by
        // a fresh request.
        if (loadRewardedAd.getRewardedAd() != null) {
            RewardedAd rewardedAd = loadRewardedAd.getRewardedAd();
            if (rewardedAd.isLoaded()) {
                return;
            }
        }
        loadRewardedAd.setRewardedAd(new RewardedAd(loadRewardedAd, AdConfig.instance.getRewardedAdUnitId()));
        RewardedAd rewardedAd2 = loadRewardedAd.getRewardedAd();
        if (rewardedAd2 != null) {
            // The callbacks only log; callers learn of success by checking isLoaded() on the
            // stored ad.
            rewardedAd2.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                    super.onRewardedAdFailedToLoad(loadAdError);
                    loadRewardedAd.log("onRewardedAdFailedToLoad() " + loadAdError, null);
                }

                @Override
                public void onRewardedAdLoaded() {
                    loadRewardedAd.log("onRewardedAdLoaded()", null);
                }
            });
        }
    }

    public static final void updateAd(MainActivity activity) {
    }
}
