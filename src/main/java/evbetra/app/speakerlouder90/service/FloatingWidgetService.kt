/*
 * Runs as an accessibility service that draws a draggable floating ball over other apps; the ball
 * expands into volume and booster dials, and the service also takes over the hardware volume keys.
 * onCreate loads preferences, controllers and the exclude list, then inflates the views. The
 * overlay windows are first attached in onAccessibilityEvent, and window-state events from there
 * update the tracked foreground package, which decides whether the ball is visible. Dial turns and
 * key presses write through VolumeController and BoostController, then start, bind or message
 * SpeakerBoostService and refresh its notification. Changes to the "app_session" preferences
 * re-sync the dials, the visibility and the exclude list.
 */
package evbetra.app.speakerlouder90.service

import android.accessibilityservice.AccessibilityService
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.PixelFormat
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.google.firebase.crashlytics.FirebaseCrashlytics

import evbetra.app.speakerlouder90.Options
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.activities.SplashActivity
import evbetra.app.speakerlouder90.audio.AudioEffectsController
import evbetra.app.speakerlouder90.audio.BoostController
import evbetra.app.speakerlouder90.audio.VolumeController
import evbetra.app.speakerlouder90.models.InstalledApp
import evbetra.app.speakerlouder90.ui.AnalogController
import evbetra.app.speakerlouder90.utils.AdsHelper
import evbetra.app.speakerlouder90.utils.SessionManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Being an AccessibilityService is what allows the TYPE_ACCESSIBILITY_OVERLAY windows and
 * onKeyEvent. The ServiceConnection part receives the binder of SpeakerBoostService, and the
 * preference listener keeps the UI in step with stored values.
 */
