/*
 * Drives the app under Robolectric to check how the lifetime pass governs ads: the remove-ads
 * popup and its price, restoring purchases with and without a Google account, purchase history and
 * purchase updates fed through the billing stub's test hooks, and the banner, remove-ads buttons
 * and interstitial with and without the pass. Tests seed and read back flags in the "app_session"
 * preferences. Main activities come from main(), which idles the main looper so the billing
 * callbacks the stub posts there, such as the history answer, have run before any assertion.
 */
package evbetra.app.speakerlouder90

import android.accounts.Account
import android.accounts.AccountManager
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomsheet.BottomSheetDialog
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.activities.SettingActivity
import evbetra.app.speakerlouder90.audio.AudioEffectsController
import evbetra.app.speakerlouder90.audio.BoostController
import evbetra.app.speakerlouder90.audio.VolumeController
import evbetra.app.speakerlouder90.utils.AdsHelper
import evbetra.app.speakerlouder90.utils.PremiumBillingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The premium popup, restoring purchases, Play Billing purchases and the banner/remove-ads ads. */
@RunWith(RobolectricTestRunner::class)
class PremiumAndAdsTest {

    /**
     * Product id that the history and purchase fixtures below treat as the lifetime pass.
     */
    private val pass = "com.smoothmobile.loudvolumeboost.lifetimepass"
    /**
     * A getter, so each use fetches the preferences of the current test's application; mode 0 is
     * MODE_PRIVATE.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("app_session", 0)

    /**
     * Runs before and after each test; purchaseHistoryDecidesPremium also calls it mid-test to
     * begin a second run from reset statics.
     */
    @Before
    @After
    fun reset() {
        resetAppStatics()
    }

