/*
 * Starts the app from its launcher screen under Robolectric and checks the way into the main
 * screen. The first test checks that the splash shows a loading dialog. It also checks that the
 * remote config defaults reach AppConfig and the settings store, and that the splash finishes and
 * starts MainActivity after a wait. MainActivity is then built from that intent, and either panel
 * must be visible. The second test checks that a recreated splash starts MainActivity exactly once
 * and that a splash destroyed mid-wait starts nothing. show and print walk the visible view tree
 * and print each text, button and switch.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.activities.SplashActivity
import evbetra.app.speakerlouder90.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Starts the app as Android does (LoudlyApp, then the launcher SplashActivity) and prints what
 * each screen shows. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startsFromSplashIntoMainScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Runs posted startup work, so the dialog and config values exist before they are
        // asserted.
        shadowOf(Looper.getMainLooper()).idle()
        show(splash)
        // The most recent dialog is the loading dialog, so the cast to AlertDialog is expected to
        // hold.
        val loading = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(loading.isShowing)
        println("Dialog: " + loading.findViewById<TextView>(android.R.id.message)?.text)

        // Remote config: the defaults xml, copied into AppConfig and the settings store.
        assertEquals(5L, AppConfig.instance.adClickInterval)
        assertEquals(3L, AppConfig.instance.adScreenInterval)
        // The apps list written to the store must equal the value AppConfig holds, and it must not
        // be empty.
        val apps = LoudlyApp.getInstance().prefs.getString("remote_config_apps_list")
        assertEquals(AppConfig.instance.floatingWidgetApps, apps)
        assertTrue(apps.isNotEmpty())

        // Four seconds of looper time let the splash's wait run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(splash.isFinishing)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        // Building MainActivity from the recorded intent gives it what the splash passed on.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        show(main)
        assertTrue(main.basicFragment.isVisible || main.advanceFragment.isVisible)
    }

    @Test
    fun splashTurnedOrLeftDuringTheWaitOpensTheMainScreenOnlyOnce() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        controller.recreate() // the device is turned during the wait
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val instrumentation = shadowOf(controller.get())
        assertEquals(MainActivity::class.java.name, instrumentation.nextStartedActivity.component!!.className)
        // A second read returns null, which proves that only one start was recorded.
        assertNull(instrumentation.nextStartedActivity)

        Robolectric.buildActivity(SplashActivity::class.java).setup().pause().stop().destroy() // Back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // The started-activity queue comes from Robolectric's shared instrumentation, so null
        // shows that the destroyed splash started nothing.
        assertNull(instrumentation.nextStartedActivity)
    }

    private fun show(activity: Activity) {
        println("== " + activity.javaClass.simpleName)
        print(activity.window.decorView)
    }

    private fun print(view: View) {
        // Hidden views and all their children are skipped.
        if (!view.isShown) return
        // CompoundButton is tested before TextView because it is a TextView subclass. Swapping the
        // order would print switches as plain text.
        when (view) {
            is CompoundButton -> println("  [" + view.javaClass.simpleName + "] " + view.text + " checked=" + view.isChecked)
            is TextView -> if (view.text.isNotEmpty()) println("  " + (if (view.isClickable) "[button] " else "") + view.text)
            is ViewGroup -> for (i in 0 until view.childCount) print(view.getChildAt(i))
            else -> if (view.isClickable) println("  [" + view.javaClass.simpleName + " " + idName(view) + "]")
        }
    }

    /**
     * A view without an id would make getResourceEntryName throw, so it prints as an empty name.
     */
    private fun idName(view: View) =
        if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id)
}