class FloatingWidgetService : AccessibilityService(),
    ServiceConnection, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in setUpViews. Every addView, removeView and updateViewLayout for the ball, the overlay
     * and the exclude target goes through it.
     */
    private var windowManager: WindowManager? = null
    /**
     * Shared SessionManager instance. It holds the on/off states, the saved ball position and the
     * exclude list. When it is null, most reads fall back to defaults and writes are skipped.
     */
    private var prefStore: SessionManager? = null
    /**
     * Registered with this service as listener in initUtils and unregistered in onDestroy.
     */
    private var sessionPrefs: SharedPreferences? = null
    /**
     * Non-null only between onServiceConnected and unbinding. sendMessage does nothing while it is
     * null, and it doubles as the "is bound" flag before unbindService.
     */
    private var serviceMessenger: Messenger? = null

    // audio
    private var audioManager: AudioManager? = null

    /**
     * Effects singleton from AudioEffectsController. Its isBoosted and hasEqualizer results decide
     * whether SpeakerBoostService should run.
     */
    private var speakerController : AudioEffectsController? = null
    /**
     * Both controllers are created only when audioManager, speakerController and prefStore all
     * exist. Otherwise they stay null and every call made through ?. on them does nothing.
     */
    private var volumeController: VolumeController? = null
    private var boosterController: BoostController? = null

    // UI
    private var quickBallParams: WindowManager.LayoutParams? = null
    /**
     * Drop target shown at the bottom centre only while the ball is being dragged. Releasing the
     * ball over it adds the foreground app to the exclude list.
     */
    private var excludeView: View? = null
    /**
     * Empty full-screen view placed beneath the widget while the panel is open, so a tap anywhere
     * outside the panel closes it.
     */
    private var expandedOverlay: View? = null


    /**
     * Root overlay that holds both the ball and the expanded panel. It is positioned by
     * quickBallParams and stays hidden until updateFloatingWidgetVisibility allows it.
     */
    private var widgetView: View? = null
    private var quickBall: ImageView? = null
    private var expandedPart: ConstraintLayout? = null
    /**
     * The indicator images are rotated by updateVolumeLabel and updateBoosterLabel to follow the
     * dial progress.
     */
    private var volumeIndicator: ImageView? = null
    private var volumeDial: AnalogController? = null
    private var volumeText: TextView? = null
    private var boosterIndicator: ImageView? = null
    private var boosterDial: AnalogController? = null
    private var boosterText: TextView? = null
    private var openAppText: TextView? = null
    /**
     * Pending auto-collapse. resetTimer replaces it on each interaction, a drag move cancels it,
     * and onDestroy cancels it.
     */
    private var timerJob: Job? = null

    /**
     * Filled in initUtils and refilled when the "exclude_list" preference changes. It is passed to
     * AdsHelper.isAllowedApp when deciding visibility.
     */
    private var excludeList = ArrayList<InstalledApp>()
    /**
     * Last package from a window-state event that was not this app; empty until the first such
     * event. This is the package a drop on the exclude target excludes.
     */
    private var foregroundPackage = ""
    /**
     * Unlike foregroundPackage, these two also record this app's own windows, so visibility can
     * tell this app's screens apart from its overlay views.
     */
    private var eventPackage = ""
    private var eventClassName = ""
    /**
     * Given in dp here; initUtils converts both to pixels.
     */
    private var quickBallSize = 25
    private var excludeSize = 40

    /**
     * initUtils has to run before setUpViews, because setUpViews reads the saved position from
     * prefStore and refreshDisplay needs the controllers.
     */
    override fun onCreate() {
        logError("onCreate")
        initUtils()
        setUpViews()
    }

    /**
     * Sets up preferences, audio objects and the exclude list.
     */
    private fun initUtils() {
        logError("initUtils")
        prefStore = SessionManager.getInstance(this)

        // Mode 0 is private mode. Only changes to this file reach onSharedPreferenceChanged.
        sessionPrefs = getSharedPreferences("app_session", 0)
        sessionPrefs?.registerOnSharedPreferenceChangeListener(this)

        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        speakerController = AudioEffectsController.Companion(null).getInstance()
        speakerController?.setupEffects(true)


        // Create the volume and booster controllers
        if (audioManager != null
            && speakerController != null
            && prefStore != null){
            volumeController =
            VolumeController.Companion.getOrCreate(audioManager!!, prefStore!!)
            boosterController =
                BoostController.Companion.getOrCreate(speakerController!!, prefStore!!)
        }


        // The density has 0.5 added before multiplying. Example: at density 2.0, 25 × 2.5 = 62.5,
        // which truncates to 62 px, and 40 × 2.5 gives 100 px.
        quickBallSize = (quickBallSize * (resources.displayMetrics.density + 0.5f)).toInt()
        excludeSize = (excludeSize * (resources.displayMetrics.density + 0.5f)).toInt()

        // The list is refilled in place. If the stored list is missing or is not an ArrayList, the
        // safe cast turns it into an empty list.
        excludeList.clear()
        excludeList.addAll(
            (prefStore?.getList("exclude_list", InstalledApp::class.java) as? ArrayList<InstalledApp>)
                ?: arrayListOf()
        )
    }

    /**
     * Only logs. The overlays are attached later, on the first accessibility event, not here.
     */
    override fun onServiceConnected() {
        logError( "onServiceConnected")
        super.onServiceConnected()
    }

    /**
     * The default position is the right edge of the whole display (system resources, not this
     * window) at half its height. The saved "xbutton" and "ybutton" values replace it once
     * snapQuickBallToEdge has stored them.
     */
    private fun setUpViews() {
        logError("setUpViews")

        // assign the widget parameter from shared preference if user has already changed from his device
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val x = prefStore?.getInt("xbutton", Resources.getSystem().displayMetrics.widthPixels)
        val y = prefStore?.getInt("ybutton", Resources.getSystem().displayMetrics.heightPixels / 2)
        // The params are null only when prefStore is null.
        quickBallParams = if (x == null || y == null) null
        else createLayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            x.toInt(), y.toInt(), Gravity.TOP or Gravity.START
        )
        // inflate the floating widget layout
        val layoutInflater = LayoutInflater.from(this)
        // Inflated with no parent, so the root's XML layout params are ignored. The window size
        // and position come from the WindowManager params instead.
        widgetView = layoutInflater.inflate(R.layout.layout_floating_widget, null)
        quickBall = widgetView?.findViewById(R.id.iv_quick_ball)
        expandedPart = widgetView?.findViewById(R.id.cl_expanded_part)
        volumeIndicator = widgetView?.findViewById(R.id.iv_volume_indicator)
        volumeDial = widgetView?.findViewById(R.id.analog_volume)
        volumeText = widgetView?.findViewById(R.id.tv_volume)
        boosterIndicator = widgetView?.findViewById(R.id.iv_booster_indicator)
        boosterDial = widgetView?.findViewById(R.id.analog_booster)
        boosterText = widgetView?.findViewById(R.id.tv_booster)
        openAppText = widgetView?.findViewById(R.id.tv_open_app)


        // Volume is drawn in the blue theme colour and booster in pink.
        volumeDial?.setSelectedColor(ContextCompat.getColor(this, R.color.theme_blue))
        boosterDial?.setSelectedColor(ContextCompat.getColor(this, R.color.pink))

        // hide them as default
        expandedPart?.visibility = View.GONE
        // Kept hidden until an accessibility event shows that the foreground app allows the
        // widget.
        widgetView?.visibility = View.GONE

        // set quickBall to small size
        shrinkQuickBall()

        // refresh all according to all dialed value
        refreshDisplay()

        // A plain View is enough, because its only job is to catch taps through the listener set
        // in setUpListeners.
        expandedOverlay = View(this)
        // Starts hidden. Only the drag branch of the touch listener shows it, and ACTION_UP hides
        // it again.
        excludeView = layoutInflater.inflate(R.layout.layout_floating_widget_exclude, null)
        excludeView?.visibility = View.GONE
        // Listeners are attached last, after every findViewById above has run.
        setUpListeners()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setUpListeners() {
        logError("setUpListeners")
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        // Afterwards the widget is hidden until the next visibility update turns it back on.
        openAppText?.setOnClickListener {
            val intent = Intent(this@FloatingWidgetService, SplashActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            hideExpandedPart()
            widgetView?.visibility = View.GONE
        }
        // A tap on the panel background collapses it.
        expandedPart?.setOnClickListener { hideExpandedPart() }
        // This click is delivered only through performClick in ACTION_UP, because the touch
        // listener consumes every event.
        quickBall?.setOnClickListener { showExpandPart() }
        // Tells a tap from a drag. DOWN records the start point. MOVE becomes a drag once the
        // finger passes a fifth of the ball width. UP either excludes the app (drop on target) or
        // snaps the ball to an edge, and treats a non-drag as a click.
        quickBall?.setOnTouchListener(object : View.OnTouchListener {
            private var touchStartX = 0
            private var touchStartY = 0
            private var lastX = 0
            private var lastY = 0
            private var isMoving: Boolean = false
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        logError("ivQuickBall?.setOnTouchListener : MotionEvent.ACTION_DOWN")
                        isMoving = false
                        enlargeQuickBall()
                        // The touch point is shifted so the finger sits under the ball's
                        // horizontal centre and bottom edge. Example: rawX 500 with width 100
                        // gives 450.
                        touchStartX = (event.rawX - v.width / 2).roundToInt()
                        touchStartY = (event.rawY - v.height).roundToInt()
                    }
                    MotionEvent.ACTION_MOVE -> {
                        logError("ivQuickBall?.setOnTouchListener : MotionEvent.ACTION_MOVE")
                        timerJob?.cancel()
                        // Example: a ball 100 px wide gives a 20 px threshold. Smaller movements
                        // still count as a tap.
                        val dragThreshold = v.width / 5
                        lastX = (event.rawX - v.width / 2).roundToInt()
                        lastY = (event.rawY - v.height).roundToInt()
                        // Once isMoving is set, every later move repositions the ball without
                        // checking the threshold again.
                        if (isMoving
                            || (dragThreshold < abs(abs(touchStartX) - abs(lastX)))
                            || (dragThreshold < abs(abs(touchStartY) - abs(lastY)))
                        ) {
                            // The window y is one more ball height above lastY. Example: rawY 800
                            // and height 100 give lastY 700 and window y 600.
                            quickBallParams = createLayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                lastX,
                                lastY - v.height,
                                Gravity.TOP or Gravity.START
                            )
                            windowManager?.updateViewLayout(widgetView, quickBallParams)
                            isMoving = true
                            // The exclude target appears once a real drag has started.
                            excludeView?.visibility = View.VISIBLE
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        logError("ivQuickBall?.setOnTouchListener : MotionEvent.ACTION_UP")
                        excludeView?.visibility = View.GONE
                        // Uses the same shifted coordinates as the window position, checked
                        // against the exclude target's screen bounds.
                        if (isViewOverlap(lastX, lastY - v.height)) {
                            logError("isViewOverlap = true")
                            vibrate()
                            // Excluding is refused when no other app has been seen yet or when the
                            // tracked package is this app.
                            if (foregroundPackage.isNotEmpty()
                                && foregroundPackage != this@FloatingWidgetService.packageName
                            ) {
                                val packageManager = packageManager
                                val applicationInfo =
                                    packageManager.getApplicationInfo(foregroundPackage, 0)
                                val packageName = packageManager.getApplicationLabel(applicationInfo)
                                Toast.makeText(
                                    this@FloatingWidgetService,
                                    packageName.toString() + " " + getString(R.string.was_excluded),
                                    Toast.LENGTH_LONG
                                ).show()
                                // updateFloatingWidgetVisibility checks the in-memory excludeList.
                                // That list only changes when onSharedPreferenceChanged receives
                                // the "exclude_list" key.
                                prefStore?.let { AdsHelper.addToExcludeList(it, foregroundPackage) }
                                updateFloatingWidgetVisibility()
                            } else Toast.makeText(
                                this@FloatingWidgetService,
                                getString(R.string.can_not_exclude),
                                Toast.LENGTH_LONG
                            ).show()
                            // After a drop on the target, the ball is moved back to mid-screen
                            // height so it no longer sits over the target. snapQuickBallToEdge
                            // then applies and stores this position.
                            lastX = 0
                            lastY = 0
                            quickBallParams?.y = Resources.getSystem().displayMetrics.heightPixels / 2
                        }
                        // Runs on every release, taps included, so the position is always snapped
                        // to an edge and saved.
                        snapQuickBallToEdge()
                        resetTimer()
                        if (!isMoving) {
                            // Turns a release without a drag into a click, which opens the panel
                            // through showExpandPart.
                            v.performClick()
                        }
                    }
                    else -> v.onTouchEvent(event)
                }
                // Consuming every event keeps the view's own click handling from firing twice.
                return true
            }
        })

        // One listener serves both dials. The ids 1 and 2 choose the branch inside volumeListener.
        volumeDial?.setListener(volumeListener, 1)
        boosterDial?.setListener(volumeListener, 2)
        expandedOverlay?.setOnClickListener { hideExpandedPart() }
    }

    /**
     * Removes and re-adds both windows in this order so the full-screen overlay lies beneath the
     * widget. The dials then get their touches while taps elsewhere land on the overlay.
     */
    private fun showExpandPart() {
        logError("showExpandPart")
        val isExpandedOverlayShown = expandedOverlay?.let { ViewCompat.isAttachedToWindow(it) }
        val isQuickBallShown = widgetView?.let { ViewCompat.isAttachedToWindow(it) }
        if (expandedOverlay != null && widgetView != null) {

            // The !! cannot fail here: both flags come from let on views that the enclosing check
            // found non-null.
            if (isExpandedOverlayShown!!) windowManager?.removeView(expandedOverlay)
            if (isQuickBallShown!!) windowManager?.removeView(widgetView)

            windowManager?.addView(
                expandedOverlay, createLayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
                )
            )

            // Re-added with the current quickBallParams, so the panel opens where the ball is.
            windowManager?.addView(widgetView, quickBallParams)

            expandedPart?.visibility = View.VISIBLE

        }
        // The ball is enlarged and the timer restarted even when the views were missing and
        // nothing was added.
        enlargeQuickBall()
        resetTimer()
    }

    /**
     * Only one collapse is ever pending. Each call pushes it back to 4 s after the latest
     * interaction, and it runs on the main thread because it touches views.
     */
    private fun resetTimer() {
        timerJob?.cancel()
        timerJob = GlobalScope.launch(Dispatchers.Main) {
            delay(4 * 1000L)
            logError("after 4000 millis : hideQuickBall and hideExpandedPart")
            shrinkQuickBall()
            hideExpandedPart()
        }
    }

    /**
     * On key down, both volume keys turn on volume handling if it is off, adjust the music stream
     * with the system UI shown, and then resync the dial. Both key events are consumed, so a press
     * is one step.
     */
    override fun onKeyEvent(event: KeyEvent?): Boolean {
        logError("onKeyEvent : " + event?.keyCode.toString())
        when (event?.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if (event.action != KeyEvent.ACTION_DOWN) return true
                if (prefStore != null) {
                    val state = prefStore?.getBoolean("volume_state")
                    if (state!! == false) {
                        activateVolume()
                    }
                }
                // refreshDisplay re-applies the stored volume and booster states before the stream
                // is adjusted.
                refreshDisplay()
                audioManager?.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI
                )
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (event.action != KeyEvent.ACTION_DOWN) return true
                if (prefStore != null) {
                    val state = prefStore?.getBoolean("volume_state")
                    if (state!! == false) {
                        activateVolume()
                    }
                }
                refreshDisplay()
                audioManager?.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI
                )
            }
            else -> return super.onKeyEvent(event)
        }
        // The AdsHelper flag is raised before the dial is read back from volumeController.
        AdsHelper.isVolumeSyncPending = true
        updateVolumeDial()
        return true
    }

    /**
     * Every event, whatever its type, first makes sure both overlays are attached. The exclude
     * target is added before the widget so the widget window stacks above it.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        logError("onAccessibilityEvent : event?.source!=null = " + (event?.source != null) +
                " : package name = " + event?.packageName +
                " : className = " + event?.className +
                " : eventType = " + event?.eventType)

        try {
            if (excludeView != null
                && !ViewCompat.isAttachedToWindow(excludeView!!)) {
                windowManager?.addView(
                    excludeView,
                    createLayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        0, 0,
                        Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    )
                )
            }
            if (widgetView != null
                && !ViewCompat.isAttachedToWindow(widgetView!!)) {
                windowManager?.addView(widgetView, quickBallParams)
            }
        } catch (e: Exception) {
            // A failed addView is only logged, so the next event tries again.
            logError(e.message.toString())
            e.printStackTrace()
        }
        // Only window-state changes that carry a source and both names update the tracked
        // packages.
        if ((event?.source) != null && event!!.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            if (event.packageName != null && event.className != null) {
                eventPackage = event.packageName as String
                eventClassName = event.className as String
                // This app's own windows update eventPackage but leave foregroundPackage on the
                // last other app.
                if (event.packageName != this.packageName) foregroundPackage = event.packageName as String
                updateFloatingWidgetVisibility()
            }
        }
    }

    /**
     * Called after bindBoostService once SpeakerBoostService is bound. The Messenger wraps its
     * binder for sendMessage.
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        logError("connected")
        serviceMessenger = Messenger(service)
    }


    /**
     * Clearing the messenger makes the next updateServiceState bind again.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        logError("disconnected")
        serviceMessenger = null
    }

    /**
     * Each view is removed only if it is attached, because WindowManager.removeView throws for a
     * view it does not hold. Unbinding happens only while a messenger shows a live binding.
     */
    override fun onDestroy() {
        logError( "onDestroy")
        super.onDestroy()
        sessionPrefs?.unregisterOnSharedPreferenceChangeListener(this)
        timerJob?.cancel()
        try {
            if (widgetView != null
                && ViewCompat.isAttachedToWindow(widgetView!!)
            ) windowManager?.removeView(widgetView)
            if (expandedOverlay != null
                && ViewCompat.isAttachedToWindow(expandedOverlay!!)
            ) windowManager?.removeView(expandedOverlay)
            if (excludeView != null
                && ViewCompat.isAttachedToWindow(excludeView!!)
            ) windowManager?.removeView(excludeView)
            if (serviceMessenger != null) unbindService(this)
        } catch (e: Exception) {
            logError(e.message.toString())
            e.printStackTrace()
        }
    }

    /**
     * Nothing is interrupted here, so the call is only logged.
     */
    override fun onInterrupt() {
        logError( "onInterrupt")
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    override fun onUnbind(i: Intent?): Boolean {
        logError( "onUnbind")
        return true
    }

    /**
     * Handles keys written to the "app_session" file. Level keys re-sync the dials, the widget key
     * re-checks visibility, and the list key reloads excludeList. All other keys are ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, s: String?) {
        logError( "onSharedPreferenceChanged : key = $s")
        when(s){
            "vol_level", "boostVAlue" -> refreshDisplay()

            "floating_widget_state" -> updateFloatingWidgetVisibility()

            "exclude_list" -> {
                excludeList.clear()
                excludeList.addAll(
                    (prefStore?.getList("exclude_list", InstalledApp::class.java) as? ArrayList<InstalledApp>)
                        ?: arrayListOf()
                )
            }
        }
    }

    /**
     * Shows the widget only when the widget preference is on (on by default, or when prefStore is
     * null) and isAllowedApp passes. The window event must also come from another package, or be
     * one of this app's plain View, ImageView or FrameLayout classes. In every other case the
     * widget is hidden.
     */
    private fun updateFloatingWidgetVisibility() {
        logError( "updateFloatingWidgetState")
        if (prefStore == null
            || prefStore!!.getBoolean("floating_widget_state", true)
            ) {
            // If the remote config string is null, toString passes the text "null".
            if (AdsHelper.isAllowedApp(
                    foregroundPackage,
                    excludeList,
                    prefStore?.getString("remote_config_apps_list").toString()
                ) &&
                ((eventPackage != this.packageName)
                        || (eventClassName == View::class.java.name)
                        || (eventClassName == ImageView::class.java.name)
                        || (eventClassName == FrameLayout::class.java.name))
            ) {
                if (widgetView != null)
                    widgetView!!.visibility = View.VISIBLE
                return
            }
        }
        if (widgetView == null) {
            return
        }
        widgetView!!.visibility = View.GONE
    }

    /**
     * Gives a 50 ms buzz when the ball is dropped on the exclude target. On API 26 and above, -1
     * is VibrationEffect's default amplitude.
     */
    private fun vibrate() {
        val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(
                VibrationEffect.createOneShot(
                    50,
                    -1
                )
            )
        } else {
            v.vibrate(50)
        }
    }

    /**
     * Snaps the ball to whichever side holds its centre. Example: on a 1080 px screen, x 300 with
     * width 120 puts the centre at 360, which is below 540, so x becomes 0; x 800 becomes 1080.
     * Both x and y are then saved for setUpViews.
     */
    private fun snapQuickBallToEdge() {
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        if (quickBallParams == null || widgetView == null) return
        quickBallParams!!.x =
            if (quickBallParams!!.x + widgetView!!.width / 2 < screenWidth / 2) 0 else screenWidth
        windowManager?.updateViewLayout(widgetView, quickBallParams)
        if (prefStore != null) prefStore!!.putInt("xbutton", quickBallParams!!.x)
        if (prefStore != null) prefStore!!.putInt("ybutton", quickBallParams!!.y)
    }

    /**
     * Accepts x strictly within half the target's width either side of the target's left edge, and
     * y strictly within one target height above its top edge. Example: target at (490, 1800), 100
     * wide and 80 high, accepts x 441–539 and y 1721–1799. With a zero measured size the range is
     * empty and the result is false.
     */
    private fun isViewOverlap(floatingViewX: Int, floatingViewY: Int): Boolean {
        logError("floatingViewX = $floatingViewX : floatingViewY = $floatingViewY")
        val location = IntArray(2)
        excludeView?.getLocationOnScreen(location)
        return (floatingViewX > location[0] - excludeView!!.measuredWidth / 2
                && floatingViewX < location[0] + excludeView!!.measuredWidth / 2
                && floatingViewY > location[1] - excludeView!!.measuredHeight
                && floatingViewY < location[1])
    }

    /**
     * Removes only the overlay window. The widget window stays attached and just hides its panel.
     */
    private fun hideExpandedPart() {
        logError( "hideExpandedPart")
        if ((expandedOverlay != null)
            && ViewCompat.isAttachedToWindow(expandedOverlay!!)) windowManager?.removeView(expandedOverlay)
        expandedPart?.visibility = View.GONE
        shrinkQuickBall()
    }

    private fun enlargeQuickBall() {
        quickBall?.scaleX = 1.0f
        quickBall?.scaleY = 1.0f
        quickBall?.alpha = 1.0f
    }

    /**
     * The resting state of the ball: 70% size and opacity.
     */
    private fun shrinkQuickBall() {
        quickBall?.scaleX = 0.7f
        quickBall?.scaleY = 0.7f
        quickBall?.alpha = 0.7f
    }

    /**
     * TYPE_ACCESSIBILITY_OVERLAY lets this service draw over other apps. FLAG_NOT_FOCUSABLE leaves
     * key focus with the app below and passes touches outside the window through to it.
     */
    private fun createLayoutParams(
        width: Int = WindowManager.LayoutParams.WRAP_CONTENT,
        height: Int = WindowManager.LayoutParams.WRAP_CONTENT, x: Int = 0,
        y: Int = 0, gravity: Int = Gravity.TOP or Gravity.START
    ): WindowManager.LayoutParams {
        val params = WindowManager.LayoutParams(
            width,
            height,
            x,
            y,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = gravity
        return params
    }

    /**
     * Sends what, arg1 and arg2 with no reply handler. Nothing is sent while the service is
     * unbound.
     */
    private fun sendMessage(msg: Int, arg1: Int, arg2: Int) {
        logError("message $serviceMessenger $msg $arg1 $arg2")
        serviceMessenger?.send(Message.obtain(null, msg, arg1, arg2))
    }

    /**
     * The dial is one step ahead of the boost level (level 0 shows as progress 1). The label uses
     * the progress read back from the dial, or 0 when there is no dial.
     */
    private fun updateBoosterDial() {
        if (boosterController != null) {
            if (boosterDial != null) boosterDial!!.setProgress(1 + boosterController!!.getBoost())
            updateBoosterLabel(
                if (boosterDial == null) 0 else boosterDial!!.getProgress())
        }
    }

                // Called when the volume or booster dial is turned
    private val volumeListener:  AnalogController.ValueListener =
        object : AnalogController.ValueListener {
            // Dial values start at 1, so the controllers receive value - 1. Both branches first
            // turn volume handling on if it is off.
            override fun onValueChanged(value: Int, id: Int) {
                logError( "onProgressChanged : progress = $value : id = $id")
                resetTimer()
                when (id) {

                    1 -> {
                        if (prefStore != null) {
                            val state = prefStore!!.getBoolean("volume_state")
                            if (state!! == false) {
                                activateVolume()
                            }
                        }
                        updateVolumeLabel(value)
                        // Example: dial value 1 sets volume level 0.
                        volumeController?.setVolume(value - 1)
                    }
                    2 -> {
                        if (prefStore != null) {
                            val state = prefStore!!.getBoolean("volume_state")
                            if (state!! == false) {
                                activateVolume()
                            }
                        }
                        // booster_state defaults to true. activateVolume above has just stored
                        // volume_state as true, so activateBooster can switch the booster on here.
                        if (prefStore != null && !prefStore!!.getBoolean("booster_state", true)) activateBooster()
                        // The stored maximum is halved. Example: "40" gives 20, so a dial value of
                        // 25 is pulled back to 21 and the boost is capped at 20, while a value of
                        // 15 sets boost 14.
                        val maxBoostValue = prefStore?.getString("maximumBoost2").toString().toInt() / 2
                        updateBoosterLabel(value)
                        if (value > maxBoostValue) {
                            boosterDial?.setProgress(maxBoostValue + 1)
                            updateBoosterLabel(maxBoostValue + 1)
                            // skip the update when the controller is already at the maximum level
                            if ((boosterController?.getBoost() != maxBoostValue)) {
                                boosterController?.setBoost(maxBoostValue)
                            }
                        } else {
                            boosterController?.setBoost(value - 1)
                        }
                        // Each booster change brings SpeakerBoostService in line with the new
                        // boost.
                        updateServiceState(false)
                    }
                }
            }
        }

    /**
     * If the service is running, it binds when needed and sends message 3 for a true flag, or
     * message 2 plus a notification refresh otherwise. If it is not running, it starts or stops
     * the service according to the boost and equalizer state. Binding completes later in
     * onServiceConnected, so a message sent in the same call as a fresh bind is skipped.
     */
    private fun updateServiceState(flag: Boolean) {
        if (isSpeakerBoostServiceRunning()) {

            if (serviceMessenger == null)
                bindBoostService()

            if (flag)
                sendMessage(3, 0, 0)
            else {
                sendMessage(2, 0, 0)
                updateNotification()
            }
        } else {
            val controller = speakerController
            if (controller != null)
                setBoostServiceRunning(controller.isBoosted() || controller.hasEqualizer())
        }
    }
    /**
     * Matches any running service whose class name contains the text "SpeakerBoostService". It
     * returns false when ActivityManager cannot be obtained.
     */
    private fun isSpeakerBoostServiceRunning(): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as? ActivityManager
        manager?.let {
            for (service in it.getRunningServices(Int.MAX_VALUE)) {
                if (service.service.className.contains("SpeakerBoostService")) return true
            }
            return false
        }
        return false
    }

    /**
     * The notification is refreshed after either a start or a stop.
     */
    private fun setBoostServiceRunning(power: Boolean) {
        if (power)
            startBoostService()
        else
            stopBoostService()
        updateNotification()
    }

    /**
     * With flags 0 the bind does not create the service. It connects only to a running instance.
     */
    private fun bindBoostService() {
        val intentService = Intent(this, SpeakerBoostService::class.java)
        bindService(intentService, this, 0)
    }

    private fun startBoostService() {
        // below Android O the running service is stopped first
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            stopBoostService()
        }

        logError( "starting service")
        try {
            val intentService = Intent(this, SpeakerBoostService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intentService)
            } else {
                startService(intentService)
            }
        } catch (e: Exception) {
            logError("restartService", e)
        }
        bindBoostService()
    }
    /**
     * Unbinds only when bound and clears the messenger, so a later updateServiceState binds again.
     */
    private fun stopBoostService() {
        try {
            if (serviceMessenger != null) {
                unbindService(this)
                serviceMessenger = null
            }
            val intent = Intent(this, SpeakerBoostService::class.java)
            stopService(intent)
        } catch (e: Exception) {
            logError("stopService", e)
        }
    }

    /**
     * power true stores volume_state as false and mutes; power false stores true and unmutes.
     * volume_state true therefore means sound is on.
     */
    private fun setVolumeState(power: Boolean) {
        if (power) {
            if (prefStore != null) {
                prefStore!!.putBoolean("volume_state", false)
            }
        } else {
            if (prefStore != null) {
                prefStore!!.putBoolean("volume_state", true)
            }
        }
        volumeController?.setMute(power)
    }
    /**
     * Writes each stored state back unchanged and re-applies it. Example: volume_state true calls
     * setVolumeState(false), which stores true and unmutes. A missing prefStore counts as off for
     * both.
     */
    private fun restoreSettings() {
        if (prefStore != null) {
            val state = prefStore!!.getBoolean("volume_state")
            if (state!!) setVolumeState(false)
            else setVolumeState(true)
        } else setVolumeState(true)
        if (prefStore != null) {
            val state = prefStore!!.getBoolean("booster_state", true)
            if (state) setBoosterState(false)
            else setBoosterState(true)
        } else setBoosterState(true)
    }

    /**
     * Uses the same +1 offset as the dial listener, then labels the dial's own progress.
     */
    private fun updateVolumeDial() {
        if (volumeController != null) {
            if (volumeDial != null) volumeDial!!.setProgress(1 + volumeController!!.getVolumeLevel())
            updateVolumeLabel(
                if (volumeDial == null) 0 else volumeDial!!.getProgress())
        }
    }

    /**
     * Example: progress 1 rotates to -144.2° and reads 0; progress 26 reads 50; progress 50
     * rotates to 140° and reads 98.
     */
    private fun updateVolumeLabel(progress: Int) {
        volumeIndicator?.rotation = -150 + progress * 5.8f
        var str = resources.getString(R.string.volume) + " "
        str += ((progress / 50.0f) * 100).toInt() - 2
        volumeText?.text = str
    }

    /**
     * Nothing is posted without an effects controller.
     */
    private fun updateNotification() {
        // Force build notification
        if (speakerController != null) {
            val prefs = prefStore
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            refreshNotification(this, prefs, notificationManager, speakerController!!)
        }
    }

    /**
     * With notification mode 1 and no active boost, every notification from this app is cancelled.
     * Otherwise the status notification is posted or updated.
     */
    private fun refreshNotification(
        context: Context,
        prefs: SessionManager?,
        manager: NotificationManager,
        controller: AudioEffectsController
    ) {
        val status = Options.getNotificationMode(prefs)
        if (status == 1 && !controller.isBoosted()) manager.cancelAll()
        else showNotification(context, manager, controller)
    }

    /**
     * power true stores booster_state as false. Setting the boost to its own current value
     * re-applies it without changing the level, and then the dial and the service are synced.
     */
    private fun setBoosterState(power: Boolean) {
        if (power) {
            if (prefStore != null) {
                prefStore!!.putBoolean("booster_state", false)
            }
        } else {
            if (prefStore != null) {
                prefStore!!.putBoolean("booster_state", true)
            }
        }
            if (boosterController != null) boosterController!!.setBoost(
                boosterController!!.getBoost()
            )
            updateBoosterDial()
            updateServiceState(false)

    }

    /**
     * Uses the same mapping as updateVolumeLabel: progress 26 reads 50.
     */
    private fun updateBoosterLabel(progress: Int) {
        boosterIndicator?.rotation = -150 + progress * 5.8f
        var str = resources.getString(R.string.booster) + " "
        str += ((progress / 50.0f) * 100).toInt() - 2
        boosterText?.text = str
    }

    /**
     * Settings are restored first so both dials read values that have already been applied.
     */
    private fun refreshDisplay() {
        restoreSettings()
        updateVolumeDial()
        updateBoosterDial()
    }

    /**
     * The fixed id 8 means each call replaces the previous notification. The icon shows whether a
     * boost is active, and a tap opens MainActivity.
     */
    private fun showNotification(context: Context, manager: NotificationManager, controller: AudioEffectsController){
        val notifyIntent = Intent(context, MainActivity::class.java)
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0)

        val builder: Notification.Builder
        val iconRes = if (controller.isBoosted()) R.drawable.ic_equalizer_on else R.drawable.ic_equalizer_off

        // SDK 26 requires channel for notifications
        builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = createNotificationChannel(manager)
            Notification.Builder(context, channelId)
                .setContentTitle(context.getString(R.string.app_name))
        } else {
            Notification.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
        }

        val notification = builder
            // What to be show on the drop-down Notification
            .setSmallIcon(iconRes)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        manager.notify(8, notification)
    }

    /**
     * Returns the same channel id on every API level. On API 26 and above, registering an id that
     * already exists does not create a second channel.
     */
    private fun createNotificationChannel(manager: NotificationManager): String {
        val channelId = "my_channel_01"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(
                channelId,
                "Volume booster channel",
                NotificationManager.IMPORTANCE_LOW
            )
            // Configure the notification channel.
            mChannel.description = "Volume booster loudness increasing"
            mChannel.enableLights(true)
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.lightColor = getColor(R.color.colorPrimary)
            mChannel.enableVibration(true)
            mChannel.vibrationPattern = longArrayOf(
                100, 200, 300, 400, 500, 400, 300,
                200, 400
            )
            manager.createNotificationChannel(mChannel)
        }
        return channelId
    }

    /**
     * The booster can only be switched on while volume_state is true. Otherwise a short toast is
     * shown.
     */
    private fun activateBooster() {
        if (prefStore != null && prefStore!!.getBoolean("volume_state")) {
            setBoosterState(false)
        } else {
            Toast.makeText(applicationContext, R.string.e_volume_off, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Stores volume_state as true and unmutes through setVolumeState.
     */
    private fun activateVolume() {
        setVolumeState(false)
    }

    /**
     * Each message goes to logcat at error level and into the Crashlytics log. The throwable goes
     * to logcat only.
     */
    private fun logError(msg : String, throwable: Throwable? = null) {
        Log.e("FloatingWidgetService", msg, throwable)
        FirebaseCrashlytics.getInstance().log("E/FloatingWidgetService: $msg")
    }
}
