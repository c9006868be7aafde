/*
 * Loads and shows ads for users without the premiumpass preference. It keeps one interstitial in a
 * static field, shared by every instance, and builds banner views on demand. The interstitial is
 * created on the first load or show with that call's context, and a request goes out only when the
 * ad is neither loaded nor loading. Closing it starts the next load, so a later show finds an ad
 * ready. A show with a callback swaps in a listener that reports the close and then puts the plain
 * listener back. Instances come from Companion.getSharedInstance, which creates one lazily.
 */
package evbetra.app.speakerlouder90.utils;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import evbetra.app.speakerlouder90.LoudlyApp;

public final class AdManager {
    /**
     * Static, so the same ad object and its listener are used by whichever instance is called.
     */
    private static InterstitialAd interstitialAd;

    private static AdManager sharedInstance;
    public static final AdManagerFactory Companion = new AdManagerFactory();

    /**
     * Returns null until Companion.getSharedInstance or setSharedInstance has stored an instance.
     */
    public final static AdManager getSharedInstance() {
        return sharedInstance;
    }

    public final static void setSharedInstance(AdManager adManager) {

        sharedInstance = adManager;
    }

    public interface InterstitialCallback {
        void onFinished();
    }

    /**
     * The context is used only when the ad object is first built; later calls ignore it.
     */
    private final void initInterstitial(Context context) {
        log("initInterstitial : isNull =" + (interstitialAd == null));
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(AdConfig.instance.getInterstitialAdUnitId());
            setInterstitialListener(context);
        }
    }

    /**
     * A missing app or prefs leaves premium null, which counts as not premium, so ads are shown.
     */
    private final boolean isPremium() {
        LoudlyApp app = LoudlyApp.getInstance();
        SessionManager prefs;
        Boolean premium;
        if (app != null && (prefs = app.getPrefs()) != null) {
            premium = prefs.getBoolean("premiumpass", false);
        } else {
            premium = null;
        }
        log("isPremium : premium = " + premium);
        return Boolean.TRUE.equals(premium);
    }

    /**
     * Writes to logcat and to the Crashlytics log, so these lines travel with crash reports.
     */
    private final void log(String str) {
        Log.e("AdMobManager", str);

        FirebaseCrashlytics.getInstance().log("E/AdMobManager: " + str);
    }

    /**
     * The plain listener only logs events and reloads after a close. It is set when the ad object
     * is created and again after each callback show.
     */
    private final void setInterstitialListener(final Context context) {
        log("setInterstitialListener");
        AdListener listener = new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {

                log("setInterstitialListener : onAdFailedToLoad : code =" + loadAdError.getCode() + " : message =" + loadAdError.getMessage());
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdImpression() {

                log("setInterstitialListener : onAdImpression");
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {

                log("setInterstitialListener : onAdLoaded");
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {

                log("setInterstitialListener : onAdOpened");
                super.onAdOpened();
            }

            @Override
            public void onAdClicked() {

                log("setInterstitialListener : onAdClicked");
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                log("setInterstitialListener : onAdClosed");
                super.onAdClosed();
                // Reloading on close keeps an ad ready for the next show.
                loadInterstitial(context);
            }
        };
        if (interstitialAd != null) {
            interstitialAd.setAdListener(listener);
        }
    }

    private final void setInterstitialListenerWithCallback(final Context context, final InterstitialCallback interstitialCallback) {
        log("setInterstitialListener");
        AdListener listener = new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {

                log("setInterstitialListener : onAdFailedToLoad : code =" + loadAdError.getCode() + " : message =" + loadAdError.getMessage());
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdImpression() {

                log("setInterstitialListener : onAdImpression");
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {

                log("setInterstitialListener : onAdLoaded");
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {

                log("setInterstitialListener : onAdOpened");
                super.onAdOpened();
            }

            @Override
            public void onAdClicked() {

                log("setInterstitialListener : onAdClicked");
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                log("setInterstitialListener : onAdClosed");
                super.onAdClosed();
                // Order matters here. The caller is told first. Then the plain listener replaces
                // this one, so later shows do not call this callback again. Then the next ad is
                // requested.
                interstitialCallback.onFinished();
                setInterstitialListener(context);
                loadInterstitial(context);
            }
        };
        if (interstitialAd != null) {
            interstitialAd.setAdListener(listener);
        }
    }

    /**
     * Reads the same preference as isPremium, the other way round.
     */
    private final boolean shouldLoadAds() {
        LoudlyApp app = LoudlyApp.getInstance();
        SessionManager prefs = (app == null) ? null : app.getPrefs();
        // True when prefs are missing or the premium flag is false.
        boolean shouldLoad = prefs == null || !prefs.getBoolean("premiumpass", false);
        log("shouldLoad : premium = " + shouldLoad);
        return shouldLoad;
    }

    public static final class AdManagerFactory {

        private AdManagerFactory() {
        }

        /**
         * Creates the instance on the first call and returns the same one afterwards.
         */
        public final AdManager getSharedInstance() {
            if (AdManager.getSharedInstance() == null) {
                AdManager.setSharedInstance(new AdManager());
            }
            return AdManager.getSharedInstance();
        }
    }

    public final void loadInterstitial(Context context) {
        if (!shouldLoadAds()) {
            return;
        }
        initInterstitial(context);
        // initInterstitial has just made sure the ad object exists, so these calls do not
        // dereference null.
        log("loadInterstitial : isLoaded = " + interstitialAd.isLoaded() + " : isLoading = " + interstitialAd.isLoading());
        // A request is sent only when the ad is neither loaded nor loading.
        if (interstitialAd.isLoaded() || interstitialAd.isLoading()) {
            return;
        }
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public final AdView loadBannerAd(Context context, FrameLayout frameLayout, AdSize adSize) {
        log("bannerAd");
        // Premium users get null and the frame is left untouched, so callers must accept a null
        // view.
        if (isPremium()) {
            return null;
        }
        AdListener bannerAdListener = new AdListener() {
            @Override
            public void onAdImpression() {
                AdManager.this.log("bannerAd : onAdImpression");
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {

                log("bannerAd : onAdLoaded");
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {

                log("bannerAd : onAdOpened");
                super.onAdOpened();
            }

            @Override
            public void onAdClicked() {

                log("bannerAd : onAdClicked");
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {

                log("bannerAd : onAdClosed");
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {

                log("bannerAd : onAdFailedToLoad : code =" + loadAdError.getCode() + " : message =" + loadAdError.getMessage());
                super.onAdFailedToLoad(loadAdError);
            }
        };
        // Each call builds a new AdView; the frame's previous children, including any older
        // banner, are removed before it is added.
        AdView adView = new AdView(context);
        adView.setAdSize(adSize);
        adView.setAdUnitId(AdConfig.instance.getBannerAdUnitId());
        adView.setAdListener(bannerAdListener);
        adView.loadAd(new AdRequest.Builder().build());
        frameLayout.removeAllViews();
        frameLayout.addView(adView);
        return adView;
    }

    public final void showInterstitial(Context context) {
        // Premium users get no interstitial.
        if (isPremium()) {
            return;
        }
        initInterstitial(context);
        log("showInterstitial : isLoaded = " + interstitialAd.isLoaded());
        // When no ad is ready, the call only starts a load, so nothing is shown this time.
        if (!interstitialAd.isLoaded()) {
            loadInterstitial(context);
            return;
        }
        interstitialAd.show();
    }

    /**
     * The callback runs at once when the user is premium or no ad is loaded; otherwise it runs
     * when the shown ad closes.
     */
    public final void showInterstitialWithCallback(Context context, InterstitialCallback interstitialCallback) {
        if (isPremium()) {
            interstitialCallback.onFinished();
            return;
        }
        initInterstitial(context);
        log("showInterstitial : isLoaded = " + interstitialAd.isLoaded());
        if (!interstitialAd.isLoaded()) {
            interstitialCallback.onFinished();
            loadInterstitial(context);
            return;
        }
        // The callback listener must be set before show so that the close of this ad reaches it.
        setInterstitialListenerWithCallback(context, interstitialCallback);
        interstitialAd.show();
    }
}
