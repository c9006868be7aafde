/*
 * Checks the settings screen and the excluded-apps screen under Robolectric. SettingActivityTest
 * clicks each settings row and reads back what it writes to the session preferences (soft boost
 * shape, floating widget state, notification mode, maximum boost and the stored boost it caps) and
 * where the other rows lead. ExcludeAppsActivityTest installs launchable and non-launchable
 * packages in the shadow package manager, waits for the screen's background scan, then checks the
 * listed rows, search, per-row and select-all edits and the list stored under "exclude_list".
 * Every UI step is followed by idling the main looper so posted work has run before asserting.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.SearchView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import evbetra.app.speakerlouder90.activities.ExcludeAppsActivity
import evbetra.app.speakerlouder90.activities.SettingActivity
import evbetra.app.speakerlouder90.models.InstalledApp
import evbetra.app.speakerlouder90.utils.AdsHelper
import evbetra.app.speakerlouder90.utils.SessionManager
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    /**
     * Fetched when the test instance is built; JUnit builds a new instance for each test.
     */
    private val prefs = sessionPrefs()

    @Before
    fun setUp() {
        resetAppStatics()
        // What MainActivity stores on its first start.
        prefs.edit().putString("maximumBoost2", "100").putString("notification", "1").commit()
    }

    private fun start(): SettingActivity {
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        idle()
        return activity
    }

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** Picks an item of the latest single-choice dialog and returns the dialog's items. */
    private fun choose(index: Int): List<CharSequence> {
        // Items are read before clicking because clickOnItem dismisses the dialog, as asserted
        // below.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val items = shadowOf(dialog).items.toList()
        shadowOf(dialog).clickOnItem(index)
        idle()
        assertFalse(dialog.isShowing)
        return items
    }

    @Test
    fun softBoostRowAndSwitchStoreShape() {
        val activity = start()
        val switch = activity.findViewById<Switch>(R.id.switch_soft_boost)
        // With no "shape" key stored the switch starts on.
        assertTrue(switch.isChecked)
        // The row and the switch itself both toggle and store: the row writes false, the switch
        // click then writes true.
        click(activity, R.id.rl_soft_boost)
        assertFalse(switch.isChecked)
        assertFalse(prefs.getBoolean("shape", true))
        switch.performClick()
        assertTrue(prefs.getBoolean("shape", false))
    }

    @Test
    fun floatingWidgetRowTogglesWithPermissionsAndOtherwiseAsksForThem() {
        // Both permissions granted: the switch starts on and the row simply toggles it.
        grantWidget(accessibility = true, overlay = true)
        val granted = start()
        val switch = granted.findViewById<Switch>(R.id.switch_floating_widget)
        assertTrue(switch.isChecked)
        click(granted, R.id.rl_floating_widget)
        assertFalse(switch.isChecked)
        assertFalse(prefs.getBoolean("floating_widget_state", true))

        grantWidget(accessibility = false, overlay = false)
        val activity = start()
        assertFalse(activity.findViewById<Switch>(R.id.switch_floating_widget).isChecked)
        // Without permissions the row does not toggle but asks for them.
        click(activity, R.id.rl_floating_widget)
        val overlay = acceptWidgetPermissionRequests(activity)

        grantWidget(accessibility = true, overlay = true)
        // Permissions are granted before the result arrives, so even RESULT_CANCELED turns the
        // switch on and stores it: the activity rechecks the permissions on return instead of
        // trusting the result code.
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_CANCELED, null)
        assertTrue(activity.findViewById<Switch>(R.id.switch_floating_widget).isChecked)
        assertTrue(prefs.getBoolean("floating_widget_state", false))
    }

    @Test
    fun notificationRowStoresTheChosenMode() {
        val activity = start()
        click(activity, R.id.rl_notification)
        // The chosen index is stored as text: item 0 "during active mode" gives "0", item 1 gives
        // "1".
        assertEquals(listOf("during active mode", "always"), choose(0).map { it.toString() })
        assertEquals("0", prefs.getString("notification", null))
        click(activity, R.id.rl_notification)
        choose(1)
        assertEquals("1", prefs.getString("notification", null))
    }

    @Test
    fun maximumBoostRowStoresTheChoiceAndShowsIt() {
        val activity = start()
        val text = activity.findViewById<TextView>(R.id.tv_max_volume)
        assertEquals("100 %", text.text.toString())
        click(activity, R.id.rl_max_boost)
        // Items run 10% to 100% in steps of 10; index 5 is "60%", stored as "60" and shown as "60
        // %".
        assertEquals((1..10).map { "${it * 10}%" }, choose(5).map { it.toString() })
        assertEquals("60", prefs.getString("maximumBoost2", null))
        assertEquals("60 %", text.text.toString())
    }

    @Test
    fun maximumBoostCapsTheStoredBoostAtHalf() {
        val activity = start()
        // (stored boost, chosen item, boost after): above, equal to and below half, then 100 %.
        for ((boost, item, expected) in listOf(Triple(40, 5, 30), Triple(30, 5, 30), Triple(10, 3, 10), Triple(60, 9, 50))) {
            prefs.edit().putInt("boostVAlue", boost).commit()
            click(activity, R.id.rl_max_boost)
            choose(item)
            // The message names the failing case; all runs share one activity, so the last choice,
            // item 9, leaves "100" stored.
            assertEquals("boost $boost, item $item", expected, prefs.getInt("boostVAlue", -1))
        }
        assertEquals("100", prefs.getString("maximumBoost2", null))
        assertEquals("100 %", activity.findViewById<TextView>(R.id.tv_max_volume).text.toString())
    }

    @Test
    fun otherRowsOpenExcludedAppsSupportAndBackReturnsOk() {
        val activity = start()
        val badge = activity.findViewById<TextView>(R.id.tv_msg_count)
        // The message badge starts hidden with a count of "0".
        assertEquals(View.INVISIBLE, badge.visibility)
        assertEquals("0", badge.text.toString())

        click(activity, R.id.rl_excluded_apps)
        assertEquals(ExcludeAppsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Cleared first so only a log entry from this click can match.
        ShadowLog.clear()
        click(activity, R.id.rl_contact_support)
        assertTrue(ShadowLog.getLogsForTag("Intercom").any { it.msg == "displayMessenger" })

        click(activity, R.id.iv_back)
        // Back finishes with RESULT_OK and an "on_back" extra of true.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("on_back", false))
    }
}

