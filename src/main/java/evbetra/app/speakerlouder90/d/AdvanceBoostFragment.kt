/*
 * Shows a sound-control screen with media transport buttons, a five-band equalizer, on/off toggles
 * for equalizer, volume and booster, and two analog dials for volume and boost. onCreateView first
 * takes the preferences and the shared audio controllers from the hosting MainActivity, then binds
 * views and attaches one click listener, one seek listener and one dial listener. User input
 * writes preference keys, drives the volume and boost controllers, and calls helper functions in
 * PanelUpdatesKt and EqualizerUiKt, which read this fragment's views back through its public
 * getters. onResume and onHiddenChanged re-sync the screen from stored state, and the media
 * controller is requested lazily whenever transportControls is still null.
 */
package evbetra.app.speakerlouder90.d

import android.app.Activity
import android.content.ComponentName
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar

import evbetra.app.speakerlouder90.LoudlyApp
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.c.PremiumKt
import evbetra.app.speakerlouder90.audio.AudioEffectsController
import evbetra.app.speakerlouder90.audio.BoostController
import evbetra.app.speakerlouder90.audio.EqualizerUiKt
import evbetra.app.speakerlouder90.audio.MediaSessionKt
import evbetra.app.speakerlouder90.audio.PanelUpdatesKt
import evbetra.app.speakerlouder90.audio.VolumeController
import evbetra.app.speakerlouder90.ui.AnalogController
import evbetra.app.speakerlouder90.utils.AdsHelper
import evbetra.app.speakerlouder90.utils.AnalyticsLogger
import evbetra.app.speakerlouder90.utils.SessionManager
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape

/**
 * The public getters near the end hand views to helper functions that take this fragment as a
 * parameter, so those helpers can update the panel.
 */
class AdvanceBoostFragment : Fragment() {

    lateinit var sharedPrefManager: SessionManager
    lateinit var setting: AudioEffectsController
    lateinit var systemVol: VolumeController
    lateinit var systemBoost: BoostController
    /**
     * Both media fields stay null until a connection sets them; every transport action checks
     * transportControls and requests a connection first when it is null.
     */
    var controller: MediaController? = null
    var transportControls: MediaController.TransportControls? = null
    lateinit var componentName: ComponentName

    /**
     * Passed as the screen name on every analytics event sent from this fragment.
     */
    val logTag = "AdvanceBoostFragment"
    /**
     * Set in initDependencies, so it is only usable after onCreateView has run; the ad calls use
     * it.
     */
    private lateinit var context: Activity

    // Player
    private var songTitle: TextView? = null
    private var playPauseIcon: ImageView? = null

    // EQ
    private var eqBand1: VerticalSeekBar? = null
    private var eqBand2: VerticalSeekBar? = null
    private var eqBand3: VerticalSeekBar? = null
    private var eqBand4: VerticalSeekBar? = null
    private var eqBand5: VerticalSeekBar? = null
    private var eqLabel1: TextView? = null
    private var eqLabel2: TextView? = null
    private var eqLabel3: TextView? = null
    private var eqLabel4: TextView? = null
    private var eqLabel5: TextView? = null
    private var eqStateIcon: ImageView? = null
    private var eqOffButton: TextView? = null
    private var eqOnButton: TextView? = null

    // Volume
    private var muteIcon: ImageView? = null
    private var volumeOffButton: TextView? = null
    private var volumeOnButton: TextView? = null
    private var boostIcon: ImageView? = null

    // Boost
    private var boosterOffButton: TextView? = null
    private var boosterOnButton: TextView? = null

    // Analog Volume / Booster
    private var volumeController: AnalogController? = null
    private var volumeIndicator: ImageView? = null
    private var volumeText: TextView? = null
    private var boosterController: AnalogController? = null
    private var boosterIndicator: ImageView? = null
    private var boosterText: TextView? = null

    private var removeAdsButton: Button? = null
    /**
     * True until showTutorial runs, so the showcase sequence is built at most once per fragment
     * instance.
     */
    private var tutorialPending = true

