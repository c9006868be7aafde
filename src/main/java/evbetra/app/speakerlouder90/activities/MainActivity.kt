/*
 * Hosts a basic and an advanced boost fragment in one container, shows one at a time, and
 * remembers the choice in session preferences. It wires up audio controllers, banner, interstitial
 * and rewarded ads, billing, and a Messenger link to a bound background service. Permission
 * screens for the notification listener and overlay are chained through request codes 101 to 103
 * in onActivityResult. Volume keys adjust the music stream and then refresh both fragments. The
 * resumeOnBack flag, set in onActivityResult and cleared in onStart, decides whether returning to
 * the screen shows an interstitial.
 */
package evbetra.app.speakerlouder90.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioManager
import android.media.session.MediaSessionManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Messenger
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import evbetra.app.speakerlouder90.LoudlyApp
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.audio.AudioEffectsController
import evbetra.app.speakerlouder90.audio.BoostController
import evbetra.app.speakerlouder90.audio.VolumeController
import evbetra.app.speakerlouder90.audio.PanelUpdatesKt
import evbetra.app.speakerlouder90.items.BillingHelper
import evbetra.app.speakerlouder90.c.PremiumKt
import evbetra.app.speakerlouder90.c.RewardedAdsKt
import evbetra.app.speakerlouder90.c.bind
import evbetra.app.speakerlouder90.c.isMyServiceRunning
import evbetra.app.speakerlouder90.c.sendMessage
import evbetra.app.speakerlouder90.c.updateNotification
import evbetra.app.speakerlouder90.c.updateService
import evbetra.app.speakerlouder90.d.AdvanceBoostFragment
import evbetra.app.speakerlouder90.d.SimpleBoostFragment
import evbetra.app.speakerlouder90.service.FloatingWidgetService
import evbetra.app.speakerlouder90.utils.AdManager
import evbetra.app.speakerlouder90.utils.AdsHelper
import evbetra.app.speakerlouder90.utils.AnalyticsLogger
import evbetra.app.speakerlouder90.utils.PremiumBillingActivity
import evbetra.app.speakerlouder90.utils.SessionManager
import io.intercom.android.sdk.Intercom
import java.text.SimpleDateFormat
import java.util.Locale
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape

/**
 * Also acts as the ServiceConnection for its own binding, so the service messenger's lifetime
 * follows onServiceConnected and onServiceDisconnected.
 */
class MainActivity : PremiumBillingActivity(), ServiceConnection {

    /**
     * Taken from the application in onCreate. When it is null, no interstitial is shown and adView
     * stays null, so every adView call becomes a no-op.
     */
    private var adManager: AdManager? = null
    var adView: AdView? = null
        private set

    /**
     * Both fragments live for the whole activity and are added to the same container once in
     * onCreate; visibility is switched with show and hide rather than replace.
     */
    val advanceFragment = AdvanceBoostFragment()
    val basicFragment = SimpleBoostFragment()
    var skuDetailsClient: BillingClient? = null
    var iapHelper: BillingHelper? = null
    var isBillingReady = false
    var skuPrice: String? = null
    var rewardedAd: RewardedAd? = null
    val tag = "MainActivity"
    var appVersionCode = 0
        private set

    var dateFormat: SimpleDateFormat? = null
        private set
    var showcaseSequence: MaterialShowcaseSequence? = null
        private set

    /**
     * Starts true so the first onStart after onCreate skips the interstitial that onCreate has
     * already requested. onStart resets it to false, so a later return shows one unless
     * onActivityResult sets it back to true first.
     */
    private var resumeOnBack: Boolean = true
    lateinit var audioService: MediaSessionManager
    /**
     * Set in onServiceConnected and cleared on disconnect; onResume binds again only while this is
     * null.
     */
    var serviceMessenger: Messenger? = null

    var contactSupportIcon: ImageView? = null
        private set
    private var floatingWidgetIcon: ImageView? = null
    var optionsIcon: ImageView? = null
        private set

