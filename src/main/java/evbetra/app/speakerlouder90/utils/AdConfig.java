package evbetra.app.speakerlouder90.utils;

/**
 * Ad unit ids. These are placeholders that name no ad account.
 */
public final class AdConfig {

    public static final AdConfig instance = new AdConfig();

    private AdConfig() {
    }

    public final String getInterstitialAdUnitId() {
        return "ca-app-pub-0000000000000000/0000000001";
    }

    public final String getBannerAdUnitId() {
        return "ca-app-pub-0000000000000000/0000000002";
    }

    public final String getRewardedAdUnitId() {
        return "ca-app-pub-0000000000000000/0000000003";
    }
}
