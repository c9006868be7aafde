/*
 * Sets up in-app billing for one lifetime pass, unlocks premium either by purchase or by a
 * rewarded-ad reward, and shows the bottom-sheet offer that links the two. billing() runs two
 * billing stacks side by side. The BillingClient only looks up the pass price and caches it in the
 * session as passPrice. BillingHelper handles setup, the inventory restore and the purchase flow.
 * premiumPopup() reads the cached price and the activity's RewardedAd, and both of its buttons end
 * in enablePremiumPass(), which writes the premiumpass flags and hides the remove-ads buttons and
 * the ad view.
 */
package evbetra.app.speakerlouder90.c;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import evbetra.app.speakerlouder90.LoudlyApp;
import evbetra.app.speakerlouder90.R;
import evbetra.app.speakerlouder90.activities.MainActivity;
import evbetra.app.speakerlouder90.items.BillingHelper;
import evbetra.app.speakerlouder90.items.BillingResult;
import evbetra.app.speakerlouder90.items.ItemRegistry;
import evbetra.app.speakerlouder90.items.OwnedItem;
import evbetra.app.speakerlouder90.utils.AnalyticsLogger;
import evbetra.app.speakerlouder90.utils.SessionManager;
import evbetra.app.speakerlouder90.utils.AdsHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Holds only static functions; all state lives on the MainActivity passed in and in its
 * SessionManager.
 */
