/*
 * Robolectric tests for the helpers around the screens. They cover how Firebase pushes are handed
 * on, the excluded-app rules, the defaults and JSON lists of the settings store, the pacing of
 * interstitial ads, and the one-day rewarded pass. The settings store is the shared "app_session"
 * file, and the "count" key is shared between taps and screen changes. reset runs both before and
 * after each test, so neither changed statics nor changed ad intervals carry over into another
 * test.
 */
package evbetra.app.speakerlouder90

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.google.firebase.messaging.RemoteMessage
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.audio.AudioEffectsController
import evbetra.app.speakerlouder90.audio.BoostController
import evbetra.app.speakerlouder90.audio.VolumeController
import evbetra.app.speakerlouder90.models.InstalledApp
import evbetra.app.speakerlouder90.utils.AdsHelper
import evbetra.app.speakerlouder90.utils.AppConfig
import evbetra.app.speakerlouder90.utils.MyFirebaseMessagingService
import evbetra.app.speakerlouder90.utils.SessionManager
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
import org.robolectric.shadows.ShadowLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The Intercom push hand-off and the rules of AdsHelper and SessionManager. */
@RunWith(RobolectricTestRunner::class)
class AppHelpersTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = SessionManager.getInstance(app)

    @Before
    @After
    fun reset() {
        resetAppStatics()
        // Five and three are the remote config defaults that AppStartTest asserts, so each test
        // starts from them.
        AppConfig.instance.setAdClickInterval(5)
        AppConfig.instance.setAdScreenInterval(3)
    }

    /**
     * True when any log under the tag begins with the prefix. An empty prefix matches any message
     * logged under that tag.
     */
    private fun logged(tag: String, prefix: String) = ShadowLog.getLogsForTag(tag).any { it.msg.startsWith(prefix) }

    @Test
    fun intercomPushesGoToIntercom() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // A message addressed to another receiver is not handed on, so nothing is logged under
        // either tag.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("receiver", "other") }))
        assertFalse(logged("Intercom", "handlePush"))
        assertFalse(logged("tokenCheck--", ""))

        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("receiver", "intercom_sdk") }))
        assertTrue(logged("Intercom", "handlePush {receiver=intercom_sdk}"))
        assertTrue(logged("tokenCheck--", "{receiver=intercom_sdk}"))

        service.onNewToken("token")
        assertTrue(logged("Intercom", "sendTokenToIntercom"))
    }

    @Test
    fun excludeRules() {
        // The space after the comma checks that isAppExcluded trims each entry.
        val remote = "com.remote.a, com.remote.b"
        val stored = listOf(
            InstalledApp("A", "com.remote.a", false, true),
            InstalledApp("B", "com.remote.b", false, false),
            InstalledApp("C", "com.local.c", true, true),
        )
        // A is listed remotely but was edited by the user with state false, so it is not excluded.
        // B was not edited, so the remote list wins and it is excluded. C was edited with state
        // true, so it is excluded without being listed. "com.remote" matches no entry exactly, so
        // it is not excluded.
        assertFalse(AdsHelper.isAppExcluded("com.remote.a", stored, remote))
        assertTrue(AdsHelper.isAppExcluded("com.remote.b", stored, remote))
        assertTrue(AdsHelper.isAppExcluded("com.local.c", stored, remote))
        assertFalse(AdsHelper.isAppExcluded("com.remote", stored, remote))
        assertTrue(AdsHelper.isAllowedApp("com.remote.a", stored, remote))
        assertFalse(AdsHelper.isAllowedApp("com.remote.b", stored, remote))

        // Installs a package so that appLabel can resolve the label "New App" for a package that
        // is not yet stored.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.new.app"
            applicationInfo = ApplicationInfo().apply { packageName = "com.new.app"; nonLocalizedLabel = "New App" }
        })
        store.putList("exclude_list", stored)
        // B is updated in place and stays at index 1. The new app is appended at index 3, which
        // gives four entries.
        AdsHelper.addToExcludeList(store, "com.remote.b")
        AdsHelper.addToExcludeList(store, "com.new.app")
        val list = store.getList("exclude_list", InstalledApp::class.java)
        assertEquals(4, list.size)
        assertEquals(InstalledApp("B", "com.remote.b", true, true), list[1])
        assertEquals(InstalledApp("New App", "com.new.app", true, true), list[3])
        assertTrue(AdsHelper.isAppExcluded("com.new.app", list, ""))
    }

    @Test
    fun settingsStoreDefaultsAndLists() {
        assertEquals("", store.getString("missing"))
        assertEquals(0, store.getInt("missing"))
        assertFalse(store.getBoolean("missing"))
        assertTrue(store.getList("missing", InstalledApp::class.java).isEmpty())

        val apps = listOf(InstalledApp("A", "a.b", true, false), InstalledApp("C", "c.d", false, true))
        store.putList("apps", apps)
        assertEquals(apps, store.getList("apps", InstalledApp::class.java))
        // Text that is not a JSON list gives an empty list instead of an exception.
        store.putString("apps", "not a list")
        assertTrue(store.getList("apps", InstalledApp::class.java).isEmpty())
    }

    @Test
    fun adPacingCountsTapsAndScreenChanges() {
        // Idling lets posted startup work finish before the intervals are lowered, so the count
        // starts from a quiet state.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        AppConfig.instance.setAdClickInterval(4)
        AppConfig.instance.setAdScreenInterval(2)
        ShadowLog.clear()

        // Three taps store counts 1, 2 and 3, all below 4. The fourth tap reaches 4, which resets
        // the count to 0 and shows the interstitial.
        repeat(3) { AdsHelper.showAd(main) }
        assertEquals(3, store.getInt("count"))
        assertFalse(logged("AdMobManager", "showInterstitial"))
        AdsHelper.showAd(main)
        assertEquals(0, store.getInt("count"))
        assertTrue(logged("AdMobManager", "showInterstitial"))

        ShadowLog.clear()
        val appStyle = main.findViewById<View>(R.id.bt_app_style)
        // A screen change counts under the same "count" key. 1 is below 2, and the second click
        // reaches 2, which resets the count and shows an ad.
        appStyle.performClick()
        assertEquals(1, store.getInt("count"))
        assertFalse(logged("AdMobManager", "showInterstitial"))
        appStyle.performClick()
        assertEquals(0, store.getInt("count"))
        assertTrue(logged("AdMobManager", "showInterstitial"))
    }

    @Test
    fun rewardedPassLastsADay() {
        val format = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US)
        fun check(grantedHoursAgo: Long): Boolean {
            // 23 hours are 82,800,000 ms, below the 86,400,000 ms of a pass, so the pass is kept.
            // 25 hours are 90,000,000 ms, so both flags are cleared.
            store.putString("currentTime", format.format(Date(System.currentTimeMillis() - grantedHoursAgo * 3_600_000)))
            store.putBoolean("premiumpass", true)
            store.putBoolean("pass_type", true)
            AdsHelper.checkPass(store)
            // checkPass always clears both flags together, so they must stay equal.
            assertEquals(store.getBoolean("premiumpass"), store.getBoolean("pass_type"))
            return store.getBoolean("premiumpass")
        }
        assertTrue(check(23))
        assertFalse(check(25))
        // An unparseable time falls back to 0. The time elapsed since then far exceeds a day, so
        // the pass ends.
        store.putString("currentTime", "")
        store.putBoolean("premiumpass", true)
        AdsHelper.checkPass(store)
        assertFalse(store.getBoolean("premiumpass"))
    }
}