    /**
     * Must run before showShowcase, which dereferences both appStyleButton and floatingWidgetIcon.
     * Below API 22 the widget icon is hidden, and that also keeps it out of the showcase sequence.
     */
    private fun bindViews() {
        appStyleButton = findViewById(R.id.bt_app_style)
        contactSupportIcon = findViewById(R.id.iv_contact_support)
        floatingWidgetIcon = findViewById(R.id.iv_floating_widget)
        optionsIcon = findViewById(R.id.iv_options)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            floatingWidgetIcon?.setVisibility(View.GONE)
        }
    }

    /**
     * The first item highlights the style button with a rectangle sized to the button's width and
     * height at the moment this runs. A second item for the floating widget is added only when
     * that icon is visible.
     */
    private fun showShowcase() {

        val config = ShowcaseConfig()
        config.setDelay(200)

        showcaseSequence = MaterialShowcaseSequence(this, "SHOWCASE_ID_22")

        showcaseSequence!!.setConfig(config)

        val builder = MaterialShowcaseView.Builder(this)
        builder.setTarget(appStyleButton)
        builder.setDismissText(getString(R.string.next))
        builder.setContentText(getString(R.string.um_basic_advance))
        builder.setShape(RectangleShape(appStyleButton!!.width, appStyleButton!!.height))

        showcaseSequence!!.addSequenceItem(builder.build())

        if (floatingWidgetIcon!!.visibility == View.VISIBLE) {

            showcaseSequence!!.addSequenceItem(
                floatingWidgetIcon,
                getString(R.string.um_floating_widget),
                getString(R.string.next)
            )

        }

    }


    private lateinit var am: AudioManager
    lateinit var sessionManager: SessionManager
    lateinit var settings: AudioEffectsController
    lateinit var systemVol: VolumeController
    lateinit var systemBoost: BoostController
    private var appStyleButton: Button? = null

    /**
     * Hardware volume keys are bound to the music stream for this screen. settings must be
     * configured before systemBoost is created from it, and both controllers share the same
     * sessionManager.
     */
    private fun initManagers() {
        volumeControlStream = AudioManager.STREAM_MUSIC
        am = getSystemService(AUDIO_SERVICE) as AudioManager
        audioService =
            getSystemService(MEDIA_SESSION_SERVICE) as MediaSessionManager
        sessionManager = SessionManager.getInstance(this)
        settings = AudioEffectsController.Companion(null).getInstance().apply { setupEffects(true) }

        systemVol = VolumeController.Companion.getOrCreate(am, sessionManager)
        systemBoost = BoostController.Companion.getOrCreate(settings, sessionManager)
        // Marks the volume state as needing a resync; onKeyDown sets the same flag after every
        // volume change.
        AdsHelper.isVolumeSyncPending = true

        // A fixed US locale keeps the output pattern the same whatever the device locale is.
        dateFormat =
            SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US)



        // The listener only logs failures; a successful result is not used here.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(InstanceIdCompleteListener)

    }


    /**
     * Writes at error level to logcat and adds a tagged breadcrumb to Crashlytics, so
     * log("onCreate") records "E/MainActivity: onCreate". The throwable goes only to logcat.
     */
    fun log(
        msg: String,
        certificate: Throwable? = null
    ) {

        Log.e(tag, msg, certificate)
        FirebaseCrashlytics.getInstance().log("E/$tag: $msg")

    }

    /**
     * A stateless singleton, so the same instance can be reused for every registration.
     */
    private object InstanceIdCompleteListener : OnCompleteListener<InstanceIdResult> {
        override fun onComplete(task: Task<InstanceIdResult>) {
            if (!task.isSuccessful) {
                Log.w("TAG", "getInstanceId failed", task.exception)
            }
        }
    }

    /**
     * Relies on sessionManager from initManagers. volume_state and eq_state are forced true and
     * count is reset to 0 on every launch. maximumBoost2 and notification are written only when
     * getString returns an empty string, so any value already stored is kept.
     */
    private fun initDefaultPrefs() {

        sessionManager.putBoolean("volume_state", true)
        sessionManager.putInt("count", 0)

        if (sessionManager.getString("maximumBoost2") == "")
            sessionManager.putString("maximumBoost2", "100")

        if (sessionManager.getString("notification") == "")
            sessionManager.putString("notification", "1")

        // Premium pass access is applied again on each launch while the stored flag is true.
        if (sessionManager.getBoolean("premiumpass"))
            PremiumKt.enablePremiumPass(this, "1")

        AdsHelper.isPrefsReady = true
        sessionManager.putBoolean("eq_state", true)

    }

    /**
     * Whichever fragment is hidden becomes the shown one, and the button is relabelled with the
     * other style's name. For example, with basic shown and advanced hidden, the first test fails
     * and the second passes, so advanced is shown, is_basic becomes false and the label reads
     * basic. If neither is hidden, it returns before commit and the transaction is dropped.
     */
    fun changeAppStyle(view: View) {
        val transaction = supportFragmentManager.beginTransaction()
        if (basicFragment.isHidden) {

            AdsHelper.onAppStyleChanged(this)
            sessionManager.putBoolean("is_basic", true)

            appStyleButton?.text = resources.getString(R.string.advance)

            transaction.show(basicFragment)
            transaction.hide(advanceFragment)

        } else if (advanceFragment.isHidden) {

            AdsHelper.onAppStyleChanged(this)
            sessionManager.putBoolean("is_basic", false)

            appStyleButton?.text = resources.getString(R.string.basic)

            transaction.hide(basicFragment)
            transaction.show(advanceFragment)

        } else return

        transaction.commit()

    }

    fun closeTip(view: View) {

        findViewById<View>(R.id.tipScrollView).visibility = View.GONE

    }

    fun fabContactSupport(view: View) {

        Intercom.client().displayConversationsList()

    }

    /**
     * The icon uses the gradient only when the overlay and notification permissions are both
     * granted and the stored widget state (default true) is on. Otherwise it is grey. The
     * background is left alone while the activity is finishing.
     */
    private fun updateFloatingButton() {

        log("updateFloatingServiceButton")

        val permissionsGranted =
            AdsHelper.canDrawOverlays(this) && AdsHelper.hasNotificationPermission(this)
        val enabled =
            permissionsGranted && sessionManager.getBoolean("floating_widget_state", true)

        if (!isFinishing)
            floatingWidgetIcon?.background =
                ContextCompat.getDrawable(
                    this,
                    if (enabled)
                        R.drawable.bg_circle_gradient
                    else
                        R.drawable.bg_circle_grey
                )

    }

    /**
     * Runs only once per install. show_permission is stored false at the end whether or not the
     * user answers, because the dialog result arrives later through the callback.
     */
    @SuppressLint("InlinedApi")
    private fun checkNotificationPermission() {

        if (!sessionManager.getBoolean("show_permission", true))
            return

        if (!AdsHelper.isNotificationListenerEnabled(this)) {

            AdsHelper.showPermissionDialog(
                this,
                resources.getString(R.string.pm_notification)
            ) { response ->

                if (response) {
                    // The result returns as request code 101 in onActivityResult, which continues
                    // the chain to the overlay request.
                    startActivityForResult(
                        Intent(
                            "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"
                        ), 101
                    )
                } else {
                    AdsHelper.requestOverlayPermission(this)
                }

            }

        } else {

            AdsHelper.requestOverlayPermission(this)

        }

        sessionManager.putBoolean("show_permission", false)

    }

    /**
     * Flips the stored widget state only when both permissions are granted. Because the default is
     * true, the first tap stores false and turns the icon grey. Without the permissions, the
     * overlay request is started and the state is left unchanged.
     */
    fun floatingWidgetSwitch(view: View) {


        if (AdsHelper.canDrawOverlays(this) && AdsHelper.hasNotificationPermission(this)) {

            val checked = !sessionManager.getBoolean("floating_widget_state", true)
            sessionManager.putBoolean("floating_widget_state", checked)
            if (!isFinishing)
                floatingWidgetIcon?.background =
                    ContextCompat.getDrawable(
                        this,
                        if (checked)
                            R.drawable.bg_circle_gradient
                        else
                            R.drawable.bg_circle_grey
                    )

        } else {

            AdsHelper.requestOverlayPermission(this)

        }

    }

    /**
     * From API 28 the long version code is narrowed with toInt, which keeps only its low 32 bits.
     */
    private fun loadVersionCode() {

        val pInfo = packageManager.getPackageInfo(packageName, 0)
        appVersionCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                pInfo.longVersionCode.toInt()
            else
                pInfo.versionCode

    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int, data: Intent?
    ) {

        // Only a helper that returns false passes the result to super. When iapHelper is null, the
        // comparison is null rather than false, so super is skipped and the handled message is
        // logged.
        if (iapHelper?.handleActivityResult(requestCode, resultCode, data) == false)
            super.onActivityResult(requestCode, resultCode, data)
        else
            log("onActivityResult handled by IAPUtil.")

        // The on_back extra from a returning screen sets resumeOnBack; the request-code branches
        // below may override it.
        if (resultCode == Activity.RESULT_OK && null != data)
            resumeOnBack = data.getBooleanExtra("on_back", true)

        log("onActivityResult : requestCode = $requestCode")

        when (requestCode) {

            // If the listener is still off, the call back into checkNotificationPermission returns
            // immediately, because show_permission was already stored false.
            101 -> {

                resumeOnBack = true
                if (AdsHelper.isNotificationListenerEnabled(this)) {
                    AdsHelper.requestOverlayPermission(this)
                } else {
                    checkNotificationPermission()
                }
            }

            102 -> {

                resumeOnBack = true
                AdsHelper.requestOverlayPermission(this)

                return

            }

            // Setting resumeOnBack false means the next onStart shows an interstitial. Once both
            // permissions are granted, the widget is switched on. The service is started directly
            // only on API 25 and lower.
            103 -> {

                resumeOnBack = false

                if (AdsHelper.canDrawOverlays(this) && AdsHelper.hasNotificationPermission(this)) {

                    sessionManager.putBoolean("floating_widget_state", true)

                    if (!isFinishing)
                        floatingWidgetIcon?.background =
                            ContextCompat.getDrawable(
                                this,
                                R.drawable.bg_circle_gradient
                            )

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
                        startService(Intent(this, FloatingWidgetService::class.java))

                } else {

                    AdsHelper.requestOverlayPermission(this)

                }

            }

        }

    }

    /**
     * The order matters. bindViews must run before initManagers and showShowcase, and initManagers
     * must run before initDefaultPrefs, loadVersionCode and anything else that reads
     * sessionManager.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        log("onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        AnalyticsLogger.logEvent(this, tag, "onCreate", "1")

        adManager = LoudlyApp.getInstance()?.getAdManager()
        adManager?.showInterstitial(this)

        adView = adManager?.let {
            val adViewContainer =
                findViewById<View>(R.id.fl_ad_container) as FrameLayout
            adManager!!.loadBannerAd(this, adViewContainer, AdSize.BANNER)
        }

        bindViews()
        initManagers()
        initDefaultPrefs()
        loadVersionCode()
        showShowcase()

        val fragmentTransaction =
            supportFragmentManager.beginTransaction()
        // Both fragments are added under their class names as tags, and the stored style below
        // picks which one stays visible.
        fragmentTransaction.add(R.id.frame, basicFragment, basicFragment.javaClass.getName())
        fragmentTransaction.add(R.id.frame, advanceFragment, advanceFragment.javaClass.name)

        // is_basic true pairs show on basicFragment with hide on advanceFragment, the same pairing
        // changeAppStyle stores, so a restart restores the last toggle.
        val showingFragment =
            if (sessionManager.getBoolean("is_basic", false)) {
                appStyleButton?.text = resources.getString(R.string.advance)
                fragmentTransaction.show(basicFragment)
                advanceFragment
            } else {
                appStyleButton?.text = resources.getString(R.string.basic)
                fragmentTransaction.show(advanceFragment)
                basicFragment
            }
        fragmentTransaction.hide(showingFragment)
        fragmentTransaction.commit()

        l.a.a.a.b(this)

        RewardedAdsKt.loadRewardedAd(this)

        // Runs after initDefaultPrefs so that the stored show_permission flag is available.
        checkNotificationPermission()

    }

    /**
     * Resets count the same way initDefaultPrefs does. Billing disposal errors are caught and
     * printed so that teardown finishes, and the helper is cleared afterwards.
     */
    override fun onDestroy() {

        adView?.destroy()
        sessionManager.putInt("count", 0)
        super.onDestroy()
        iapHelper?.let {
            try {
                it.dispose()
            } catch (e: BillingHelper.BillingException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }

        }
        iapHelper = null

    }

    /**
     * If volume_state is off, the advanced fragment's volume switch is clicked first to turn it
     * back on. The flags value 1 is AudioManager.FLAG_SHOW_UI, so the system volume panel appears
     * only while the basic fragment is not visible. Other keys go to super and skip the refresh
     * below.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        when (keyCode) {

            KeyEvent.KEYCODE_VOLUME_UP -> {

                if (!sessionManager.getBoolean("volume_state")) {
                    val onOffEQ = advanceFragment.getVolumeOnView()
                    onOffEQ?.performClick()
                }
                am.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE,
                    if (!basicFragment.isVisible) 1 else 0
                )
            }

            KeyEvent.KEYCODE_VOLUME_DOWN -> {

                if (!sessionManager.getBoolean("volume_state")) {
                    val onOffEQ = advanceFragment.getVolumeOnView()
                    onOffEQ?.performClick()
                }

                am.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER,
                    if (!basicFragment.isVisible) 1 else 0
                )

            }

            else -> return super.onKeyDown(keyCode, event)

        }

        // Returning true consumes the key, so the system does not apply a second volume step.
        AdsHelper.isVolumeSyncPending = true
        basicFragment.onRefresh()
        PanelUpdatesKt.updateVol(advanceFragment)

        return true
    }

    override fun onPause() {

        log("onPause")
        adView?.pause()
        super.onPause()

    }

    /**
     * Billing and rewarded-ad state are checked on every resume. With a pass_type stored, the pass
     * is checked instead of loading a new rewarded ad. A running service gets a rebind if needed,
     * message 2 and a notification update; otherwise the service is updated with the current boost
     * state.
     */
    override fun onResume() {

        log("onResume")
        super.onResume()
        adView?.resume()
        PremiumKt.billing(this)
        RewardedAdsKt.updateAd(this)

        if (sessionManager.getBoolean("pass_type")) {
            AdsHelper.checkPass(sessionManager)
        } else {
            RewardedAdsKt.loadRewardedAd(this)
        }

        if (isMyServiceRunning()) {

            AnalyticsLogger.logEvent(this, tag, "onResume", "sendMessage")

            if (serviceMessenger == null) {
                bind()
            }

            sendMessage(2, 0, 0)
            updateNotification()

        } else {

            AnalyticsLogger.logEvent(this, tag, "onResume", "UpdateService " + settings.isBoosted())
            updateService(settings.isBoosted())

        }

        updateFloatingButton()

    }


    /**
     * Wraps the binder so that sendMessage can post messages to the service.
     */
    override fun onServiceConnected(
        className: ComponentName?,
        service: IBinder?
    ) {
        log("connected")
        serviceMessenger = Messenger(service)
    }

    override fun onServiceDisconnected(className: ComponentName?) {
        log("disconnected")
        serviceMessenger = null
    }

    /**
     * The interstitial is skipped while resumeOnBack is true, then the flag is cleared for the
     * next return. The support dialog is shown once, because its flag is stored before the dialog
     * is displayed.
     */
    override fun onStart() {

        super.onStart()

        if (!resumeOnBack)
            adManager?.showInterstitial(this)

        resumeOnBack = false

        if (!sessionManager.getBoolean("support_dialog")) {
            sessionManager.putBoolean("support_dialog", true)
            AdsHelper.showSupportDialog(this)
        }

    }

    /**
     * Request code 11 has no branch in onActivityResult, so only the on_back extra affects
     * resumeOnBack when the settings screen returns.
     */
    fun optionsClick(view: View) {

        val settingIntent = Intent(this, SettingActivity::class.java)
        startActivityForResult(settingIntent, 11)

    }

    /**
     * Premium users get the banner hidden; otherwise it is shown again. This is skipped when no
     * banner was loaded.
     */
    override fun updateUI(isPremium: Boolean) {

        log("updateUI")
        super.updateUI(isPremium)
        adView?.setVisibility(if (isPremium) View.GONE else View.VISIBLE)

    }


}