public final class PremiumKt {
    /**
     * Stores the built client on the activity before connecting, because the connection callback
     * reads it back through getSkuDetailsClient() rather than from a local variable.
     */
    public static final void billing(final MainActivity billing) {
        BillingClient.Builder builder = BillingClient.newBuilder(billing);
        builder.enablePendingPurchases();
        builder.setListener((billingResult, purchases) -> {
        });
        billing.setSkuDetailsClient(builder.build());
        BillingClient billingClient = billing.getSkuDetailsClient();
        if (billingClient != null) {
            // The connection is asynchronous, so the price lookup happens only inside
            // onBillingSetupFinished. A disconnect is ignored and never retried.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                }

                @Override
                public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
                    billing.log("" + billingResult.toString(), null);
                    // 0 is the library's OK response code; any other code is only logged, and no
                    // price is fetched.
                    if (billingResult.getResponseCode() == 0) {
                        billing.log("onBillingSetupFinished() response: " + billingResult.getResponseCode(), null);
                        List<String> skuList = new ArrayList<>();
                        // Only the lifetime pass SKU is queried, as a one-time "inapp" product.
                        skuList.add("com.smoothmobile.loudvolumeboost.lifetimepass");
                        SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
                        paramsBuilder.setSkusList(skuList);
                        paramsBuilder.setType("inapp");
                        BillingClient billingClient = billing.getSkuDetailsClient();
                        if (billingClient != null) {
                            billingClient.querySkuDetailsAsync(paramsBuilder.build(), new SkuDetailsResponseListener() {
                                @Override
                                public final void onSkuDetailsResponse(com.android.billingclient.api.BillingResult skuResult, List<SkuDetails> list) {
                                    if (skuResult.getResponseCode() == 0 && list != null) {
                                        for (SkuDetails skuDetails : list) {
                                            billing.log(skuDetails.getPrice(), null);
                                            skuDetails.getDescription();
                                            String skuPrice = skuDetails.getPrice();
                                            // Commas become dots, so a price such as "1,09 €" is
                                            // stored as "1.09 €". A null price is cached as an
                                            // empty string.
                                            if (skuPrice != null && skuPrice.contains(",")) {
                                                skuPrice = skuPrice.replace(",", ".");
                                            }
                                            billing.setSkuPrice(skuPrice);
                                            // Cached under passPrice so that premiumPopup can show
                                            // the price later without a query; if several results
                                            // arrive, the last one written wins.
                                            billing.getSessionManager().putString("passPrice", skuPrice != null ? skuPrice : "");
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        billing.log("onBillingSetupFinished() error code: " + billingResult.getResponseCode(), null);
                    }
                }
            });
        }
        // This second billing stack owns the readiness flag, the inventory restore and the
        // purchase flow; the BillingClient above is used only for the price.
        billing.setIapHelper(new BillingHelper(billing, "YOUR_BASE64_ENCODED_PUBLIC_KEY"));
        BillingHelper iapHelper = billing.getIapHelper();
        iapHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public final void onSetupFinished(BillingResult billingResult) {
                // Failure and success are tested separately; a failed setup is only logged and
                // leaves billingReady unchanged.
                if (!billingResult.isSuccess()) {
                    billing.log("In-app Billing setup failed: " + billingResult, null);
                }
                if (billingResult.isSuccess()) {
                    billing.log("In-app Billing is set up OK", null);
                    // If the activity no longer holds a helper, billing is marked not ready and no
                    // inventory query runs.
                    if (billing.getIapHelper() == null) {
                        billing.setBillingReady(false);
                        return;
                    }
                    try {
                        // Billing is marked ready before the query, so the lifetime button still
                        // launches purchases if the query throws.
                        billing.setBillingReady(true);
                        BillingHelper iapHelper = billing.getIapHelper();
                        // The inventory answer restores an already owned pass each time billing()
                        // runs.
                        iapHelper.queryInventoryAsync(PremiumKt.queryInventoryFinishedListener(billing));
                    } catch (BillingHelper.BillingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * When str is "1", the pass counts as purchased and pass_type is left as it is. Any other
     * value (the popup passes "2" after a reward) also stamps currentTime and sets pass_type to
     * true. Both branches set premiumpass and hide the same three views, each only if it exists.
     */
    public static final void enablePremiumPass(MainActivity enablePremiumPass, String str) {
        AnalyticsLogger.logEvent(enablePremiumPass, enablePremiumPass.getTag(), "enable_PremiumPass", str);
        if ("1".equals(str)) {
            enablePremiumPass.getSessionManager().putBoolean("premiumpass", true);
            Button premiumButton = enablePremiumPass.getBasicFragment().getRemoveAdsButton();
            if (premiumButton != null) {
                premiumButton.setVisibility(View.GONE);
            }
            Button advancePremiumButton = enablePremiumPass.getAdvanceFragment().getRemoveAdsButton();
            if (advancePremiumButton != null) {
                advancePremiumButton.setVisibility(View.GONE);
            }
            ViewGroup adView = enablePremiumPass.getAdView();
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        } else {
            SessionManager sessionManager = enablePremiumPass.getSessionManager();
            SimpleDateFormat dateFormat = enablePremiumPass.getDateFormat();
            // Without a date format, currentTime is stored as an empty string rather than null.
            String currentTime = dateFormat != null ? dateFormat.format(Calendar.getInstance().getTime()) : null;
            sessionManager.putString("currentTime", currentTime != null ? currentTime : "");
            enablePremiumPass.getSessionManager().putBoolean("premiumpass", true);
            enablePremiumPass.getSessionManager().putBoolean("pass_type", true);
            Button premiumButton2 = enablePremiumPass.getBasicFragment().getRemoveAdsButton();
            if (premiumButton2 != null) {
                premiumButton2.setVisibility(View.GONE);
            }
            Button advancePremiumButton2 = enablePremiumPass.getAdvanceFragment().getRemoveAdsButton();
            if (advancePremiumButton2 != null) {
                advancePremiumButton2.setVisibility(View.GONE);
            }
            ViewGroup adView2 = enablePremiumPass.getAdView();
            if (adView2 != null) {
                adView2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Built anew for each purchase launch; it grants the pass on success and only logs on failure.
     */
    private static final BillingHelper.PurchaseFinishedListener purchaseFinishedListener(final MainActivity purchaseFinishedListener) {
        return new BillingHelper.PurchaseFinishedListener() {
            @Override
            public final void onPurchaseFinished(BillingResult billingResult, OwnedItem ownedItem) {
                purchaseFinishedListener.log("Purchase finished: " + billingResult + ", purchase: " + ownedItem, null);
                // Results are ignored once the activity holds no helper.
                if (purchaseFinishedListener.getIapHelper() != null) {
                    if (billingResult.isFailure()) {
                        // Failure code 7 is logged as a restore, code 1 logs nothing, and every
                        // other failure logs its code. None of these grant the pass.
                        if (billingResult.getResponse() == 7) {
                            MainActivity mainActivity = purchaseFinishedListener;
                            mainActivity.log(String.valueOf(billingResult.getResponse()) + "  purchased restored" + "//", null);
                        } else if (billingResult.getResponse() != 1) {
                            MainActivity mainActivity2 = purchaseFinishedListener;
                            mainActivity2.log(String.valueOf(billingResult.getResponse()) + "//", null);
                        }
                    } else {
                        MainActivity mainActivity3 = purchaseFinishedListener;
                        mainActivity3.log("Purchase successful." + ownedItem, null);
                        if (ownedItem != null || Objects.equals(null, "com.smoothmobile.loudvolumeboost.lifetimepass")) {
                            // A success with a non-null item sets premiumpass, records the
                            // purchase event and sets pass_type to false. It then calls
                            // enablePremiumPass("1"), which keeps that false value and hides the
                            // premium UI.
                            purchaseFinishedListener.getSessionManager().putBoolean("premiumpass", true);
                            AnalyticsLogger.instance.logPurchase(purchaseFinishedListener, "iap_purchased");
                            purchaseFinishedListener.getSessionManager().putBoolean("pass_type", false);
                            PremiumKt.enablePremiumPass(purchaseFinishedListener, "1");
                        }
                    }
                }
            }
        };
    }

    /**
     * Handles the inventory query that billing() starts after a successful helper setup.
     */
    private static final BillingHelper.InventoryFinishedListener queryInventoryFinishedListener(final MainActivity queryInventoryFinishedListener) {
        return new BillingHelper.InventoryFinishedListener() {
            @Override
            public final void onQueryInventoryFinished(BillingResult billingResult, ItemRegistry itemRegistry) {
                if (queryInventoryFinishedListener.getIapHelper() != null) {
                    if (billingResult.isFailure()) {
                        MainActivity mainActivity = queryInventoryFinishedListener;
                        mainActivity.log("" + billingResult.toString(), null);
                    } else {
                        // Owned items are read back by index. Each match for the lifetime SKU logs
                        // an event, sets pass_type to false and premiumpass to true, and hides the
                        // premium UI.
                        Collection<OwnedItem> allPurchases = itemRegistry.getEntries();
                        int size = allPurchases.size();
                        for (int i = 0; i < size; i++) {
                            String sku = itemRegistry.getEntries().get(i).getSku();
                            if ("com.smoothmobile.loudvolumeboost.lifetimepass".equals(sku)) {
                                MainActivity mainActivity2 = queryInventoryFinishedListener;
                                AnalyticsLogger.logEvent(mainActivity2, mainActivity2.getTag(), "QueryInventoryFinishedListener", sku);
                                queryInventoryFinishedListener.getSessionManager().putBoolean("pass_type", false);
                                queryInventoryFinishedListener.getSessionManager().putBoolean("premiumpass", true);
                                MainActivity mainActivity3 = queryInventoryFinishedListener;
                                mainActivity3.log(String.valueOf(mainActivity3.getSessionManager().getBoolean("premiumpass", false)) + "querystatus------", null);
                                PremiumKt.enablePremiumPass(queryInventoryFinishedListener, "1");
                            }
                        }
                    }
                    // Runs after both failure and success, so a pending ads query flag is cleared
                    // once the inventory has answered, but only while a helper is held.
                    if (AdsHelper.INSTANCE.isQueryPending()) {
                        AdsHelper.INSTANCE.setQueryPending(false);
                    }
                }
            }
        };
    }

    /**
     * Starts a rewarded-ad load first. The visibility check below sees only an ad that is already
     * loaded, so a fresh load helps later openings of the popup.
     */
    public static final void premiumPopup(final MainActivity premiumPopup) {
        RewardedAdsKt.loadRewardedAd(premiumPopup);
        final BottomSheetDialog dialog = new BottomSheetDialog(premiumPopup, R.style.SheetDialog);
        dialog.setContentView(R.layout.popup_premium);
        dialog.setCanceledOnTouchOutside(true);
        final LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.ll_premium);
        final LinearLayout linearLayout2 = (LinearLayout) dialog.findViewById(R.id.ll_button);
        final LinearLayout linearLayout3 = (LinearLayout) dialog.findViewById(R.id.ll_lifetime);
        TextView textView = (TextView) dialog.findViewById(R.id.lifetime_price);
        // getString falls back to the key itself, so a value equal to "passPrice" means no price
        // is cached and the fixed $0.99 label is shown. An empty cached price still passes and
        // shows just "for ".
        if (!"passPrice".equals(premiumPopup.getSessionManager().getString("passPrice", "passPrice"))) {
            String str = "for " + premiumPopup.getSessionManager().getString("passPrice", "passPrice");
            if (textView != null) {
                textView.setText(str);
            }
        } else if (textView != null) {
            textView.setText("for $0.99");
        }
        RewardedAd rewardedAd = premiumPopup.getRewardedAd();
        // Without a loaded ad, the rewarded option is hidden and the button row's weight sum is
        // set to 1 instead of 2.
        if (!rewardedAd.isLoaded()) {
            linearLayout.setVisibility(View.GONE);
            linearLayout2.setWeightSum(1.0f);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
            linearLayout2.setWeightSum(2.0f);
        }
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                RewardedAd rewardedAd = premiumPopup.getRewardedAd();
                // Checks again at click time because the ad's state may have changed since the
                // popup opened. The dialog closes before the ad is shown.
                if (rewardedAd.isLoaded()) {
                    dialog.dismiss();
                    RewardedAdCallback rewardedCallback = new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {
                            AnalyticsLogger.logEvent(LoudlyApp.getInstance(), premiumPopup.getTag(), "onRewardedAdOpened", "");
                        }

                        @Override
                        public void onRewardedAdClosed() {
                            // Asks for a replacement ad as soon as the shown one closes, so the
                            // next popup can offer the reward again.
                            RewardedAdsKt.loadRewardedAd(premiumPopup);
                            AnalyticsLogger.logEvent(LoudlyApp.getInstance(), premiumPopup.getTag(), "onRewardedAdClosed", "");
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int errorCode) {
                            AnalyticsLogger.logEvent(LoudlyApp.getInstance(), premiumPopup.getTag(), "onRewardedAdFailedToShow", "");
                        }

                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            AnalyticsLogger.logEvent(LoudlyApp.getInstance(), premiumPopup.getTag(), "onUserEarnedReward", "");
                            // Only an earned reward grants the pass. It goes through the non-"1"
                            // branch, which timestamps the pass and marks it with pass_type true.
                            PremiumKt.enablePremiumPass(premiumPopup, "2");
                        }
                    };
                    RewardedAd rewardedAd2 = premiumPopup.getRewardedAd();
                    if (rewardedAd2 != null) {
                        rewardedAd2.show(premiumPopup, rewardedCallback);
                    }
                }
            }
        });
        linearLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // billingReady is false unless BillingHelper setup succeeded and the helper was
                // still held. In that case the dialog closes and a toast replaces the purchase.
                if (!premiumPopup.isBillingReady()) {
                    dialog.dismiss();
                    Toast.makeText(premiumPopup, "Doesn't have google account sign-in!!", Toast.LENGTH_SHORT).show();
                } else if (premiumPopup.getIapHelper() != null && !"com.smoothmobile.loudvolumeboost.lifetimepass".equals("")) {
                    try {
                        BillingHelper iapHelper = premiumPopup.getIapHelper();
                        if (iapHelper != null) {
                            MainActivity mainActivity = premiumPopup;
                            // Launches the lifetime SKU purchase with request code 10001 and a new
                            // purchase listener for each click.
                            iapHelper.launchPurchaseFlow(mainActivity, "com.smoothmobile.loudvolumeboost.lifetimepass", 10001, PremiumKt.purchaseFinishedListener(mainActivity), "");
                        }
                    } catch (BillingHelper.BillingException e) {
                        MainActivity mainActivity2 = premiumPopup;
                        mainActivity2.log("onProductClick: " + e.getMessage(), null);
                    }
                    // The dialog closes whether the launch succeeded or threw; an exception is
                    // only logged.
                    dialog.dismiss();
                }
            }
        });
        FrameLayout frameLayout = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
        // design_bottom_sheet is the Material dialog's sheet container; setting it to expanded
        // opens the sheet fully instead of at its peek height.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(frameLayout);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        if (dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            // A transparent window background means only the layout's own background is drawn.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The dialog is shown only while the activity is not finishing; otherwise the skipped
        // showing is logged as noDialogshow.
        if (!premiumPopup.isFinishing()) {
            dialog.show();
            AnalyticsLogger.logEvent(premiumPopup, premiumPopup.getTag(), "onDialogshow", "");
            return;
        }
        AnalyticsLogger.logEvent(premiumPopup, premiumPopup.getTag(), "noDialogshow", "");
    }
}