    /**
     * Only the playing and paused states change the icon; any other state, or a null state, leaves
     * the current icon as it is.
     */
    val callback = object : MediaController.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackState?) {
            super.onPlaybackStateChanged(state)
            when {
                state?.state == PlaybackState.STATE_PLAYING -> playPauseIcon?.setImageResource(R.drawable.pause_on)
                state?.state == PlaybackState.STATE_PAUSED -> playPauseIcon?.setImageResource(R.drawable.play_on)
            }
        }

        override fun onMetadataChanged(metadata: MediaMetadata?) {
            super.onMetadataChanged(metadata)
            updateTitle()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_advance_boost, container, false)
        // initDependencies must run before bindViews, because bindViews reads context.theme and
        // the listeners it attaches use the preferences and controllers.
        initDependencies()
        bindViews(view)
        return view
    }

    /**
     * activity!! throws if the fragment is not attached, and the MainActivity casts throw if
     * another activity hosts it.
     */
    private fun initDependencies() {
        // The error-level log here only marks progress through setup; it does not report a
        // failure.
        logError("initUtils")

        context = activity!!
        sharedPrefManager = LoudlyApp.getInstance()!!.prefs
        setting = (context as MainActivity).settings
        systemVol = (context as MainActivity).systemVol
        systemBoost = (context as MainActivity).systemBoost
    }

    private fun bindViews(view: View) {
        logError("setUpViews")

        // Player
        songTitle = view.findViewById<TextView>(R.id.tv_song_title) as TextView?
        playPauseIcon = view.findViewById<ImageView>(R.id.iv_play_pause) as ImageView?

        // EQ
        eqBand1 = view.findViewById<VerticalSeekBar>(R.id.seekBar1) as VerticalSeekBar?
        eqBand2 = view.findViewById<VerticalSeekBar>(R.id.seekBar2) as VerticalSeekBar?
        eqBand3 = view.findViewById<VerticalSeekBar>(R.id.seekBar3) as VerticalSeekBar?
        eqBand4 = view.findViewById<VerticalSeekBar>(R.id.seekBar4) as VerticalSeekBar?
        eqBand5 = view.findViewById<VerticalSeekBar>(R.id.seekBar5) as VerticalSeekBar?
        eqLabel1 = view.findViewById<TextView>(R.id.tv_eq_1) as TextView?
        eqLabel2 = view.findViewById<TextView>(R.id.tv_eq_2) as TextView?
        eqLabel3 = view.findViewById<TextView>(R.id.tv_eq_3) as TextView?
        eqLabel4 = view.findViewById<TextView>(R.id.tv_eq_4) as TextView?
        eqLabel5 = view.findViewById<TextView>(R.id.tv_eq_5) as TextView?
        eqStateIcon = view.findViewById<ImageView>(R.id.iv_eq_state) as ImageView?
        eqOffButton = view.findViewById<TextView>(R.id.tv_eq_off) as TextView?
        eqOnButton = view.findViewById<TextView>(R.id.tv_eq_on) as TextView?

        // Volume
        muteIcon = view.findViewById<ImageView>(R.id.iv_mute_state) as ImageView?
        volumeOffButton = view.findViewById<TextView>(R.id.tv_volume_off) as TextView?
        volumeOnButton = view.findViewById<TextView>(R.id.tv_volume_on) as TextView?
        boostIcon = view.findViewById<ImageView>(R.id.iv_boost_state) as ImageView?

        // Boost
        boosterOffButton = view.findViewById<TextView>(R.id.tv_booster_off) as TextView?
        boosterOnButton = view.findViewById<TextView>(R.id.tv_booster_on) as TextView?

        // Analog
        volumeController = view.findViewById<AnalogController>(R.id.analog_volume) as AnalogController?
        volumeIndicator = view.findViewById<ImageView>(R.id.iv_volume_indicator) as ImageView?
        volumeText = view.findViewById<TextView>(R.id.tv_volume) as TextView?

        boosterController = view.findViewById<AnalogController>(R.id.analog_booster) as AnalogController?
        boosterIndicator = view.findViewById<ImageView>(R.id.iv_booster_indicator) as ImageView?
        boosterText = view.findViewById<TextView>(R.id.tv_booster) as TextView?

        // Ads
        removeAdsButton = view.findViewById<Button>(R.id.btn_removeAds) as Button?

        // Click listeners
        view.findViewById<ImageView>(R.id.iv_bwd).setOnClickListener(clickListener)
        // All buttons share clickListener, which dispatches on the view id.
        playPauseIcon?.setOnClickListener(clickListener)
        view.findViewById<ImageView>(R.id.iv_fwd).setOnClickListener(clickListener)
        eqOffButton?.setOnClickListener(clickListener)
        eqOnButton?.setOnClickListener(clickListener)
        volumeOffButton?.setOnClickListener(clickListener)
        volumeOnButton?.setOnClickListener(clickListener)
        boosterOffButton?.setOnClickListener(clickListener)
        boosterOnButton?.setOnClickListener(clickListener)
        removeAdsButton?.setOnClickListener(clickListener)

        // All five bands share one listener, which tells them apart by comparing the SeekBar
        // instance with each field.
        eqBand1?.setOnSeekBarChangeListener(seekListener)
        eqBand2?.setOnSeekBarChangeListener(seekListener)
        eqBand3?.setOnSeekBarChangeListener(seekListener)
        eqBand4?.setOnSeekBarChangeListener(seekListener)
        eqBand5?.setOnSeekBarChangeListener(seekListener)

        // The second argument is the type code returned in onValueChanged: 1 for the volume dial,
        // 2 for the booster dial.
        volumeController?.setListener(analogListener, 1)
        boosterController?.setListener(analogListener, 2)

        // General

        songTitle?.setSelected(true)

        // The getColor overload that takes a Theme exists from API 23; older devices use the
        // overload without a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            volumeController?.setSelectedColor(resources.getColor(R.color.theme_blue, context.theme))
            boosterController?.setSelectedColor(resources.getColor(R.color.pink, context.theme))
        } else {
            volumeController?.setSelectedColor(resources.getColor(R.color.theme_blue))
            boosterController?.setSelectedColor(resources.getColor(R.color.pink))
        }
    }

    private val clickListener = View.OnClickListener { view ->
        when (view?.getId()) {
            R.id.iv_bwd -> skipPrevious()
            R.id.iv_play_pause -> togglePlayback()
            R.id.iv_fwd -> skipNext()
            R.id.tv_eq_off -> disableEqualizer()
            R.id.tv_eq_on -> enableEqualizer()
            R.id.tv_volume_off -> volumeOff()
            R.id.tv_volume_on -> volumeOn()
            R.id.tv_booster_off -> disableBooster()
            R.id.tv_booster_on -> enableBooster()
            // The !! throws if the host is not a MainActivity.
            R.id.btn_removeAds -> PremiumKt.premiumPopup((activity as? MainActivity)!!)
        }
    }

    private val seekListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {

                // Moving a band while the equalizer is off clicks its on button, so
                // enableEqualizer runs (ad plus setEqState) before the new value is stored.
                if (!sharedPrefManager.getBoolean("eq_state"))
                    getEqOnView()?.performClick()

            }

            if (fromUser) {
                when (seekBar) {
                    // Stores an absolute level rather than the bar position: with minLevel -1500
                    // and progress 1200, "equ_1" becomes -300.
                    eqBand1 -> sharedPrefManager.putInt("equ_1", setting.minLevel + progress)
                    eqBand2 -> sharedPrefManager.putInt("equ_2", setting.minLevel + progress)
                    eqBand3 -> sharedPrefManager.putInt("equ_3", setting.minLevel + progress)
                    eqBand4 -> sharedPrefManager.putInt("equ_4", setting.minLevel + progress)
                    eqBand5 -> sharedPrefManager.putInt("equ_5", setting.minLevel + progress)
                }
            }

            // This and the boost service update run for every progress change, including ones not
            // made by the user. The running service gets message 2, which applies the bands.
            AnalyticsLogger.logEvent(activity, logTag, "boost_progress", "" + progress)

            PanelUpdatesKt.updateBoostService(this@AdvanceBoostFragment, false)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {}

        // The ad is triggered once when the finger lifts, not on every progress tick of a drag.
        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            AdsHelper.showAd(context)
        }
    }

    private val analogListener = object : AnalogController.ValueListener {
        override fun onValueChanged(value: Int, type: Int) {
            if (type == 1) {
                // Turning the volume dial while volume is off first switches it on through the on
                // button's click path.
                if (!sharedPrefManager.getBoolean("volume_state")) getVolumeOnView()?.performClick()
                PanelUpdatesKt.updateVolText(this@AdvanceBoostFragment, value)
                // Dial values are one above the system volume index, so dial value 1 sets volume
                // 0.
                systemVol.setVolume(value - 1)

                AnalyticsLogger.logEvent(activity, logTag, "volume_progress", "" + value)
            } else if (type == 2) {
                // Boosting needs volume on, so both toggles are forced on before the boost is
                // applied. "booster_state" counts as on when the key is missing.
                if (!sharedPrefManager.getBoolean("volume_state")) getVolumeOnView()?.performClick()
                if (!sharedPrefManager.getBoolean("booster_state", true)) getBoosterOnView()?.performClick()

                // The booster dial is limited to half of the stored maximum boost
                val midProgress = sharedPrefManager.getString("maximumBoost2").toInt() / 2
                PanelUpdatesKt.updateBoostText(this@AdvanceBoostFragment, value)

                // With a limit of 1500, a dial value of 1600 snaps the dial back to 1501 and sets
                // boost 1500, following the same minus-one mapping as the else branch. A value of
                // 1000 sets boost 999.
                if (value > midProgress) {
                    boosterController?.setProgress(midProgress + 1)
                    PanelUpdatesKt.updateBoostText(this@AdvanceBoostFragment, midProgress + 1)
                    // Skips setBoost when the boost already sits at the limit, so dragging past
                    // the limit does not re-apply the same value.
                    if (systemBoost.boost != midProgress)
                        systemBoost.setBoost(midProgress)
                } else {
                    systemBoost.setBoost(value - 1)
                }

                // Logs the dial's progress after any clamping, not the raw value that came in.
                AnalyticsLogger.logEvent(activity, logTag, "boost_progress", "" + boosterController?.progress)
                PanelUpdatesKt.updateBoostService(this@AdvanceBoostFragment, false)
            }
        }
    }

    /**
     * Writes to logcat and adds a Crashlytics breadcrumb; e is passed only to logcat.
     */
    private fun logError(text: String, e: Throwable? = null) {
        Log.e("AdvanceBoostFragment", text, e)
        FirebaseCrashlytics.getInstance().log("E/AdvanceBoostFragment: $text")
    }

    private fun skipNext() {
        AdsHelper.showAd(context)
        // If the connection has not set transportControls by the next line, the safe call skips
        // the skip.
        if (transportControls == null) MediaSessionKt.connectMediaController(this) { updateTitle() }
        transportControls?.skipToNext()
    }

    private fun togglePlayback() {
        AdsHelper.showAd(context)
        if (transportControls == null) MediaSessionKt.connectMediaController(this) { updateTitle() }
        // Pauses only when the connected session reports playing; with no controller or an unknown
        // state it sends play.
        if (controller != null && controller!!.playbackState?.state == PlaybackState.STATE_PLAYING) transportControls?.pause()
        else transportControls?.play()
    }

    private fun updatePlayIcon() {
        // Uses AudioManager.isMusicActive, which reflects any music playback on the device, not
        // the connected session's state.
        if (systemVol.getAudioManager().isMusicActive) playPauseIcon?.setImageResource(R.drawable.pause_on)
        else playPauseIcon?.setImageResource(R.drawable.play_on)
    }

    private fun updateTitle() {
        // A null metadata or title clears the text, because the assigned value is then null.
        if (controller != null) songTitle?.let { it.text = controller?.metadata?.getText(MediaMetadata.METADATA_KEY_TITLE) }
    }

    private fun skipPrevious() {
        AdsHelper.showAd(context)
        if (transportControls == null) MediaSessionKt.connectMediaController(this) { updateTitle() }
        transportControls?.skipToPrevious()
    }

    private fun disableBooster() {
        // Acts only when the booster is currently on, so repeated taps on off show no ad. The true
        // argument means "turn off", the same as in volumeOff and disableEqualizer.
        if (sharedPrefManager.getBoolean("booster_state", true)) {
            AdsHelper.showAd(context)
            PanelUpdatesKt.updateBoostState(this, true)
        }
    }

    private fun enableBooster() {
        if (!sharedPrefManager.getBoolean("booster_state", true)) {
            AdsHelper.showAd(context)
            // The booster can only be switched on while volume is on; otherwise a toast explains
            // why and nothing changes.
            if (sharedPrefManager.getBoolean("volume_state")) PanelUpdatesKt.updateBoostState(this, false)
            else Toast.makeText(activity, R.string.e_volume_off, Toast.LENGTH_SHORT).show()
        }
    }

    private fun disableEqualizer() {
        // Acts only on a real state change; true here disables the equalizer and false in
        // enableEqualizer enables it.
        if (sharedPrefManager.getBoolean("eq_state")) {
            AdsHelper.showAd(context)
            EqualizerUiKt.setEqState(this, true)
        }
    }

    private fun enableEqualizer() {
        if (!sharedPrefManager.getBoolean("eq_state")) {
            AdsHelper.showAd(context)
            EqualizerUiKt.setEqState(this, false)
        }
    }

    private fun volumeOn() {
        // Passes false to switch volume on and true to mute, and shows an ad only when the state
        // actually changes.
        if (!sharedPrefManager.getBoolean("volume_state")) {
            AdsHelper.showAd(context)
            PanelUpdatesKt.updateVolumeState(this, false)
        }
    }

    private fun volumeOff() {
        if (sharedPrefManager.getBoolean("volume_state")) {
            AdsHelper.showAd(context)
            PanelUpdatesKt.updateVolumeState(this, true)
        }
    }

    /**
     * Refreshes state, volume and boost through the panel helpers; onResume and onHiddenChanged
     * call it just before refreshState.
     */
    fun registerListeners() {
        PanelUpdatesKt.updateState(this)
        PanelUpdatesKt.updateVol(this)
        PanelUpdatesKt.updateBoost(this)
    }


    /**
     * Adds the support icon step, then either a settings step plus a premium-button spotlight, or
     * a final settings step, and starts the sequence. Each !! throws if the host is not a
     * MainActivity or its sequence is null.
     */
    private fun showTutorial() {
        (activity as? MainActivity)?.showcaseSequence!!.addSequenceItem((activity as? MainActivity)?.contactSupportIcon, getString(R.string.um_intercom), getString(R.string.next))
        // onResume sets this button's visibility from "premiumpass" before calling here, so
        // premium users get no premium step.
        if (removeAdsButton?.visibility == View.VISIBLE) {
            (activity as? MainActivity)?.showcaseSequence!!.addSequenceItem((activity as? MainActivity)?.optionsIcon, getString(R.string.um_settings), getString(R.string.next))
            val showcase = (activity as? MainActivity)?.showcaseSequence!!
            val builder = MaterialShowcaseView.Builder(activity)
            builder.setTarget(removeAdsButton!!)
            builder.setDismissText(getString(R.string.got_it))
            builder.setContentText(getString(R.string.um_premium))
            // The rectangle is sized from the button's current width and height.
            builder.setShape(RectangleShape(removeAdsButton!!.width, removeAdsButton!!.height))
            showcase.addSequenceItem(builder.build())
        } else {
            (activity as? MainActivity)?.showcaseSequence!!.addSequenceItem((activity as? MainActivity)?.optionsIcon, getString(R.string.um_settings), getString(R.string.got_it))
        }
        (activity as? MainActivity)?.showcaseSequence!!.start()
        tutorialPending = false
    }

    fun getBoosterIndicator() = boosterIndicator
    fun getVolumeIndicator() = volumeIndicator
    fun getVolumeText() = volumeText
    fun getBoosterText() = boosterText
    fun getBoostIcon() = boostIcon
    fun getEqStateIcon() = eqStateIcon
    fun getMuteIcon() = muteIcon
    fun getEqBand1() = eqBand1
    fun getEqBand2() = eqBand2
    fun getEqBand3() = eqBand3
    fun getEqBand4() = eqBand4
    fun getEqBand5() = eqBand5
    fun getEqLabel1() = eqLabel1
    fun getEqLabel2() = eqLabel2
    fun getEqLabel3() = eqLabel3
    fun getEqLabel4() = eqLabel4
    fun getEqLabel5() = eqLabel5
    fun getBoosterController() = boosterController
    fun getVolumeController() = volumeController

    /**
     * Clicking these buttons through performClick runs the same path as a user tap, ad included.
     */
    fun getVolumeOnView() = volumeOnButton
    private fun getBoosterOnView() = boosterOnButton
    private fun getEqOnView() = eqOnButton
    fun getRemoveAdsButton() = removeAdsButton

    /**
     * Showing a hidden fragment does not call onResume, so the panel is re-synced here whenever it
     * becomes visible.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            registerListeners()
            refreshState()
        }
    }

    override fun onResume() {
        super.onResume()
        // Premium users get neither the activity's ad view nor the remove-ads button.
        if (sharedPrefManager.getBoolean("premiumpass", false)) {
            (activity as? MainActivity)?.adView?.visibility = View.GONE
            removeAdsButton?.visibility = View.GONE
        } else {
            (activity as? MainActivity)?.adView?.visibility = View.VISIBLE
            removeAdsButton?.visibility = View.VISIBLE
        }
        // Tutorial check
        if (tutorialPending) showTutorial()
        registerListeners()
        refreshState()
        if (transportControls == null) MediaSessionKt.connectMediaController(this) { updateTitle() }
    }

    private fun refreshState() {
        // Applies equalizer state, labels, bar range and bar positions in that order, then sets
        // the play icon from device music activity.
        EqualizerUiKt.updateEqStateFromPrefs(this)
        EqualizerUiKt.updateEqLabels(this)
        EqualizerUiKt.applySeekBarRange(this)
        EqualizerUiKt.updateEqSeekBars(this)
        updatePlayIcon()
    }
}
