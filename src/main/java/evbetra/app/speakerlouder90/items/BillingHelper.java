/*
 * Wraps the Play Billing client so that the activity sees only this package's BillingResult and
 * OwnedItem types. The order of calls matters. startSetup connects the client and records success
 * in setupDone. queryInventoryAsync and launchPurchaseFlow both throw until that flag is set. A
 * purchase starts with an asynchronous SKU details query, then the billing flow. The outcome
 * arrives in onPurchasesUpdated, which the builder registers, and reaches the caller through
 * finishPurchase. The pending listener and request code are the only state a flow keeps, so only
 * one flow can run at a time. Every purchase or history record must pass the activity's signature
 * check before it becomes an OwnedItem.
 */
package evbetra.app.speakerlouder90.items;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import evbetra.app.speakerlouder90.utils.PremiumBillingActivity;

import java.util.Collections;
import java.util.List;

/**
 * In-app billing over Play Billing: set up, the inventory of owned items and the purchase flow.
 * Only purchases whose signature checks against the given public key are accepted.
 */
public class BillingHelper {
    /**
     * Used both as the query type and as the group of every OwnedItem built here.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final PremiumBillingActivity activity;
    private final String base64PublicKey;
    /**
     * Read once in the constructor. An account added later is not seen by this helper, so
     * startSetup keeps answering 3.
     */
    private final boolean hasGoogleAccount;
    private boolean inventoryLoaded;
    private BillingClient billingClient;
    /**
     * True only after a connection reported code 0. A disconnect clears it, and nothing here
     * reconnects, so later queries throw until startSetup is called again.
     */
    private boolean setupDone;
    /**
     * While non-null, a purchase flow is in progress. launchPurchaseFlow refuses a second flow,
     * and handleActivityResult matches only in this state.
     */
    private PurchaseFinishedListener purchaseListener;
    /**
     * Holds -1 whenever no flow is pending. finishPurchase resets it to -1.
     */
    private int purchaseRequestCode = -1;

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, ItemRegistry inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, OwnedItem purchase);
    }

    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    public BillingHelper(PremiumBillingActivity activity, String base64PublicKey) {
        this.activity = activity;
        this.base64PublicKey = base64PublicKey;
        this.hasGoogleAccount = AccountManager.get(activity).getAccountsByType("com.google").length > 0;
    }

    public boolean getHasGoogleAccount() {
        return hasGoogleAccount;
    }

    public boolean getInventoryLoaded() {
        return inventoryLoaded;
    }

    /**
     * Without a Google account on the device billing is unavailable (response 3).
     */
    public void startSetup(final SetupFinishedListener listener) {
        if (!hasGoogleAccount) {
            listener.onSetupFinished(new BillingResult(3, "No Google account on this device"));
            return;
        }
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this::onPurchasesUpdated)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
                // The flag is set before the listener runs, so the listener can call
                // queryInventoryAsync straight away.
                setupDone = result.getResponseCode() == 0;
                listener.onSetupFinished(toResult(result));
            }

            @Override
            public void onBillingServiceDisconnected() {
                setupDone = false;
            }
        });
    }

    public void queryInventoryAsync(final InventoryFinishedListener listener) throws BillingException {
        checkSetupDone();
        // Reads the purchase history, not the current purchases. Each record whose signature
        // checks becomes an OwnedItem with its SKU as both name and SKU. A record that fails the
        // check is left out without any report.
        billingClient.queryPurchaseHistoryAsync(ITEM_TYPE_INAPP, (result, records) -> {
            ItemRegistry inventory = new ItemRegistry();
            if (records != null) {
                for (PurchaseHistoryRecord record : records) {
                    if (isSigned(record.getOriginalJson(), record.getSignature())) {
                        inventory.addEntry(new OwnedItem(record.getSku(), ITEM_TYPE_INAPP, record.getSku()));
                    }
                }
            }
            // The flag follows the response code even when some records were dropped. A null
            // record list with code 0 still counts as loaded, with an empty inventory.
            inventoryLoaded = result.getResponseCode() == 0;
            listener.onQueryInventoryFinished(toResult(result), inventory);
        });
    }

    public void launchPurchaseFlow(final Activity flowActivity, final String sku, int requestCode,
                                   PurchaseFinishedListener listener, String extraData) throws BillingException {
        checkSetupDone();
        if (purchaseListener != null) {
            throw new BillingException("A purchase flow is already in progress");
        }
        // Stored before the asynchronous query, so handleActivityResult can already recognise this
        // request code.
        purchaseListener = listener;
        purchaseRequestCode = requestCode;
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(sku))
                .setType(ITEM_TYPE_INAPP)
                .build();
        // If the list is null or holds no entry for this SKU, the flow ends with response 4.
        // finishPurchase then clears the pending state, so a new flow can start.
        billingClient.querySkuDetailsAsync(params, (result, detailsList) -> {
            if (detailsList != null) {
                for (SkuDetails details : detailsList) {
                    if (sku.equals(details.getSku())) {
                        billingClient.launchBillingFlow(flowActivity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
                        return;
                    }
                }
            }
            finishPurchase(new BillingResult(4, "Item unavailable: " + sku), null);
        });
    }

    /**
     * Returns whether the result belongs to the purchase flow in progress.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return purchaseListener != null && requestCode == purchaseRequestCode;
    }

    public void dispose() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
        // After dispose, checkSetupDone throws until startSetup runs again. A pending listener is
        // dropped without being called.
        billingClient = null;
        setupDone = false;
        purchaseListener = null;
    }

    private void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List<Purchase> purchases) {
        // A non-zero code, a user cancel for example, or a null list ends the flow with the
        // library's own code and no item.
        if (result.getResponseCode() != 0 || purchases == null) {
            finishPurchase(toResult(result), null);
            return;
        }
        for (Purchase purchase : purchases) {
            if (isSigned(purchase.getOriginalJson(), purchase.getSignature())) {
                finishPurchase(toResult(result), new OwnedItem(purchase.getSku(), ITEM_TYPE_INAPP, purchase.getSku()));
            } else {
                // A purchase whose signature fails to check ends the flow with response 6 and no
                // item.
                finishPurchase(new BillingResult(6, "Signature verification failed for " + purchase.getSku()), null);
            }
        }
    }

    private void finishPurchase(BillingResult result, OwnedItem purchase) {
        // The listener is read and cleared before it is called. The callback can therefore start
        // another flow without hitting "already in progress".
        PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        purchaseRequestCode = -1;
        if (listener != null) {
            listener.onPurchaseFinished(result, purchase);
        }
    }

    /**
     * A key that does not decode verifies nothing.
     */
    private boolean isSigned(String signedData, String signature) {
        try {
            // An IllegalArgumentException thrown during verification counts as unverified rather
            // than escaping to the billing callbacks.
            return activity.verifyPurchaseData(base64PublicKey, signedData, signature);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void checkSetupDone() throws BillingException {
        if (!setupDone) {
            throw new BillingException("Billing is not set up");
        }
    }

    private static BillingResult toResult(com.android.billingclient.api.BillingResult result) {
        return new BillingResult(result.getResponseCode(), result.getDebugMessage());
    }
}
