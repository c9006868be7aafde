/*
 * Robolectric tests for MainActivity's basic and advance panels, the SpeakerBoostService, its
 * messages and its notification. The tests read prefs from the same "app_session" file that
 * SessionManager uses by default. turn sends real touch events to an AnalogController dial. drag
 * sets a SeekBar and reports the change as a user's. effect reads the AudioEffectsController's
 * private effects by reflection. runService starts the service as the system would and routes
 * bindService for its intent to the service's Messenger. reset runs before and after every test,
 * so the shared statics start clean.
 */
package evbetra.app.speakerlouder90

import android.app.ActivityManager
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.activities.StopBoostActivity
import evbetra.app.speakerlouder90.audio.AudioEffectsController
import evbetra.app.speakerlouder90.audio.BoostController
import evbetra.app.speakerlouder90.audio.VolumeController
import evbetra.app.speakerlouder90.service.NotificationListener
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.ui.AnalogController
import evbetra.app.speakerlouder90.utils.AdsHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.lang.reflect.Proxy
import java.time.Duration

/** The basic and advance panels of MainActivity, the boost service and its notification. */
/** Turns the dial clockwise by [segments] ticks (at most 20 per move) with real touch events. */
internal fun turn(dial: AnalogController, segments: Int) {
    // A 200 by 200 layout puts the dial's centre at (100, 100), which the touch points below
    // circle around.
    dial.layout(0, 0, 200, 200)
    dial.draw(Canvas()) // the dial takes its centre from onDraw
    // The finger goes down at segment 10, moves to 10 plus segments and lifts at the same point.
    // With 0 segments it only touches the dial.
    for ((action, seg) in listOf(MotionEvent.ACTION_DOWN to 10, MotionEvent.ACTION_MOVE to 10 + segments,
        MotionEvent.ACTION_UP to 10 + segments)) {
        // For 20 segments the move point is segment 30: 30 × 5.8 + 92.9 = 266.9 degrees. That is
        // turned into radians and placed 90 px from the centre.
        val a = Math.toRadians(seg * 5.8 + 92.9)
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
            (100 + 90 * Math.cos(a)).toFloat(), (100 + 90 * Math.sin(a)).toFloat(), 0))
    }
    idle()
}

