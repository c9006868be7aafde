// Stand-in for Google Play Billing (not served by any registry): connects, but has no SKUs, no purchases, and purchase flows never complete.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    private static final String TAG = "BillingClient";

    /** History returned by queryPurchaseHistoryAsync; only tests set it. */
    private static final List<PurchaseHistoryRecord> seededHistory = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * FOR TESTS ONLY: sets the records that queryPurchaseHistoryAsync returns
     * (a copy is kept); null or empty clears them. The app never calls this.
     */
    public static void setPurchaseHistoryForTest(List<PurchaseHistoryRecord> records) {
        synchronized (seededHistory) {
            seededHistory.clear();
            if (records != null) {
                seededHistory.addAll(records);
            }
        }
    }

    /**
     * FOR TESTS ONLY: synchronously calls the builder's PurchasesUpdatedListener
     * with the given result and purchases. The app never calls this.
     */
    public void deliverPurchasesForTest(BillingResult result, List<Purchase> purchases) {
        if (purchasesListener != null) {
            purchasesListener.onPurchasesUpdated(result, purchases);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(0, "OK")));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /** Answers OK with no SKU details. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        mainHandler.post(() -> listener.onSkuDetailsResponse(
                new BillingResult(0, "OK"), new ArrayList<>()));
    }

    /** Answers OK with a copy of the seeded history (empty unless a test seeded it). */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> copy;
        synchronized (seededHistory) {
            copy = new ArrayList<>(seededHistory);
        }
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(new BillingResult(0, "OK"), copy));
    }

    /** Starts a flow that never completes: reports "User canceled" to the purchases listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.d(TAG, "launchBillingFlow");
        if (purchasesListener != null) {
            mainHandler.post(() -> purchasesListener.onPurchasesUpdated(
                    new BillingResult(1, "User canceled"), null));
        }
        return new BillingResult(0, "OK");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(0, "OK")));
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
