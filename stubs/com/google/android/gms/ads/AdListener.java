// Stand-in for Google Mobile Ads SDK's ad listener (not served by any registry): no-op callbacks.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError error) {
    }

    /** onAdImpression. */
    public void J() {
    }

    /** onAdLoaded. */
    public void P() {
    }

    /** onAdOpened. */
    public void T() {
    }

    /** onAdClicked. */
    public void x() {
    }

    /** onAdClosed. */
    public void z() {
    }
}