@RunWith(RobolectricTestRunner::class)
class ExcludeAppsActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun installApps() {
        install("com.spotify.music", "Spotify") // in the remote config's list
        install("com.soundcloud.android", "SoundCloud") // in the remote config's list
        install("org.alpha.notes", "Alpha Notes")
        install("net.zed.player", "Zed Player")
        // Installed but with no launcher activity, so it never appears in the list.
        install("com.hidden.service", "Hidden", launcher = false)
        idle() // the remote config lands in "remote_config_apps_list"
    }

    /**
     * Every package gets a label; only launcher apps also get a MAIN/LAUNCHER intent filter, which
     * is what makes the screen list them.
     */
    private fun install(pkg: String, label: String, launcher: Boolean = true) {
        val packages = shadowOf(app.packageManager)
        packages.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        if (!launcher) return
        val main = ComponentName(pkg, "$pkg.Main")
        packages.addActivityIfNotPresent(main)
        packages.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Waits for the background scan: the loading dialog goes away when the list is ready. */
    private fun loaded(activity: ExcludeAppsActivity): ExcludeAppsActivity {
        // The scan runs off the main thread, so idling alone cannot finish it; this polls up to
        // 250 times with 20 ms sleeps, about 5 seconds, and the assert below fails if loading is
        // still shown.
        for (i in 1..250) {
            idle()
            if (!ShadowDialog.getLatestDialog().isShowing) break
            Thread.sleep(20)
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        return activity
    }

    private fun start() = loaded(Robolectric.buildActivity(ExcludeAppsActivity::class.java).setup().get())

    /** The shown rows as "name=checked". */
    private fun rows(activity: ExcludeAppsActivity): List<String> {
        // Idles first so adapter changes are laid out; rows are read from the RecyclerView's
        // attached children.
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.appName).text.toString() + "=" + it.findViewById<CheckBox>(R.id.checkBox).isChecked
        }
    }

    private fun menuView(activity: ExcludeAppsActivity, id: Int): View =
        activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id).actionView!!

    /**
     * Sorted so comparisons do not depend on storage order.
     */
    private fun stored() = SessionManager.getInstance(app).getList("exclude_list", InstalledApp::class.java)
        .map { it.packageName + "=" + it.state }.sorted()

    @Test
    fun listsLaunchableAppsByNameWithTheirStateAfterLoading() {
        // A user's edit wins over the remote list; an unedited stored state does not count.
        SessionManager.getInstance(app).putList("exclude_list", listOf(
            InstalledApp("Spotify", "com.spotify.music", false, true),
            InstalledApp("Alpha Notes", "org.alpha.notes", true, false)))
        // Only created, so the loading dialog can be seen before the scan ends.
        val controller = Robolectric.buildActivity(ExcludeAppsActivity::class.java).create()
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        assertEquals(app.getString(R.string.loading_wait), message(loading))

        val activity = loaded(controller.start().postCreate(null).resume().visible().get())
        // Traced: Spotify is false despite the remote list, Alpha Notes false despite its stored
        // true, SoundCloud true from the remote list, Zed Player false by default; rows are sorted
        // by name and "Hidden" is absent.
        assertEquals(listOf("Alpha Notes=false", "SoundCloud=true", "Spotify=false", "Zed Player=false"), rows(activity))
    }

    @Test
    fun searchFiltersByNameOrPackageAndTappingARowStoresIt() {
        val activity = start()
        val search = menuView(activity, R.id.item_search) as SearchView
        // Matching ignores case and checks name or package: "player" finds Zed Player by name,
        // "COM.S" finds com.soundcloud and com.spotify; with no stored list here Spotify takes
        // true from the remote list.
        search.setQuery("player", false)
        assertEquals(listOf("Zed Player=false"), rows(activity))
        search.setQuery("COM.S", false)
        assertEquals(listOf("SoundCloud=true", "Spotify=true"), rows(activity))

        search.setQuery("Zed", false)
        assertEquals(listOf("Zed Player=false"), rows(activity))
        // A tap toggles the row and stores it at once, as stored() shows.
        activity.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        assertEquals(listOf("Zed Player=true"), rows(activity))
        assertTrue(stored().contains("net.zed.player=true"))
        search.setQuery("", false)
        assertEquals(4, rows(activity).size)

        // The list is not rescanned on a new query, so an uninstalled app still shows with its
        // state.
        shadowOf(app.packageManager).removePackage("net.zed.player") // uninstalled while listed
        search.setQuery("Zed", false)
        assertEquals(listOf("Zed Player=true"), rows(activity))
    }

    @Test
    fun selectAllSetsEveryAppAndAChangeElsewhereReloads() {
        val activity = start()
        val all = menuView(activity, R.id.item_check_all) as CheckBox
        // Setting the box in code without it being pressed is ignored by the screen.
        all.isChecked = true // not pressed by the user: nothing changes
        assertEquals(listOf("Alpha Notes=false", "SoundCloud=true", "Spotify=true", "Zed Player=false"), rows(activity))

        all.isChecked = false
        // Pressed, so each performClick counts as the user's: the first toggles to checked and
        // sets every app true, the second clears all and stores false.
        all.isPressed = true
        all.performClick()
        assertEquals(listOf("Alpha Notes=true", "SoundCloud=true", "Spotify=true", "Zed Player=true"), rows(activity))
        all.performClick()
        assertTrue(rows(activity).all { it.endsWith("=false") })
        assertTrue(stored().all { it.endsWith("=false") })

        // A change made to the stored list elsewhere reloads the screen: only Zed Player turns
        // true and the others keep their stored false.
        AdsHelper.addToExcludeList(SessionManager.getInstance(app), "net.zed.player")
        assertEquals(listOf("Alpha Notes=false", "SoundCloud=false", "Spotify=false", "Zed Player=true"), rows(activity))
    }
}
