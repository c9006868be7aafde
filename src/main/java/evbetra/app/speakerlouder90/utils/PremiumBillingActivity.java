/*
 * Connects a shared billing client, checks whether the single lifetime in-app product is owned,
 * and records the result in the app's SessionManager as a "premiumpass" flag plus a
 * "premium_price" string. onCreate builds the static client once. When setup finishes, the state
 * listener fetches product details and then the purchase history, whose listener sets the flag and
 * calls updateUI. New purchases arrive through the purchases-updated listener and go to
 * handlePurchase, where they are checked against an embedded RSA key and then acknowledged.
 * onResume replays any stored flag into updateUI, and every step logs to Logcat and Crashlytics.
 */
package evbetra.app.speakerlouder90.utils;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import evbetra.app.speakerlouder90.LoudlyApp;
import evbetra.app.speakerlouder90.R;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class PremiumBillingActivity extends AppCompatActivity {
    /**
     * Static, so one client is shared by every instance of this activity and its subclasses.
     * onCreate builds it only while it is null, so the activity and listeners passed to the
     * builder are those of the instance that created it.
     */
    private static BillingClient  billingClient;
    /**
     * Gives static-style access to the client; the marker constructor ignores its argument, so
     * null is passed here.
     */
    public  static final Companion companion = new Companion(null);
    /**
     * Assigned in onCreate from the app's prefs and stays null when LoudlyApp has no instance,
     * which is why every write below checks it first.
     */
    private SessionManager premiumStore;

    /**
     * Used by decodePublicKey to rebuild the key from X.509 bytes; signatureAlgorithm is the one
     * verifySignature checks the purchase JSON with.
     */
    private final String keyAlgorithm = "RSA";
    private final String signatureAlgorithm = "SHA1withRSA";

    /**
     * Details are fetched only on code 0 (OK), but the purchase history is queried whatever code
     * setup returned, as long as a client exists.
     */
    private final BillingClientStateListener billingStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingServiceDisconnected() {
            logError("billingClientStateListener : onBillingServiceDisconnected : Disconnected from the Client", (Throwable) null);
        }

        @Override
        public void onBillingSetupFinished( BillingResult billingResult) {
            logError("billingClientStateListener : responseCode = " + billingResult.getResponseCode(), (Throwable) null);
            if (billingResult.getResponseCode() == 0) {
                // A single space has length 1 and matches no SKU, so this call only refreshes the
                // stored price and never starts a purchase flow; a failed query still reaches the
                // message branch because the length is above zero.
                queryProductDetailsFor(PremiumBillingActivity.this, " ");
            }
            if (billingClient != null) {
                // Also runs after a failed setup, so codes such as -1 or 2 end up in the history
                // listener's toast branches.
                billingClient.queryPurchaseHistoryAsync("inapp", getPurchaseHistoryListener());
            }
        }
    };

    /**
     * On code 0 the flag is recomputed from scratch. Code -1 (SERVICE_DISCONNECTED) and code 2
     * (SERVICE_UNAVAILABLE) show localized messages, and any other code shows the debug message
     * with the code.
     */
    private final PurchaseHistoryResponseListener purchaseHistoryListener = new PurchaseHistoryResponseListener() {
        @Override
        public final void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
            PremiumBillingActivity activity = PremiumBillingActivity.this;
            activity.logError("purchaseHistoryResponseListener = " + billingResult.getResponseCode(), (Throwable) null);
            int responseCode = billingResult.getResponseCode();
            if (responseCode == 0) {
                // Starts false, so a null or empty history writes false and clears an earlier
                // true.
                boolean hasLifetimePass = false;
                if (list != null && !list.isEmpty()) {
                    for (PurchaseHistoryRecord record : list) {
                        activity.logError("purchaseHistoryResponseListener : Already Purchased : id = " + record.getSku(), (Throwable) null);
                        if ("com.smoothmobile.loudvolumeboost.lifetimepass".equals(record.getSku())) {
                            hasLifetimePass = true;
                        }
                    }
                }
                SessionManager store = getPremiumStore(activity);
                if (store != null) {
                    // Example: a history holding only another SKU stores false; one holding the
                    // lifetime SKU stores true.
                    store.putBoolean("premiumpass", hasLifetimePass);
                }
                activity.updateUI(hasLifetimePass);
            } else if (responseCode == -1) {
                showMessageFor(activity, activity.getString(R.string.e_google_account));
            } else if (responseCode == 2) {
                showMessageFor(activity, activity.getString(R.string.e_internet));
            } else {
                showMessageFor(activity, billingResult.getDebugMessage() + " ResponseCode " + billingResult.getResponseCode());
            }
        }
    };


    protected final PurchaseHistoryResponseListener getPurchaseHistoryListener() {
        return this.purchaseHistoryListener;
    }

    /**
     * Code 0 sends each purchase to handlePurchase. Code 7 (ITEM_ALREADY_OWNED) grants premium
     * without a signature check. Any other non-zero code is only logged.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public final void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            PremiumBillingActivity activity = PremiumBillingActivity.this;
            activity.logError("purchasesUpdatedListener : responseCode = " + billingResult.getResponseCode(), (Throwable) null);
            int responseCode = billingResult.getResponseCode();
            if (responseCode != 0) {
                if (responseCode == 7) {
                    SessionManager store = getPremiumStore(PremiumBillingActivity.this);
                    if (store != null) {
                        // The flag is set true before the list is inspected, so premium is granted
                        // even when the list is null.
                        store.putBoolean(
                                "premiumpass",
                                true
                        );
                    }
                    PremiumBillingActivity.this.updateUI(true);
                    if (list != null) {
                        for (Purchase purchase : list) {
                            if ("com.smoothmobile.loudvolumeboost.lifetimepass".equals(purchase.getSku())) {
                                // acknowledgePurchase returns early for an already acknowledged
                                // purchase, so this sends a request only when one is needed.
                                PremiumBillingActivity.acknowledgePurchaseFor(PremiumBillingActivity.this, purchase);
                            }
                        }
                    }
                }
            } else if (list != null) {
                for (Purchase updatedPurchase : list) {
                    PremiumBillingActivity target = PremiumBillingActivity.this;
                    PremiumBillingActivity.processPurchaseFor(target, updatedPurchase);
                }
            }
        }
    };

    public static final BillingClient getBillingClient() {
        return billingClient;
    }

    /**
     * Each static ...For helper only forwards to the matching private instance method of the given
     * activity; the anonymous listeners call them with PremiumBillingActivity.this.
     */
    public static final void processPurchaseFor( PremiumBillingActivity premiumBillingActivity, Purchase purchase ) {
        premiumBillingActivity.handlePurchase(purchase);
    }

    public static final void startBillingFlowFor( PremiumBillingActivity premiumBillingActivity, SkuDetails skuDetails ) {
        premiumBillingActivity.launchBillingFlow(skuDetails);
    }

    public static final void showMessageFor(PremiumBillingActivity premiumBillingActivity, String str) {
        premiumBillingActivity.showToast(str);
    }

    public static final void queryProductDetailsFor(PremiumBillingActivity billingActivity, String productId) {
        billingActivity.queryProductDetails(productId);
    }

    /**
     * Returns null before onCreate has run or when the app provided no prefs.
     */
    public static final SessionManager getPremiumStore( PremiumBillingActivity premiumBillingActivity ) {
        return premiumBillingActivity.premiumStore;
    }

    public static final void acknowledgePurchaseFor( PremiumBillingActivity premiumBillingActivity, Purchase purchase ) {
        premiumBillingActivity.acknowledgePurchase(purchase);
    }

    /**
     * Sends an acknowledgement only for an unacknowledged purchase and only while a client exists;
     * the response is logged and not acted on.
     */
    private final void acknowledgePurchase(Purchase purchase) {
        logError("acknowledgePurchase", (Throwable) null);
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams.Builder paramsBuilder = AcknowledgePurchaseParams.newBuilder();
            paramsBuilder.setPurchaseToken(purchase.getPurchaseToken());
            AcknowledgePurchaseParams params = paramsBuilder.build();
            if (billingClient != null) {
                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public final void onAcknowledgePurchaseResponse(BillingResult acknowledgeResult) {
                        logError("acknowledgeNonConsumablePurchasesAsync response is " + acknowledgeResult.getDebugMessage(), (Throwable) null);
                    }
                });
            }
        }
    }

    /**
     * Only starts the purchase screen; the outcome arrives later through purchasesUpdatedListener,
     * not through the result logged here.
     */
    private final void launchBillingFlow( SkuDetails skuDetails) {
        logError(("launchBillingFlow : id = " + skuDetails.getSku()), (Throwable) null);
        BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
        flowBuilder.setSkuDetails(skuDetails);
        BillingFlowParams flowParams = flowBuilder.build();
        // The activity is passed because it hosts the purchase screen; with no client the logged
        // code is null.
        BillingResult flowResult = billingClient != null ? billingClient.launchBillingFlow(this, flowParams) : null;
        logError(("launchBillingFlow : responseCode = " + (flowResult != null ? flowResult.getResponseCode() : null)), (Throwable) null);
    }

    private final void showToast( String str) {
        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
    }

    /**
     * str is either the SKU to buy or a non-matching value that only refreshes the price; the
     * query always asks for the single lifetime SKU as an in-app product.
     */
    private final void queryProductDetails( String str) {
        logError(("productDetail : launchBillingFlowID = " + str), (Throwable) null);
        List<String> skuList = Collections.singletonList("com.smoothmobile.loudvolumeboost.lifetimepass");
        SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
        paramsBuilder.setSkusList(skuList);
        paramsBuilder.setType("inapp");
        if (billingClient != null) {
            billingClient.querySkuDetailsAsync(paramsBuilder.build(), new SkuDetailsResponseListener() {
                @Override
                public final void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    PremiumBillingActivity activity = PremiumBillingActivity.this;
                    activity.logError("productDetail : querySkuDetailsAsync : billingResult.responseCode = " + billingResult.getResponseCode(), (Throwable) null);
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == 0) {
                        for (SkuDetails skuDetails : skuDetailsList) {
                            activity.logError("productDetail : querySkuDetailsAsync : OK : id = " + skuDetails.getSku()
                                    + " : price = " + skuDetails.getPrice(), (Throwable) null);
                            if ("com.smoothmobile.loudvolumeboost.lifetimepass".equals(skuDetails.getSku())) {
                                SessionManager store = getPremiumStore(activity);
                                if (store != null) {
                                    // Stores the price as the library formats it for display, not
                                    // as a number.
                                    store.putString("premium_price", skuDetails.getPrice());
                                }
                            }
                            // Example: with str equal to the lifetime SKU, the same entry first
                            // stores its price and then launches the purchase flow.
                            if (str.length() > 0 && str.equals(skuDetails.getSku())) {
                                startBillingFlowFor(activity, skuDetails);
                            }
                        }
                        return;
                    }
                    // Errors are only shown when a purchase was requested for a specific product
                    if (str.length() <= 0) {
                        return;
                    }
                    String message;
                    if (responseCode == -1) {
                        message = activity.getString(R.string.e_google_account);
                    } else if (responseCode == 2) {
                        message = activity.getString(R.string.e_internet);
                    } else if (responseCode == 7) {
                        message = activity.getString(R.string.e_iap_already_owned);
                    } else {
                        message = billingResult.getDebugMessage() + " ResponseCode " + billingResult.getResponseCode();
                    }
                    showMessageFor(activity, message);
                }
            }
            );
        }
    }

    /**
     * State 1 (PURCHASED) grants premium only for the lifetime SKU with a valid signature. State 2
     * (PENDING) and state 0 (UNSPECIFIED_STATE) show a toast, and any other value is ignored.
     */
    private final void handlePurchase( Purchase purchase) {
        logError(("handlePurchase : purchase.purchaseState : " + purchase.getPurchaseState()), (Throwable) null);
        int purchaseState = purchase.getPurchaseState();
        if (purchaseState != 0) {
            if (purchaseState == 1) {
                // A purchased item with another SKU or a failed signature is dropped, leaving only
                // the log lines written during verification.
                if ("com.smoothmobile.loudvolumeboost.lifetimepass".equals(purchase.getSku()) && isPurchaseValid(purchase)) {
                    SessionManager store = this.premiumStore;
                    if (store != null) {
                        store.putBoolean("premiumpass", true);
                    }
                    updateUI(true);
                    // The flag is stored and the UI updated before the acknowledgement is sent;
                    // the acknowledgement result does not affect either.
                    acknowledgePurchase(purchase);
                }
            } else if (purchaseState != 2) {
                return;
            } else {
                showToast("Purchase PENDING");
            }
        } else {
            showToast("Purchase UNSPECIFIED_STATE");
        }
    }

    private final boolean isPurchaseValid( Purchase purchase) {
        // Checks the purchase's original JSON against its signature using the embedded base64
        // X.509 public key, which is decoded again on every call.
        return verifyPurchaseData("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAplIhbN0zcHJ/By/UGbmtDLGQJteQWsjzm9rncX0akBXrGiq6JWefra3wG2FoOMgX84tGAD17dpXPmszq0JzBfp6Md2i3QWVHbuqlaHdXReE5rsuJVcOKPdD6xITKc0ic+eWsgvw4YLUlWZFZgkslkr9v8HX8IS7syIFWvzd6EPZue/kXcjyQvsRr1NtaV0Sco6ixETT0YYuLPVClNepYzVRQOmG6LdKKWEOX0+KFrzfA/Pe8mm0bw5VjI69h4xaWLJIfSbJwJMve0rMetJwYU+BhIHSOLy288PDNxL6RCQURonj2NmYtxt86ZkoJi7Tca2q3rvxn/577zWWzXEQx/QIDAQAB", purchase.getOriginalJson(), purchase.getSignature());
    }

    @Override
    protected void onCreate(Bundle bundle) {
        logError("onCreate", (Throwable) null);
        super.onCreate(bundle);
        LoudlyApp app = LoudlyApp.getInstance();
        // Assigned before setupBillingClient so the store is set when the connection callbacks
        // run.
        this.premiumStore = app != null ? app.getPrefs() : null;
        // Later instances reuse the existing client without a new setup, so for them the history
        // refresh does not run from here; they rely on the flag onResume reads.
        if (billingClient == null) {
            setupBillingClient();
        }
    }

    @Override
    protected void onDestroy() {
        logError("onDestroy", (Throwable) null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Boolean bool;
        logError("onResume", (Throwable) null);
        super.onResume();
        SessionManager sessionManager = this.premiumStore;
        boolean hasPremiumKey = false;
        if (sessionManager != null) {
            // The UI is updated only when the key exists; a fresh install with no stored flag
            // leaves updateUI uncalled here.
            hasPremiumKey = sessionManager.contains("premiumpass");
        }
        if (hasPremiumKey) {
            SessionManager sessionManager2 = this.premiumStore;
            if (sessionManager2 != null) {
                bool = Boolean.valueOf(sessionManager2.getBoolean("premiumpass", false));
            } else {
                bool = null;
            }
            logError(("onResume : premiumStatus = " + bool), (Throwable) null);
            // Boolean.TRUE.equals treats a null result as false, covering the case where the store
            // is missing.
            updateUI(Boolean.TRUE.equals(bool));
        }
    }

    /**
     * Public and non-final, so it can be overridden. Here it only logs; it is called with the
     * premium state from the listeners, handlePurchase and onResume.
     */
    public void updateUI(boolean isPremium) {
        logError("updateUI", (Throwable) null);
    }

    private final void setupBillingClient() {
        logError("setupBillingClient", (Throwable) null);
        BillingClient.Builder builder = BillingClient.newBuilder( PremiumBillingActivity.this );
        builder.setListener(this.purchasesUpdatedListener);
        // Allows purchases in the pending state, which handlePurchase reports with a toast instead
        // of granting.
        builder.enablePendingPurchases();
        billingClient = builder.build();
        if (billingClient != null) {
            billingClient.startConnection(this.billingStateListener);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("setupBillingClient : billingClient.isReady = ");
        // startConnection returns before setup finishes, so this reading is taken before the state
        // listener's callback.
        sb.append(billingClient != null ? billingClient.isReady() : null);
        logError(sb.toString(), (Throwable) null);
    }

    /**
     * Logs at error level under the tag IAPBaseActivity and adds the same text as a Crashlytics
     * breadcrumb. The Throwable goes only to Logcat, and every call here passes null.
     */
    private void logError(String str, Throwable th ) {
        Log.e("IAPBaseActivity", str, th );
        FirebaseCrashlytics.getInstance().log("E/IAPBaseActivity: " + str);
    }

    /**
     * Returns true only when the data is non-null, the signature is non-empty and verifySignature
     * passes; each failure logs its reason and returns false. A malformed key is different:
     * decodePublicKey throws instead of returning false.
     */
    public boolean verifyPurchaseData( String base64PublicKey, String signedData, String signature) {
        String message;
        if (signedData == null) {
            message = "data is null";
        // An empty signature cannot be verified
        } else if (TextUtils.isEmpty(signature)) {
            message = "signature is empty";
        } else if (verifySignature(decodePublicKey(base64PublicKey), signedData, signature)) {
            return true;
        } else {
            message = "signature does not match data.";
        }
        logError(message, (Throwable) null);
        return false;
    }

    /**
     * Decodes the base64 text into bytes, wraps them as an X.509 spec and asks the RSA KeyFactory
     * for the key. A missing algorithm becomes a RuntimeException, and a bad spec becomes an
     * IllegalArgumentException that propagates through verifyPurchaseData into handlePurchase.
     */
    public PublicKey decodePublicKey( String encodedKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(this.keyAlgorithm);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            logError("Invalid key specification.", (Throwable) null);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A signature that is not valid base64 returns false instead of throwing. The signature is
     * then checked over the UTF-8 bytes of the JSON exactly as received, and any cryptographic
     * exception is logged and gives false.
     */
    public boolean verifySignature( PublicKey publicKey,  String signedData,  String signature)
    {
        byte[] decodedSignature;
        try {
            decodedSignature = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            logError("Base64 decoding failed.", (Throwable) null);
            return false;
        }
        try {
            Signature verifier = Signature.getInstance(this.signatureAlgorithm);
            verifier.initVerify(publicKey);
            // The bytes must match what was signed, so the JSON string is used unchanged, without
            // reformatting.
            byte[] bytes = signedData.getBytes(StandardCharsets.UTF_8);
            verifier.update(bytes);
            if (verifier.verify(decodedSignature)) {
                return true;
            }
            logError("Signature verification failed.", (Throwable) null);
            return false;
        } catch (NoSuchAlgorithmException e) {
            logError("NoSuchAlgorithmException.", (Throwable) null);
        } catch (InvalidKeyException e) {
            logError("Invalid key specification.", (Throwable) null);
        } catch (SignatureException e) {
            logError("Signature exception.", (Throwable) null);
        }
        return false;
    }

    /**
     * Mirrors the static getter for callers that go through the companion instance.
     */
    public static final class Companion {

        private Companion() {
        }

        /**
         * The marker argument is unused and only selects this public constructor over the private
         * one.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final BillingClient getBillingClient() {
            return PremiumBillingActivity.getBillingClient();
        }
    }
}