@RunWith(RobolectricTestRunner::class)
class BoostPanelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("app_session", Context.MODE_PRIVATE)
    private val audio get() = app.getSystemService(AudioManager::class.java)
    private val music get() = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
    private val serviceIntent get() = Intent(app, SpeakerBoostService::class.java)

    @Before
    @After
    fun reset() {
        resetAppStatics()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(basic: Boolean): ActivityController<MainActivity> {
        // Written before setup, so MainActivity reads them while it is built. is_basic decides
        // which panel the test then uses.
        prefs.edit().putBoolean("is_basic", basic).putBoolean("show_permission", false)
            .putBoolean("support_dialog", true).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** A drag moves the bar, then reports the new progress as the user's. */
    private fun drag(bar: SeekBar, value: Int) {
        bar.progress = value
        // Setting progress in code reports fromUser false. This explicit call with true makes the
        // panel treat it as a drag.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, value, true)
        idle()
    }

    /** Robolectric lists audio effects only up to SDK 29, so they are read from the controller. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> effect(name: String): T? = AudioEffectsController::class.java.getDeclaredField(name)
        .apply { isAccessible = true }.get(AudioEffectsController.getInstance()) as T?

    private fun gain() = effect<LoudnessEnhancer>("loudnessEnhancer")!!.targetGain

    /** Starts the boost service as Android would and lets bindService reach its Messenger. */
    private fun runService(): SpeakerBoostService {
        val service = Robolectric.buildService(SpeakerBoostService::class.java, serviceIntent)
            .create().startCommand(0, 1).get()
        val name = ComponentName(app, SpeakerBoostService::class.java)
        // Makes a later bindService for this intent connect to the service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent, name, service.onBind(serviceIntent))
        // Lists the service as running for any code that checks the running services.
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setServices(listOf(ActivityManager.RunningServiceInfo().apply { this.service = name }))
        return service
    }

    @Test
    fun basicPanelSetsVolumeAndCappedBoostThenStopResetsIt() {
        // "60" is the cap that the boost slider is held to below.
        prefs.edit().putString("maximumBoost2", "60").commit()
        val activity = start(basic = true).get()
        val view = activity.basicFragment.requireView()
        drag(view.findViewById(R.id.vol), 50)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), music)
        drag(view.findViewById(R.id.vol), 20)
        // Level 20 gives 20 × 15 / 50 = 6 steps of the stream, and the label shows 20 × 2 = 40.
        assertEquals(6, music)
        assertEquals("40", text(view, R.id.vol_value))

        val boost = view.findViewById<SeekBar>(R.id.boost)
        drag(boost, 45) // held to half of the maximum 60
        assertEquals(30, boost.progress)
        // Progress 30 is shown as 60. The stored pair is boostVAlue 30 and boost2 900.
        assertEquals("60", text(view, R.id.boost_value))
        assertEquals(30, prefs.getInt("boostVAlue", -1))
        assertEquals(900, prefs.getInt("boost2", -1))
        val started = shadowOf(app).nextStartedService
        assertEquals(SpeakerBoostService::class.java.name, started.component!!.className)
        Robolectric.buildService(SpeakerBoostService::class.java, started).create().startCommand(0, 1)
        // The service's gain here is 900 × 750 / 100 = 6750.
        assertEquals(900 * 750 / 100f, gain(), 0f)
        assertTrue(effect<Equalizer>("equalizer")!!.enabled)

        generateSequence { shadowOf(app).nextStoppedService }.count() // stops before the boost
        view.findViewById<View>(R.id.btn_stop).performClick()
        // Stop first opens StopBoostActivity for a result. The values stay unchanged until the
        // delay below passes.
        assertEquals(StopBoostActivity::class.java.name,
            shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        assertEquals(30, prefs.getInt("boostVAlue", -1))
        // After 500 ms the boost is reset to 0 in the bar and both prefs, and the service that was
        // started is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(0, boost.progress)
        assertEquals(0, prefs.getInt("boostVAlue", -1))
        assertEquals(0, prefs.getInt("boost2", -1))
        assertEquals(started.component, shadowOf(app).nextStoppedService.component)
    }

    @Test
    fun advanceDialsSetVolumeMuteAndCappedBoost() {
        prefs.edit().putString("maximumBoost2", "60").commit()
        // Volume starts at 0, so the 6 that follows comes from the dial alone.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        val view = start(basic = false).get().advanceFragment.requireView()
        val volume = view.findViewById<AnalogController>(R.id.analog_volume)
        turn(volume, 20) // dial 1 -> 21: volume level 20
        assertEquals("Volume 40", text(view, R.id.tv_volume))
        assertEquals(20, prefs.getInt("vol_level", -1))
        // Dial level 20 gives 20 × 15 / 50 = 6 stream steps and the label 40.
        assertEquals(6, music)

        view.findViewById<View>(R.id.tv_volume_off).performClick()
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        turn(volume, 5) // turning the dial switches the volume back on
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        // Five more ticks give level 25, shown as 50.
        assertEquals("Volume 50", text(view, R.id.tv_volume))

        val booster = view.findViewById<AnalogController>(R.id.analog_booster)
        turn(booster, 20)
        assertEquals(20, prefs.getInt("boostVAlue", -1))
        turn(booster, 20) // past half of the maximum 60
        // The dial itself goes to 31, but the stored boost stays at 30, half of the cap 60.
        assertEquals(31, booster.progress)
        assertEquals("Booster 60", text(view, R.id.tv_booster))
        assertEquals(30, prefs.getInt("boostVAlue", -1))
        assertEquals(900, prefs.getInt("boost2", -1))
        assertTrue(AudioEffectsController.getInstance().isBoosted)

        view.findViewById<View>(R.id.tv_booster_off).performClick()
        assertFalse(AudioEffectsController.getInstance().isBoosted)
        turn(booster, 0) // touching the dial switches the booster back on
        assertTrue(AudioEffectsController.getInstance().isBoosted)
    }

    @Test
    fun equalizerBandsReachRunningServiceAndOffRestoresDefaults() {
        // The service runs first, so band changes have a running service to reach.
        runService()
        val view = start(basic = false).get().advanceFragment.requireView()
        val labels = (1..5).map { text(view, app.resources.getIdentifier("tv_eq_$it", "id", app.packageName)) }
        assertEquals(listOf("60Hz", "230Hz", "910Hz", "3.6KHz", "14KHz"), labels)
        val band1 = view.findViewById<SeekBar>(R.id.seekBar1)
        assertEquals(1800, band1.progress) // device default 300 mB in -1500..1500

        // Progress 2000 becomes 2000 - 1500 = 500 mB, and seekBar4 at 1000 becomes -500 mB, on
        // bands 0 and 3.
        drag(band1, 2000)
        drag(view.findViewById(R.id.seekBar4), 1000)
        assertEquals(500, prefs.getInt("equ_1", 0))
        val equalizer = effect<Equalizer>("equalizer")!!
        assertEquals(500.toShort(), equalizer.getBandLevel(0))
        assertEquals((-500).toShort(), equalizer.getBandLevel(3))

        // Off writes the defaults 300, 0, 0, 0 and 300 back, puts band 1 back at 1800, clears
        // eq_state and drops the equalizer.
        view.findViewById<View>(R.id.tv_eq_off).performClick()
        idle()
        assertEquals(listOf(300, 0, 0, 0, 300), (1..5).map { prefs.getInt("equ_$it", -1) })
        assertEquals(1800, band1.progress)
        assertFalse(prefs.getBoolean("eq_state", true))
        assertFalse(AudioEffectsController.getInstance().hasEqualizer())
    }

    @Test
    fun mediaControlsNeedNotificationAccessThenDriveFirstSession() {
        val calls = mutableListOf<String>()
        // A dynamic proxy implements ISessionController. It records each method name called and
        // returns false, 0 or null, with a new Binder for asBinder.
        val binder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISessionController::class.java)) { _, m, _ ->
            calls += m.name
            when (m.returnType) {
                Boolean::class.javaPrimitiveType -> false
                Int::class.javaPrimitiveType -> 0
                Long::class.javaPrimitiveType -> 0L
                else -> if (m.name == "asBinder") Binder() else null
            }
        } as ISessionController
        val session = MediaController(app, MediaSession.Token(0, binder))
        fun meta(title: String) = MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).build()
        fun state(s: Int) = PlaybackState.Builder().setState(s, 0, 1f).build()
        shadowOf(session).setMetadata(meta("Song A"))
        shadowOf(session).setPlaybackState(state(PlaybackState.STATE_PLAYING))
        // Registers the controller as an active session for MediaSessionManager to list.
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(session)

        val view = start(basic = false).get().advanceFragment.requireView()
        // Without notification access no session is read, so the title stays "No track playing"
        // and no play or pause call is made.
        view.findViewById<View>(R.id.iv_play_pause).performClick()
        assertEquals("No track playing", text(view, R.id.tv_song_title))
        assertTrue(calls.none { it in setOf("play", "pause") })

        // Listing NotificationListener's component here is what NotificationManagerCompat reads as
        // granted access.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NotificationListener::class.java).flattenToString())
        // While the state is PLAYING the click sends pause. After the state is set to PAUSED it
        // sends play, then next and previous, in that order.
        view.findViewById<View>(R.id.iv_play_pause).performClick()
        assertEquals("Song A", text(view, R.id.tv_song_title))
        shadowOf(session).setPlaybackState(state(PlaybackState.STATE_PAUSED))
        view.findViewById<View>(R.id.iv_play_pause).performClick()
        view.findViewById<View>(R.id.iv_fwd).performClick()
        view.findViewById<View>(R.id.iv_bwd).performClick()
        assertEquals(listOf("pause", "play", "next", "previous"),
            calls.filter { it in setOf("play", "pause", "next", "previous") })
        shadowOf(session).setMetadata(meta("Song B"))
        // Firing the registered callbacks is what makes the panel refresh the title.
        shadowOf(session).executeOnMetadataChanged(meta("Song B"))
        idle()
        assertEquals("Song B", text(view, R.id.tv_song_title))
    }

    @Test
    fun notificationFollowsSetting() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val controller = start(basic = true)
        val view = controller.get().basicFragment.requireView()
        assertEquals("1", prefs.getString("notification", null))
        // The default "notification" is written as "1", so while nothing is boosted notification 8
        // is absent.
        assertNull(nm.getNotification(8)) // mode 1, not boosted

        // A boost of 10 shows the notification on channel my_channel_01 with the "on" icon.
        drag(view.findViewById(R.id.boost), 10)
        val shown = nm.getNotification(8)
        assertEquals("my_channel_01", shown.channelId)
        assertEquals(R.drawable.ic_equalizer_on, shown.smallIcon.resId)

        view.findViewById<View>(R.id.btn_stop).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertNull(nm.getNotification(8))

        // Mode "0" is read again on resume and shows the notification with the "off" icon even
        // though nothing is boosted.
        prefs.edit().putString("notification", "0").commit()
        controller.pause().resume()
        idle()
        assertEquals(R.drawable.ic_equalizer_off, nm.getNotification(8).smallIcon.resId)
    }

    @Test
    fun volumeKeysMoveStreamAndBothPanels() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)
        val activity = start(basic = true).get()
        assertEquals(6, music)
        val basic = activity.basicFragment.requireView()
        val advance = activity.advanceFragment.requireView()
        for ((key, expected) in listOf(KeyEvent.KEYCODE_VOLUME_UP to 7, KeyEvent.KEYCODE_VOLUME_UP to 8,
            KeyEvent.KEYCODE_VOLUME_DOWN to 7, KeyEvent.KEYCODE_VOLUME_DOWN to 6)) {
            assertTrue(activity.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key)))
            idle()
            assertEquals(expected, music)
            val level = prefs.getInt("vol_level", -1)
            // The stored level maps to stream steps by integer division; a level of 24 would give
            // 24 × 15 / 50 = 7. Both panels must show the same level, the basic label as level ×
            // 2.
            assertEquals(expected, level * 15 / 50)
            assertEquals(level, basic.findViewById<SeekBar>(R.id.vol).progress)
            assertEquals("${level * 2}", text(basic, R.id.vol_value))
            assertEquals("Volume ${level * 2}", text(advance, R.id.tv_volume))
        }
    }

    @Test
    fun serviceMessagesReleaseAndReapplyEffects() {
        // With the booster on, boost2 600 gives a gain of 600 × 750 / 100 = 4500, checked below.
        prefs.edit().putBoolean("booster_state", true).putInt("boost2", 600)
            .putInt("default_eq_1", 300).putInt("equ_1", -600).commit()
        val service = Robolectric.buildService(SpeakerBoostService::class.java, serviceIntent).create().startCommand(0, 1).get()
        assertEquals(4500f, gain(), 0f)
        val messenger = Messenger(service.onBind(serviceIntent))

        // Message 3 releases both the equalizer and the loudness enhancer.
        messenger.send(Message.obtain(null, 3))
        idle()
        assertFalse(AudioEffectsController.getInstance().hasEqualizer())
        assertNull(effect<LoudnessEnhancer>("loudnessEnhancer"))

        prefs.edit().putInt("boost2", 1200).commit()
        // Message 2 reapplies the prefs as they are now. boost2 1200 gives 9000, and equ_1 -600
        // lands on band 0.
        messenger.send(Message.obtain(null, 2))
        idle()
        assertTrue(AudioEffectsController.getInstance().hasEqualizer())
        assertEquals(9000f, gain(), 0f)
        assertEquals((-600).toShort(), effect<Equalizer>("equalizer")!!.getBandLevel(0))
    }
}
