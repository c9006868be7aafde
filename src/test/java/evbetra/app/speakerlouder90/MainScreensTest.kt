/*
 * Tests the main screen and the stop-boost screen under Robolectric, using top-level helpers that
 * the floating widget test also calls. The helpers drain the main looper, clear the process-wide
 * statics, grant or withdraw the widget's permissions through Settings, and answer the app's
 * AppCompat dialogs. MainActivityTest starts a new activity per check and covers the tutorial
 * sequence, the basic/advance switch, the tip and support actions, the widget icon, and the
 * permission chain: notification access (request 101), then accessibility (102), then overlay
 * (103). StopBoostActivityTest covers closing, back, and the rate link's fallback from the store
 * to the web page.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.activities.SettingActivity
import evbetra.app.speakerlouder90.activities.StopBoostActivity
import evbetra.app.speakerlouder90.audio.AudioEffectsController
import evbetra.app.speakerlouder90.audio.BoostController
import evbetra.app.speakerlouder90.audio.VolumeController
import evbetra.app.speakerlouder90.service.FloatingWidgetService
import evbetra.app.speakerlouder90.service.NotificationListener
import evbetra.app.speakerlouder90.utils.AdsHelper
import evbetra.app.speakerlouder90.utils.PremiumBillingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings

/**
 * Runs only tasks already due on the main looper; tests that need a delay to pass use idleFor
 * instead.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * This is the "app_session" file whose keys the screens read and write, such as show_permission,
 * is_basic and floating_widget_state.
 */
internal fun sessionPrefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("app_session", Context.MODE_PRIVATE)

/** Resets what outlives a test in the process: the audio singletons, the volume-sync flag and billing. */
internal fun resetAppStatics() {
    // Clears the held controllers so none carries audio state into the next test.
    VolumeController.setInstance(null)
    BoostController.setInstance(null)
    AudioEffectsController.setInstance(null)
    // Cleared so a sync flagged in one test does not carry over.
    AdsHelper.isVolumeSyncPending = false
    BillingClient.setPurchaseHistoryForTest(null)
    // The billing client is a static made by the first billing activity of the process.
    PremiumBillingActivity::class.java.getDeclaredField("billingClient").apply { isAccessible = true }.set(null, null)
}

/** Grants or withdraws the floating widget's two permissions. */
internal fun grantWidget(accessibility: Boolean, overlay: Boolean) {
    val context = RuntimeEnvironment.getApplication()
    // This is the answer Settings.canDrawOverlays gives under Robolectric.
    ShadowSettings.setCanDrawOverlays(overlay)
    val widget = ComponentName(context, FloatingWidgetService::class.java).flattenToString()
    // The setting is a colon-separated list of flattened components. Another service comes first,
    // so the app has to find its own entry inside the list; an empty string withdraws it.
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        if (accessibility) "other.pkg/.Service:$widget" else "")
}

/** Clicks OK in the latest (AppCompat) alert dialog and returns its message. */
internal fun clickOk(): String {
    // Throws ClassCastException when the latest dialog is not an AppCompat AlertDialog.
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    // Drains the work the click posts, such as a started settings screen or the next prompt.
    idle()
    // The message is read after the click, from the dismissed dialog's views.
    return message(dialog)
}

/**
 * Throws NullPointerException if the dialog has no view with the platform message id.
 */
internal fun message(dialog: android.app.Dialog) =
    dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