    private fun main(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without this idle the posted setup and history callbacks would not have run, so
        // "premiumpass" and the banner would still show the state from before billing answered.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * One record naming the product, with the signature "sig": MainActivity's history query at
     * start grants the pass from it, while the restore row rejects it.
     */
    private fun history(sku: String) =
        BillingClient.setPurchaseHistoryForTest(listOf(PurchaseHistoryRecord("{\"productId\":\"$sku\"}", "sig")))

    @Test
    fun removeAdsOpensPremiumPopup() {
        // Stored before the activity starts, so it opens with the remove-ads button on screen.
        prefs.edit().putBoolean("is_basic", true).commit()
        val main = main()
        val removeAds = main.basicFragment.removeAdsButton
        assertTrue(removeAds.isShown)

        removeAds.performClick()
        var dialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(dialog.isShowing)
        // With no "passPrice" stored the popup shows the default price.
        assertEquals("for $0.99", dialog.findViewById<TextView>(R.id.lifetime_price)!!.text.toString())
        // The rewarded-ad option needs a loaded rewarded ad, which never fills.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.ll_premium)!!.visibility)
        // No Google account: billing never set up.
        dialog.findViewById<View>(R.id.ll_lifetime)!!.performClick()
        assertEquals("Doesn't have google account sign-in!!", ShadowToast.getTextOfLatestToast())
        // The failed purchase also dismisses the popup.
        assertFalse(dialog.isShowing)

        // The popup reads the stored price each time it opens, so "2.49 €" shows as "for 2.49 €"
        // on the second click.
        prefs.edit().putString("passPrice", "2.49 €").commit()
        removeAds.performClick()
        dialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertEquals("for 2.49 €", dialog.findViewById<TextView>(R.id.lifetime_price)!!.text.toString())
    }

    @Test
    fun restorePurchaseNeedsGoogleAccount() {
        // Builds a fresh SettingActivity per call so an account added in between is seen, and
        // clears toasts after setup so only the click's toast is returned, or null if none.
        fun restore(): String? {
            val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.reset()
            setting.findViewById<View>(R.id.rl_restore_purchase).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return ShadowToast.getTextOfLatestToast()
        }
        // This toast ends in "?", unlike the popup's "!!".
        assertEquals("Doesn't have google account sign-in?", restore())

        val context = RuntimeEnvironment.getApplication()
        // An account of type "com.google" in the shadow AccountManager is what gets restore past
        // the sign-in check.
        shadowOf(AccountManager.get(context)).addAccount(Account("a@b.c", "com.google"))
        // Account present but nothing seeded, so the stub answers with an empty history.
        assertEquals("No previous purchases found.", restore())
        // A history entry without a valid Play signature is not restored.
        history(pass)
        assertEquals("No previous purchases found.", restore())
        assertFalse(prefs.getBoolean("premiumpass", false))
    }

    @Test
    fun purchaseHistoryDecidesPremium() {
        history(pass)
        val main = main()
        assertTrue(prefs.getBoolean("premiumpass", false))
        assertEquals(View.GONE, main.adView!!.visibility)

        // A history without the lifetime pass clears a stored pass.
        reset()
        // History is seeded and the stored flag set before main(), so the startup query is what
        // turns true into false; the default of true proves false was written.
        history("other.product")
        prefs.edit().putBoolean("premiumpass", true).commit()
        main()
        assertFalse(prefs.getBoolean("premiumpass", true))
    }

    @Test
    fun purchaseUpdatesGoThroughChecks() {
        val main = main()
        // The client MainActivity set up; deliverPurchasesForTest calls its listener
        // synchronously, so no idle is needed.
        val client = PremiumBillingActivity.getBillingClient()
        // purchaseState follows Play Billing: 0 unspecified, 1 purchased, 2 pending; code 0 is OK
        // and 7 is ITEM_ALREADY_OWNED.
        fun deliver(code: Int, state: Int, signature: String) = client.deliverPurchasesForTest(
            BillingResult(code, "r"),
            listOf(Purchase("{\"productId\":\"$pass\",\"purchaseState\":$state,\"purchaseToken\":\"t\"}", signature))
        )

        // A purchased state with a bad signature grants nothing and the banner stays.
        deliver(0, 1, "bad-signature")
        assertFalse(prefs.getBoolean("premiumpass", false))
        assertEquals(View.VISIBLE, main.adView!!.visibility)

        // Pending and unspecified states only toast their state name.
        deliver(0, 2, "")
        assertEquals("Purchase PENDING", ShadowToast.getTextOfLatestToast())
        deliver(0, 0, "")
        assertEquals("Purchase UNSPECIFIED_STATE", ShadowToast.getTextOfLatestToast())

        // Play says the item is already owned.
        deliver(7, 1, "")
        // Code 7 grants the pass even with an empty signature and hides the banner on the running
        // activity.
        assertTrue(prefs.getBoolean("premiumpass", false))
        assertEquals(View.GONE, main.adView!!.visibility)
    }

    @Test
    fun bannerAndRemoveAdsOnlyWithoutPass() {
        var main = main()
        val container = main.findViewById<FrameLayout>(R.id.fl_ad_container)
        // The banner is added as the container's first child and is the same object exposed as
        // adView.
        assertTrue(container.getChildAt(0) is AdView)
        assertSame(main.adView, container.getChildAt(0))
        assertEquals(View.VISIBLE, main.adView!!.visibility)
        assertEquals(View.VISIBLE, main.basicFragment.removeAdsButton.visibility)
        assertEquals(View.VISIBLE, main.advanceFragment.getRemoveAdsButton()!!.visibility)

        // Billing was already set up in this process, so no history query clears the pass.
        prefs.edit().putBoolean("premiumpass", true).commit()
        main = main()
        // With the pass stored at start no banner is created at all.
        assertNull(main.adView)
        assertEquals(0, main.findViewById<FrameLayout>(R.id.fl_ad_container).childCount)
        assertEquals(View.GONE, main.basicFragment.removeAdsButton.visibility)
        assertEquals(View.GONE, main.advanceFragment.getRemoveAdsButton()!!.visibility)
        var finished = false
        LoudlyApp.getInstance().adManager.showInterstitialWithCallback(main) { finished = true }
        // showInterstitialWithCallback runs the callback before returning, with no looper idle
        // between.
        assertTrue(finished) // no interstitial, and the caller goes on
    }
}
