/*
 * Drives FloatingWidgetService directly under Robolectric instead of through the system's
 * accessibility framework. The service is created by hand, window-change events are built and
 * handed to onAccessibilityEvent, and key presses reach the protected onKeyEvent by reflection.
 * Private views are read from the service's fields. Settings reach the service through the
 * "app_session" preferences, which the tests write before checking the widget's visibility, dial
 * labels, audio stream and saved ball position. Each helper drains the main looper after acting,
 * so posted work has run before anything is asserted.
 */
package evbetra.app.speakerlouder90

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Canvas
import android.media.AudioManager
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.TextView
import evbetra.app.speakerlouder90.activities.SplashActivity
import evbetra.app.speakerlouder90.audio.AudioEffectsController
import evbetra.app.speakerlouder90.audio.BoostController
import evbetra.app.speakerlouder90.audio.VolumeController
import evbetra.app.speakerlouder90.models.InstalledApp
import evbetra.app.speakerlouder90.service.FloatingWidgetService
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.ui.AnalogController
import evbetra.app.speakerlouder90.utils.AdsHelper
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The floating widget: an accessibility service drawing a quick ball and an exclude target. */
@RunWith(RobolectricTestRunner::class)
class FloatingWidgetServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so every use asks the application for the preferences again.
     */
    private val prefs get() = app.getSharedPreferences("app_session", Context.MODE_PRIVATE)
    private val audio get() = app.getSystemService(AudioManager::class.java)
    private val player = "com.example.player"
    private lateinit var service: FloatingWidgetService
    private lateinit var widget: View
    private val ball get() = widget.findViewById<View>(R.id.iv_quick_ball)

    /**
     * It runs both before and after each test because the audio controllers and the billing client
     * are process-wide statics that would otherwise carry one test's state into the next.
     */
    @Before
    @After
    fun reset() {
        resetAppStatics()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads a private field of the service by reflection; the cast throws if the field is null or
     * not a View.
     */
    private fun view(name: String) = FloatingWidgetService::class.java.getDeclaredField(name)
        .apply { isAccessible = true }.get(service) as View

    private fun start() {
        // The value 60 becomes the booster maximum that the expand test's "past half" step is
        // measured against.
        prefs.edit().putString("maximumBoost2", "60").commit()
        // The installed label "Player" is the name the exclude toast shows.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = player
            applicationInfo = ApplicationInfo().apply { packageName = player; nonLocalizedLabel = "Player" }
        })
        // create() runs onCreate only; the widget is attached later, on the first accessibility
        // event.
        service = Robolectric.buildService(FloatingWidgetService::class.java).create().get()
        widget = view("widgetView")
        idle()
    }

    /** A window of [pkg] comes to the front. */
    private fun event(pkg: String, cls: String = "MainScreen") {
        val e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        e.packageName = pkg
        e.className = cls
        Shadow.extract<ShadowAccessibilityRecord>(e).setSourceNode(AccessibilityNodeInfo.obtain())
        service.onAccessibilityEvent(e)
        idle()
    }

    /** One press, down then up; true when both are consumed. onKeyEvent is protected, as the system calls it. */
    private fun key(code: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).map {
        // map is eager, so the up event is sent even when the down event is not consumed; all only
        // checks afterwards.
        FloatingWidgetService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
            .apply { isAccessible = true }.invoke(service, KeyEvent(it, code)) as Boolean
    }.all { it }

    private fun text(id: Int) = widget.findViewById<TextView>(id).text.toString()

    /** Drags the ball from (200, 300) to the raw point (x, y) and lets go. */
    private fun dragBall(x: Float, y: Float) {
        // Move and up carry the same point, so the drop lands where the move left the ball.
        for ((action, px, py) in listOf(Triple(MotionEvent.ACTION_DOWN, 200f, 300f),
            Triple(MotionEvent.ACTION_MOVE, x, y), Triple(MotionEvent.ACTION_UP, x, y))) {
            // With no offset applied, the raw coordinates of each event equal (px, py), which is
            // what the drop arithmetic uses.
            ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, px, py, 0))
        }
        idle()
    }

    /**
     * Robolectric puts every overlay window at (0, 0) whatever its gravity, so the exclude target
     * (92 x 92 px) sits there, and isViewOverlap accepts a drop point (rawX - 25, rawY - 100) with
     * x in -46..46 and y in -92..0. Raw (25, 60) gives (0, -40).
     */
    private fun dropOnExcludeTarget() = dragBall(25f, 60f)

    @Test
    fun attachesOnFirstEventAndShowsOnlyWhileOnAndAppAllowed() {
        start()
        val exclude = view("excludeView")
        // Creation alone adds no window.
        assertFalse(widget.isAttachedToWindow)
        event(player)
        assertTrue(widget.isAttachedToWindow && exclude.isAttachedToWindow)
        assertEquals(View.VISIBLE, widget.visibility)
        // The exclude target is attached but hidden while the ball rests.
        assertEquals(View.GONE, exclude.visibility)

        event("com.spotify.music") // in the remote config's list
        assertEquals(View.GONE, widget.visibility)
        SessionManager.getInstance(app).putList("exclude_list",
            listOf(InstalledApp("Spotify", "com.spotify.music", false, true)))
        event("com.spotify.music") // the user's choice wins over the remote list
        assertEquals(View.VISIBLE, widget.visibility)

        // No event or idle follows the commit, so the preference change itself hides the widget.
        prefs.edit().putBoolean("floating_widget_state", false).commit()
        assertEquals(View.GONE, widget.visibility)
        // With the state off, even an allowed app leaves the widget hidden.
        event(player)
        assertEquals(View.GONE, widget.visibility)
        prefs.edit().putBoolean("floating_widget_state", true).commit()
        assertEquals(View.VISIBLE, widget.visibility)
    }

    @Test
    fun dragOntoExcludeTargetExcludesForegroundAppButNotNoneOrThisApp() {
        start()
        event(app.packageName, FrameLayout::class.java.name) // only the widget's own window so far
        assertEquals(View.VISIBLE, widget.visibility)
        // A drop while this app is in front is refused with a toast and writes no exclude_list.
        dropOnExcludeTarget()
        assertEquals(app.getString(R.string.can_not_exclude), ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains("exclude_list"))

        event(player)
        event(app.packageName, FrameLayout::class.java.name) // the widget itself: player stays in front
        // Raw (150, 200) gives the drop point (125, 100), outside the target's y range of -92..0.
        dragBall(150f, 200f) // not on the target
        assertFalse(prefs.contains("exclude_list"))
        dropOnExcludeTarget()
        assertEquals("Player was excluded", ShadowToast.getTextOfLatestToast())
        val excluded = SessionManager.getInstance(app).getList("exclude_list", InstalledApp::class.java)
        // The entry is saved as user-edited with its state on, the form that overrides the remote
        // list in the first test.
        assertEquals(listOf(player), excluded.filter { it.state && it.isUserEdited }.map { it.packageName })
        // The front app is now excluded, so the widget hides at once.
        assertEquals(View.GONE, widget.visibility)
        // After an exclusion, the saved y is half the screen height rather than the drop point's.
        assertEquals(app.resources.displayMetrics.heightPixels / 2, prefs.getInt("ybutton", -1))
    }

    @Test
    fun ballSnapsToNearestEdgeAndSavesPosition() {
        start()
        event(player)
        val width = app.resources.displayMetrics.widthPixels
        dragBall(250f, 300f) // centre 250 is right of the middle
        // Snapping right puts the window's x at the full screen width.
        assertEquals(width, (widget.layoutParams as WindowManager.LayoutParams).x)
        assertEquals(width, prefs.getInt("xbutton", -1))
        // The saved y is rawY - 100, the same offset the drop point uses: 300 gives 200 here, and
        // 250 gives 150 below.
        assertEquals(200, prefs.getInt("ybutton", -1))
        dragBall(60f, 250f)
        assertEquals(0, (widget.layoutParams as WindowManager.LayoutParams).x)
        assertEquals(0, prefs.getInt("xbutton", -1))
        assertEquals(150, prefs.getInt("ybutton", -1))
        // Drags do not count as taps, so the panel stays collapsed.
        assertEquals(View.GONE, widget.findViewById<View>(R.id.cl_expanded_part).visibility)
    }

    @Test
    fun tapExpandsPanelWhoseDialsFollowTheAdvanceRules() {
        start()
        event(player)
        val expanded = widget.findViewById<View>(R.id.cl_expanded_part)
        ball.performClick()
        assertEquals(View.VISIBLE, expanded.visibility)

        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC)) // volume_state was never on
        // Turning the dial unmutes the stream, and the label shows twice the level, so level 20
        // reads 40 and the stream lands on 6.
        turn(widget.findViewById(R.id.analog_volume), 20)
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertEquals("Volume 40", text(R.id.tv_volume))
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        val booster = widget.findViewById<AnalogController>(R.id.analog_booster)
        turn(booster, 20)
        turn(booster, 20) // past half of the maximum 60
        // Two turns of 20 leave the dial at 31; the stored boost is 30, and the label, twice that,
        // reads 60.
        assertEquals(31, booster.progress)
        assertEquals("Booster 60", text(R.id.tv_booster))
        assertEquals(30, prefs.getInt("boostVAlue", -1))
        // Raising the boost starts SpeakerBoostService.
        assertEquals(SpeakerBoostService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // The panel collapses only after time passes; idle() alone runs no delayed task, so
        // idleFor is needed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(View.GONE, expanded.visibility)
        ball.performClick()
        // Open app starts SplashActivity and hides the widget.
        widget.findViewById<View>(R.id.tv_open_app).performClick()
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(View.GONE, widget.visibility)
    }

    @Test
    fun volumeKeysAndSettingChangesRefreshDials() {
        // The volume is set before start, so the dial is built from 6 of 15.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)
        start()
        event(player)
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP)) // the system adds no step of its own
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("Volume 48", text(R.id.tv_volume)) // 7 of 15 is level 24
        // This press's result is not asserted; the stream volume check below covers it.
        key(KeyEvent.KEYCODE_VOLUME_DOWN)
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("Volume 40", text(R.id.tv_volume))

        prefs.edit().putInt("vol_level", 30).putInt("boostVAlue", 20).commit() // set from the app
        // No event or idle follows the commit, so the dials track vol_level and boostVAlue
        // directly, each label reading twice the stored value.
        assertEquals("Volume 60", text(R.id.tv_volume))
        assertEquals("Booster 40", text(R.id.tv_booster))
    }
}