/** Answers OK to the accessibility (102) then the overlay (103) request; returns the overlay request's intent. */
internal fun acceptWidgetPermissionRequests(activity: Activity): Intent {
    // The first OK opens the accessibility settings screen for result 102.
    assertEquals(activity.getString(R.string.pm_accessibility), clickOk())
    val accessibility = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, accessibility.intent.action)
    assertEquals(102, accessibility.requestCode)

    // Accessibility is on and overlay still off, so the result delivered next leads to the overlay
    // prompt.
    grantWidget(accessibility = true, overlay = false)
    // The result is RESULT_CANCELED, yet the next prompt still appears, so the activity goes by
    // the setting and not by the result code.
    shadowOf(activity).receiveResult(accessibility.intent, Activity.RESULT_CANCELED, null)
    assertEquals(activity.getString(R.string.pm_overlay), clickOk())
    val overlay = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.action)
    // The overlay request names this package in its data URI.
    assertEquals("package:" + activity.packageName, overlay.intent.dataString)
    assertEquals(103, overlay.requestCode)
    return overlay.intent
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val prefs = sessionPrefs()

    @Before
    @After
    fun resetStatics() {
        resetAppStatics()
    }

    private fun start(): MainActivity {
        // setup() takes the activity through create, start and resume and makes it visible.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    /** Skips the one-time prompts of the first start. */
    private fun startQuiet(): MainActivity {
        // The first start writes these two values after showing its prompts, as the first-start
        // test asserts; writing them beforehand skips both dialogs.
        prefs.edit().putBoolean("show_permission", false).putBoolean("support_dialog", true).commit()
        return start()
    }

    /**
     * Returns the resource the icon's background was created from: gradient means on with both
     * permissions, grey otherwise.
     */
    private fun iconRes(activity: MainActivity) =
        shadowOf(activity.findViewById<View>(R.id.iv_floating_widget).background).createdFromResId

    @Test
    fun tutorialListsTheStepsAndLeavesOutRemoveAdsForPremium() {
        val activity = startQuiet()
        // The !! fails if the activity built no tutorial sequence.
        val items = activity.showcaseSequence!!.items
        assertEquals(
            listOf(R.id.bt_app_style, R.id.iv_floating_widget, R.id.iv_contact_support, R.id.iv_options, R.id.btn_removeAds),
            items.map { it.target.id })
        assertEquals(
            listOf(R.string.um_basic_advance, R.string.um_floating_widget, R.string.um_intercom, R.string.um_settings,
                R.string.um_premium).map { activity.getString(it) },
            items.map { it.contentText })
        assertEquals(listOf("Next", "Next", "Next", "Next", "Got it"), items.map { it.dismissText })

        // The sequence starts: its first step shows as an overlay.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // shownTexts counts only visible text, so this proves the first step is on screen and not
        // merely queued.
        assertTrue(shownTexts(activity.window.decorView).contains(activity.getString(R.string.um_basic_advance)))

        // Premium (billing reports the pass as owned): no remove-ads step, settings ends the tour.
        PremiumBillingActivity.getBillingClient()!!.deliverPurchasesForTest(BillingResult(7, "owned"), null)
        // The owned purchase is stored as premiumpass, which the next start reads to drop the
        // remove-ads step.
        assertTrue(prefs.getBoolean("premiumpass", false))
        val premium = start().showcaseSequence!!.items
        assertEquals(listOf(R.id.bt_app_style, R.id.iv_floating_widget, R.id.iv_contact_support, R.id.iv_options),
            premium.map { it.target.id })
        assertEquals(listOf("Next", "Next", "Next", "Got it"), premium.map { it.dismissText })
    }

    private fun shownTexts(view: View): List<String> = when {
        // isShown is false when the view or any ancestor is hidden, so a hidden group cuts off its
        // whole subtree.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun styleButtonSwitchesPanelsAndRestartKeepsTheChoice() {
        val activity = startQuiet()
        val button = activity.findViewById<Button>(R.id.bt_app_style)
        // Advance is the default panel, and the button names the other style.
        assertTrue(activity.advanceFragment.isVisible && activity.basicFragment.isHidden)
        assertEquals("Basic", button.text)

        button.performClick()
        idle()
        assertTrue(activity.basicFragment.isVisible && activity.advanceFragment.isHidden)
        assertEquals("Advance", button.text)
        // Each default here is the opposite of the expected value, so a missing key fails the
        // assertion.
        assertTrue(prefs.getBoolean("is_basic", false))

        // A new activity restores the stored choice.
        val again = start()
        assertTrue(again.basicFragment.isVisible && again.advanceFragment.isHidden)
        assertEquals("Advance", again.findViewById<Button>(R.id.bt_app_style).text)

        again.findViewById<Button>(R.id.bt_app_style).performClick()
        idle()
        assertTrue(again.advanceFragment.isVisible && again.basicFragment.isHidden)
        assertFalse(prefs.getBoolean("is_basic", true))
    }

    @Test
    fun closeTipHidesTheTipAndSupportIconOpensConversations() {
        val activity = startQuiet()
        val tip = activity.findViewById<ViewGroup>(R.id.tipScrollView)
        ((tip.getChildAt(0) as ViewGroup).getChildAt(1) as Button).performClick()
        // The close button is the second child of the tip's first child, and the whole tip is gone
        // after it.
        assertEquals(View.GONE, tip.visibility)

        // The log is cleared first, so the support entry found below comes from this click.
        ShadowLog.clear()
        activity.findViewById<View>(R.id.iv_contact_support).performClick()
        assertTrue(ShadowLog.getLogsForTag("Intercom").any { it.msg == "displayConversationsList" })
    }

    @Test
    fun floatingWidgetIconTogglesWhenBothPermissionsAreGranted() {
        grantWidget(accessibility = true, overlay = true)
        val activity = startQuiet()
        // With both permissions granted and no state written, the widget counts as on.
        assertEquals(R.drawable.bg_circle_gradient, iconRes(activity))

        val icon = activity.findViewById<View>(R.id.iv_floating_widget)
        icon.performClick()
        // Each click flips floating_widget_state, and the icon follows it.
        assertFalse(prefs.getBoolean("floating_widget_state", true))
        assertEquals(R.drawable.bg_circle_grey, iconRes(activity))
        icon.performClick()
        assertTrue(prefs.getBoolean("floating_widget_state", false))
        assertEquals(R.drawable.bg_circle_gradient, iconRes(activity))
    }

    @Test
    fun floatingWidgetIconAsksForAccessibilityThenOverlayThenTurnsOn() {
        grantWidget(accessibility = false, overlay = false)
        val activity = startQuiet()
        assertEquals(R.drawable.bg_circle_grey, iconRes(activity)) // state on, permissions missing
        activity.findViewById<View>(R.id.iv_floating_widget).performClick()

        // Returns the overlay request's intent, so its result can be delivered once both
        // permissions are granted.
        val overlay = acceptWidgetPermissionRequests(activity)

        grantWidget(accessibility = true, overlay = true)
        // Delivering the overlay result with both permissions granted turns the state on.
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_CANCELED, null)
        assertTrue(prefs.getBoolean("floating_widget_state", false))
        assertEquals(R.drawable.bg_circle_gradient, iconRes(activity))
    }

    private fun answerNotificationPrompt(activity: MainActivity, button: Int) {
        // The prompt is found by its message because the support offer opens after it, so the
        // latest dialog is not this one.
        val prompt = ShadowDialog.getShownDialogs().first { message(it) == activity.getString(R.string.pm_notification) }
        (prompt as AlertDialog).getButton(button).performClick()
        idle()
    }

    @Test
    fun firstStartPromptsForNotificationAccessAndSupportOnlyOnce() {
        val activity = start()
        val shown = ShadowDialog.getShownDialogs().map { message(it) }
        // The first start shows exactly these two prompts, notification first, and records both as
        // done.
        assertEquals(listOf(R.string.pm_notification, R.string.support_offer).map { activity.getString(it) }, shown)
        assertFalse(prefs.getBoolean("show_permission", true))
        assertTrue(prefs.getBoolean("support_dialog", false))

        answerNotificationPrompt(activity, AlertDialog.BUTTON_POSITIVE)
        // OK opens the notification listener settings screen for result 101.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", started.intent.action)
        assertEquals(101, started.requestCode)
        // Back without access: no second prompt.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        // Only the two first-start dialogs have been shown.
        assertEquals(2, ShadowDialog.getShownDialogs().size)

        // Dialogs are cleared so the restart's count starts from zero; the stored flags keep both
        // prompts away.
        ShadowDialog.reset()
        start()
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }

    @Test
    fun notificationAccessGrantedOrDeclinedMovesOnToTheWidgetPermissions() {
        val activity = start()
        answerNotificationPrompt(activity, AlertDialog.BUTTON_POSITIVE)
        // Grants notification access the way the system records it: the listener's flattened
        // component in enabled_notification_listeners.
        Settings.Secure.putString(activity.contentResolver, "enabled_notification_listeners",
            ComponentName(activity, NotificationListener::class.java).flattenToString())
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        // With access granted, the activity moves on to the accessibility prompt.
        assertEquals(activity.getString(R.string.pm_accessibility), message(ShadowDialog.getLatestDialog()))

        // Re-arms the first-start prompt and withdraws access for a second run that declines.
        prefs.edit().putBoolean("show_permission", true).commit()
        Settings.Secure.putString(activity.contentResolver, "enabled_notification_listeners", "")
        val declined = start()
        answerNotificationPrompt(declined, AlertDialog.BUTTON_NEGATIVE)
        assertEquals(activity.getString(R.string.pm_accessibility), message(ShadowDialog.getLatestDialog()))
        // Declining opens no settings screen but still leads to the accessibility prompt.
        assertTrue(shadowOf(declined).nextStartedActivityForResult == null)
    }

    @Test
    fun optionsIconOpensSettingsForResult() {
        val activity = startQuiet()
        activity.findViewById<View>(R.id.iv_options).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SettingActivity::class.java.name, started.intent.component!!.className)
        // Settings opens for result 11.
        assertEquals(11, started.requestCode)
    }
}

@RunWith(RobolectricTestRunner::class)
class StopBoostActivityTest {

    private fun start() = Robolectric.buildActivity(StopBoostActivity::class.java).setup().get()

    @Test
    fun closeFinishesTheTaskAndBackReturnsOk() {
        val closed = start()
        closed.findViewById<View>(R.id.btn_close).performClick()
        assertTrue(closed.isFinishing)

        val back = start()
        back.onBackPressed()
        assertTrue(back.isFinishing)
        // Back sets RESULT_OK with on_back true before finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(back).resultCode)
        assertTrue(shadowOf(back).resultIntent.getBooleanExtra("on_back", false))
    }

    @Test
    fun rateOpensTheStoreOrFallsBackToTheWebPage() {
        val activity = start()
        activity.findViewById<View>(R.id.btn_rate).performClick()
        // The first choice is the store's market: link for the app's package.
        assertEquals("market://details?id=evbetra.app.speakerlouder90", shadowOf(activity).nextStartedActivity.dataString)

        // No store app: startActivity throws for market:, a browser takes the http link.
        val app = RuntimeEnvironment.getApplication()
        // With activity checking on, startActivity throws ActivityNotFoundException for an intent
        // that nothing resolves, as the market: link now does.
        shadowOf(app).checkActivities(true)
        val browser = ComponentName("com.browser", "com.browser.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        // An implicit startActivity matches only filters with CATEGORY_DEFAULT, so the browser's
        // filter needs it to take the http link.
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
        })
        activity.findViewById<View>(R.id.btn_rate).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The fallback is the http web page for the same package.
        assertEquals("http://play.google.com/store/apps/details?id=evbetra.app.speakerlouder90", started.dataString)
    }
}
