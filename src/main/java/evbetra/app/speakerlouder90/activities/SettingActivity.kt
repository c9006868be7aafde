/*
 * Runs a settings screen whose rows and switches read and write preferences held in a
 * SessionManager, shows a banner ad that is hidden for premium users, restores the lifetime
 * purchase through Play Billing and BillingHelper, and shows an Intercom unread-message badge.
 * onCreate loads the session, ads and views, then attaches listeners and fills the controls from
 * stored values. onResume re-syncs the floating widget switch and registers the unread-count
 * listener, which onPause removes. A restore tap runs setupBilling, which writes "passPrice" and
 * "premiumpass" from asynchronous callbacks. onDestroy disposes the helper and nulls it so late
 * callbacks return early.
 */
package evbetra.app.speakerlouder90.activities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.crashlytics.FirebaseCrashlytics

import evbetra.app.speakerlouder90.LoudlyApp
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.items.BillingHelper
import evbetra.app.speakerlouder90.items.BillingResult
import evbetra.app.speakerlouder90.items.ItemRegistry
import evbetra.app.speakerlouder90.utils.AdManager
import evbetra.app.speakerlouder90.utils.AdsHelper
import evbetra.app.speakerlouder90.utils.AnalyticsLogger
import evbetra.app.speakerlouder90.utils.PremiumBillingActivity
import evbetra.app.speakerlouder90.utils.SessionManager

import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UnreadConversationCountListener

/**
 * Settings activity built on PremiumBillingActivity, whose updateUI hook lets this screen drop its
 * ad once premium is known.
 */
class SettingActivity : PremiumBillingActivity() {

    /**
     * Tag for analytics events, also read by the nested notification listeners through their
     * activity reference.
     */
    private val TAG: String = SettingActivity::class.java.getSimpleName()
    /**
     * Stays null when no AdManager is available, so every later resume, pause or destroy call on
     * it is skipped.
     */
    private var bannerAd: AdView? = null

    // Views (initialized in bindViews)
    private var notificationLayout: RelativeLayout? = null
    private var softBoostLayout: RelativeLayout? = null
    private var floatingWidgetLayout: RelativeLayout? = null
    private var excludedAppsLayout: RelativeLayout? = null
    private var maxBoostLayout: RelativeLayout? = null
    private var contactSupportLayout: RelativeLayout? = null
    private var restorePurchaseLayout: RelativeLayout? = null
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private var softBoostSwitch: Switch? = null
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private var floatingWidgetSwitch: Switch? = null

    private var maxVolumeText: TextView? = null
    private var messageCountText: TextView? = null
    private var backButton: ImageView? = null

    /**
     * Assigned first thing in onCreate after super, so any read before that point throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sessionManager: SessionManager

    // Billing Properties
    private var isBillingReady: Boolean = false
    /**
     * Replaced on each restore tap and nulled in onDestroy; the callbacks check it for null to
     * stop work after disposal.
     */
    private var billingHelper: BillingHelper? = null
    private var billingClient: BillingClient? = null

    private var appAdManager: AdManager? = null

    /**
     * Last price read from the SKU details response, after any comma has been changed to a dot.
     */
    private var skuPrice: String? = null

    // Inventory Listener
    private var inventoryListener: BillingHelper.InventoryFinishedListener =
        object : BillingHelper.InventoryFinishedListener {
            // Handles the inventory result from a restore request, reporting any failure through
            // logError2.
            override fun onQueryInventoryFinished(
                result: BillingResult,
                inventory: ItemRegistry
            ) {
                // The helper is nulled in onDestroy, so a result that arrives after the screen is
                // gone is dropped here.
                if (billingHelper == null) return
                if (result.isFailure()) {
                    logError2("History " + result)
                } else {
                    // Each entry matching the lifetime pass SKU logs an analytics event, shows a
                    // toast and stores "premiumpass" as true; entries for other SKUs are ignored.
                    for (`item` in inventory.getEntries()) {
                        if (`item`.sku == "com.smoothmobile.loudvolumeboost.lifetimepass") {
                            val flag = true
                            AnalyticsLogger.logEvent(
                                applicationContext,
                                TAG,
                                "restoredPurchased",
                                "purchased restored"
                            )
                            Toast.makeText(
                                this@SettingActivity,
                                "purchased restored",
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            sessionManager.putBoolean("premiumpass", flag)
                        }
                    }
                    // Only a completely empty inventory produces the no-purchases event and toast;
                    // a non-empty inventory with no matching SKU shows nothing.
                    if (inventory.getEntries().size == 0) {
                        AnalyticsLogger.logEvent(
                            applicationContext,
                            TAG,
                            "restoredPurchased",
                            "No previous purchases found."
                        )
                        Toast.makeText(
                            this@SettingActivity,
                            "No previous purchases found.",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                }
            }
        }

    // Message Count Listener
    private val unreadCountListener: UnreadConversationCountListener =
        object : UnreadConversationCountListener {
            // Called by Intercom while registered between onResume and onPause; the badge hides at
            // zero and otherwise shows the count.
            override fun onCountUpdate(count: Int) {
                updateBadgeVisibility(count, messageCountText!!)
                messageCountText?.setText(count.toString())
            }
        }

    /**
     * Runs the superclass update first; for premium users it hides the ad container and destroys
     * the banner so no more ads load.
     */
    override fun updateUI(isPremiumUser: Boolean) {
        super.updateUI(isPremiumUser)
        if (isPremiumUser) {
            findViewById<FrameLayout>(R.id.fl_ad_container).visibility = View.GONE
            bannerAd?.destroy()
        }
    }

    /**
     * Needs bindViews to have run first, because every listener is attached through a safe call
     * and would be skipped on a still-null view.
     */
    private fun setupListeners() {
        setupOptionalViews()

        // Back Button
        backButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Shows an ad and logs the tap before onBackPressed, which also sets this screen's
                // result.
                AdsHelper.showAd(this@SettingActivity)
                AnalyticsLogger.logEvent(this@SettingActivity.applicationContext, TAG, "iv_back", "")
                onBackPressed()
            }
        })

        // Soft Boost Toggle
        softBoostSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            // Persists the soft boost state under "shape" and logs it. Because it reacts to every
            // checked change, the row click below and the initial setup in onCreate also save
            // through it.
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                sessionManager.putBoolean("shape", isChecked)
                AnalyticsLogger.logEvent(
                    applicationContext,
                    TAG,
                    "switch_soft_boost",
                    isChecked.toString()
                )
            }
        })

        // Soft Boost Layout Click
        softBoostLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                AdsHelper.showAd(this@SettingActivity)
                // Flips the switch; a null checked state counts as unchecked and becomes checked.
                // The change triggers the switch listener above, which stores the new value.
                softBoostSwitch?.isChecked = softBoostSwitch?.isChecked != true

                AnalyticsLogger.logEvent(
                    this@SettingActivity.applicationContext,
                    TAG,
                    "rl_soft_boost",
                    softBoostSwitch?.isChecked.toString()
                )
            }
        })

        // Floating Widget
        floatingWidgetLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Toggling needs both notification permission and overlay permission. If either is
                // missing, only the overlay permission request is started, and the switch keeps
                // its state.
                if (AdsHelper.hasNotificationPermission(this@SettingActivity) && AdsHelper.canDrawOverlays(
                        this@SettingActivity
                    )
                ) {
                    val currentState = floatingWidgetSwitch?.isChecked
                    // The new state is written under "floating_widget_state", which onCreate and
                    // onResume combine with the permission checks.
                    floatingWidgetSwitch?.isChecked = !currentState!!
                    sessionManager.putBoolean(
                        "floating_widget_state",
                        floatingWidgetSwitch?.isChecked!!
                    )
                } else {
                    AdsHelper.requestOverlayPermission(
                        this@SettingActivity
                    )
                }
            }
        })

        // Excluded Apps
        excludedAppsLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(
                    Intent(
                        this@SettingActivity,
                        ExcludeAppsActivity::class.java
                    )
                )
            }
        })

        // Notification Choice
        notificationLayout?.setOnClickListener(NotificationChoiceListener(this))

        // Max Boost Dialog
        maxBoostLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                AdsHelper.showAd(this@SettingActivity)
                // Maps the stored percentage to a 1-based item number; for example "70" gives 70 /
                // 10 = 7, and 7 - 1 = 6 checks "70%". A stored value that is not numeric makes
                // parseInt throw NumberFormatException, and a stored "0" gives index -1, so no
                // item is checked.
                var selected = Integer.parseInt(
                    sessionManager.getString("maximumBoost2")
                ) / 10

                val builder = AlertDialog.Builder(this@SettingActivity)
                builder.setTitle(
                    this@SettingActivity
                        .getResources()!!.getString(R.string.maximum_allowed_boost)
                )

                val items = arrayOf(
                    "10%",
                    "20%",
                    "30%",
                    "40%",
                    "50%",
                    "60%",
                    "70%",
                    "80%",
                    "90%",
                    "100%"
                )

                // Tapping an item saves the choice and closes the dialog at once, with no confirm
                // button; Cancel closes it without saving.
                builder
                    .setSingleChoiceItems(
                        items,
                        selected - 1,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                // Current boost level, used below to limit it to half of the new
                                // maximum.
                                val boostValuePositive = sessionManager
                                    .getInt("boostVAlue")

                                var selectedVal = ""
                                // "100%" is the only item longer than three characters, so this
                                // branch handles exactly that item.
                                if (items[which].length > 3) {
                                    selectedVal = items[which].substring(0, 3) // "100%" keeps three digits
                                    sessionManager.putString(
                                        "maximumBoost2",
                                        selectedVal
                                    )

                                    // Keeps the boost within half the maximum. For example,
                                    // choosing 100 gives 100 / 2 = 50, so a stored 60 drops to 50,
                                    // while a stored 40 stays as it is.
                                    if ((Integer.parseInt(selectedVal) / 2) < boostValuePositive) {
                                        sessionManager.putInt(
                                            "boostVAlue",
                                            Integer.parseInt(selectedVal) / 2
                                        )
                                    }
                                } else {
                                    selectedVal = items[which].substring(0, 2) // "10%".."90%" keep two digits
                                    sessionManager.putString(
                                        "maximumBoost2",
                                        selectedVal
                                    )

                                    // Same limit for two-digit choices. For example, "30%" gives
                                    // 30 / 2 = 15, so a stored 20 becomes 15 and a stored 10 is
                                    // kept.
                                    if ((Integer.parseInt(selectedVal) / 2) < boostValuePositive) {
                                        sessionManager.putInt(
                                            "boostVAlue",
                                            Integer.parseInt(selectedVal) / 2
                                        )
                                    }
                                }
                                dialog.dismiss()
                                // Refreshes the row label from the stored value, so it shows what
                                // was saved, for example "30 %".
                                maxVolumeText?.setText(
                                    sessionManager.getString(
                                        "maximumBoost2"
                                    ) + " %"
                                )
                            }
                        })
                    .setNegativeButton(
                        this@SettingActivity.getString(
                            R.string.cancel
                        ), DialogInterface.OnClickListener { _, _ -> }
                    )
                val alert = builder.create()
                // Tapping outside cannot close the dialog, so it closes only through an item tap,
                // the Cancel button or the back key.
                alert.setCanceledOnTouchOutside(false)
                alert.show()
                // Attached after show, and fires on every kind of close, including Cancel, so the
                // logged value is whatever is stored at that moment.
                alert.setOnDismissListener(object : DialogInterface.OnDismissListener {
                    override fun onDismiss(dialog: DialogInterface?) {
                        AnalyticsLogger.logEvent(
                            applicationContext,
                            TAG,
                            "maxium_boost",
                            sessionManager.getString("maximumBoost2")
                        )
                    }
                })
            }
        })

        // Restore Purchase
        restorePurchaseLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                AdsHelper.showAd(this@SettingActivity)
                // Each tap builds a new BillingClient and BillingHelper and overwrites the fields;
                // the restore result arrives later through inventoryListener.
                setupBilling()
            }
        })

        // Contact Support
        contactSupportLayout?.setOnClickListener(View.OnClickListener {
            // Opens the Intercom messenger. Its unread count feeds the badge through
            // unreadCountListener.
            Intercom.client().displayMessenger()
        })
    }

    private fun setupOptionalViews() {
    }

    /**
     * Runs two steps side by side. The Play Billing client fetches the lifetime pass price, and
     * BillingHelper sets up and queries past purchases. Neither step waits for the other.
     */
    private fun setupBilling() {
        val builder = BillingClient.newBuilder(this)
        builder.enablePendingPurchases()
        builder.setListener { _, _ -> }
        billingClient = builder.build()

        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: com.android.billingclient.api.BillingResult) {
                logError2("" + billingResult.toString())
                // The SKU price query goes ahead only when the response code is 0. Any other value is just
                // logged.
                if (billingResult.responseCode == 0) {
                    logError2(
                        "onBillingSetupFinished() response: " + billingResult.responseCode
                    )
                    // Requests details for the single lifetime pass product.
                    val skuList: MutableList<String?> = ArrayList<String?>()
                    skuList.add("com.smoothmobile.loudvolumeboost.lifetimepass")
                    val getSkuDetailsParamsBuilder = SkuDetailsParams.newBuilder()
                    getSkuDetailsParamsBuilder.setSkusList(skuList)
                    // "inapp" selects one-time products rather than subscriptions.
                    getSkuDetailsParamsBuilder.setType("inapp")
                    billingClient?.querySkuDetailsAsync(
                        getSkuDetailsParamsBuilder.build(),
                        object : SkuDetailsResponseListener {
                            override fun onSkuDetailsResponse(
                                skuRequest: com.android.billingclient.api.BillingResult,
                                skuList: MutableList<SkuDetails?>?
                            ) {
                                // Zero is the OK response code. For each returned item the price
                                // is normalised and stored under "passPrice".
                                if (skuRequest.responseCode == 0 && skuList != null) {
                                    for (sku in skuList) {
                                        logError2("Sku_Detail " + sku!!.price)
                                        sku.description
                                        skuPrice = sku.price
                                        // Changes a decimal comma to a dot; for example "1,99"
                                        // becomes "1.99". Every comma is replaced, not only the
                                        // first.
                                        if (skuPrice != null && skuPrice!!.contains(",")) {
                                            skuPrice = skuPrice!!.replace(",", ".")
                                        }
                                        // A null price is stored as an empty string, so
                                        // "passPrice" always ends up holding a string after a
                                        // successful response.
                                        sessionManager.putString(
                                            "passPrice",
                                            if (skuPrice != null) skuPrice!! else ""
                                        )
                                    }
                                }
                            }
                        })
                } else {
                    logError2(
                        "onBillingSetupFinished() error code: " + billingResult.responseCode
                    )
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })

        billingHelper = BillingHelper(
            this,
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAplIhbN0zcHJ/By/UGbmtDLGQJteQWsjzm9rncX0akBXrGiq6JWefra3wG2FoOMgX84tGAD17dpXPmszq0JzBfp6Md2i3QWVHbuqlaHdXReE5rsuJVcOKPdD6xITKc0ic+eWsgvw4YLUlWZFZgkslkr9v8HX8IS7syIFWvzd6EPZue/kXcjyQvsRr1NtaV0Sco6ixETT0YYuLPVClNepYzVRQOmG6LdKKWEOX0+KFrzfA/Pe8mm0bw5VjI69h4xaWLJIfSbJwJMve0rMetJwYU+BhIHSOLy288PDNxL6RCQURonj2NmYtxt86ZkoJi7Tca2q3rvxn/577zWWzXEQx/QIDAQAB"
        )
        // Setup completes asynchronously; the result reaches this listener and decides whether
        // inventory is queried.
        billingHelper?.startSetup(object : BillingHelper.SetupFinishedListener {
            override fun onSetupFinished(result: BillingResult) {
                if (!result.isSuccess()) {
                    logError2("In-app Billing setup failed: " + result)
                    // The account toast appears only when setup failed and the helper reports no
                    // Google account.
                    if (billingHelper != null && billingHelper!!.hasGoogleAccount == false) {
                        Toast
                            .makeText(
                                applicationContext,
                                "Doesn't have google account sign-in?",
                                Toast.LENGTH_SHORT
                            )
                            .show()
                    }
                }
                if (result.isSuccess()) {
                    logError2("In-app Billing is set up OK")
                    // Stops if onDestroy has already nulled the helper while setup was running.
                    if (billingHelper == null) return

                    try {
                        isBillingReady = true
                        // Inventory is queried only when an account is present and inventory has
                        // not been loaded before, so repeat taps against the same loaded helper do
                        // not query again.
                        if (billingHelper != null && billingHelper!!.hasGoogleAccount == true) {
                            if (!billingHelper!!.inventoryLoaded) {
                                billingHelper?.queryInventoryAsync(inventoryListener)
                            }
                        }
                    } catch (c: BillingHelper.BillingException) {
                        c.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Looks up every view once; the fields stay null for any id missing from the layout, and the
     * safe calls elsewhere then skip them.
     */
    private fun bindViews() {
        notificationLayout = findViewById<RelativeLayout?>(R.id.rl_notification)
        restorePurchaseLayout = findViewById<RelativeLayout?>(R.id.rl_restore_purchase)
        softBoostLayout = findViewById<RelativeLayout?>(R.id.rl_soft_boost)
        floatingWidgetLayout = findViewById<RelativeLayout?>(R.id.rl_floating_widget)
        excludedAppsLayout = findViewById<RelativeLayout?>(R.id.rl_excluded_apps)
        maxBoostLayout = findViewById<RelativeLayout?>(R.id.rl_max_boost)
        maxVolumeText = findViewById<TextView?>(R.id.tv_max_volume)
        softBoostSwitch = findViewById<Switch?>(R.id.switch_soft_boost)
        floatingWidgetSwitch = findViewById<Switch?>(R.id.switch_floating_widget)
        contactSupportLayout = findViewById<RelativeLayout?>(R.id.rl_contact_support)
        messageCountText = findViewById<TextView?>(R.id.tv_msg_count)
        backButton = findViewById<ImageView?>(R.id.iv_back)
        // Below API 22 the floating widget and excluded-apps rows are hidden, so their listeners
        // cannot be reached by touch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            floatingWidgetLayout?.setVisibility(View.GONE)
            excludedAppsLayout?.setVisibility(View.GONE)
        }
    }

    /**
     * Reuses the launching intent as the result and adds "on_back" = true with RESULT_OK, so the
     * caller can tell this screen was left through back.
     */
    override fun onBackPressed() {
        val resultIntent = getIntent()
        resultIntent.putExtra("on_back", true)
        setResult(RESULT_OK, resultIntent)
        super<PremiumBillingActivity>.onBackPressed()
    }

    /**
     * Nested rather than inner class, so it reaches the activity's private sessionManager and TAG
     * through the reference passed in.
     */
    private class NotificationChoiceListener(private val activity: SettingActivity) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            AdsHelper.showAd(activity)
            // The stored "notification" value doubles as the checked item index: 0 means "during
            // active mode" and 1 means "always". It must be numeric or parseInt throws.
            val choice = Integer.parseInt(
                activity.sessionManager.getString("notification")
            )

            val builder = AlertDialog.Builder(activity)
            builder.setTitle(
                activity
                    .getResources()!!.getString(R.string.notification_bar)
            )

            val items: Array<CharSequence?> = arrayOf<CharSequence?>("during active mode", "always")
            builder
                .setSingleChoiceItems(
                    items,
                    choice,
                    NotificationChoiceClickListener(activity)
                )
                .setNegativeButton(
                    activity.getString(R.string.cancel),
                    NoOpDialogClickListener
                )
            val alert = builder.create()
            alert.setCanceledOnTouchOutside(false)
            alert.show()
        }

        private class NotificationChoiceClickListener(private val listenerActivity: SettingActivity) :
            DialogInterface.OnClickListener {
            /**
             * Logs the choice, then stores the tapped index as a string, so the next dialog opens
             * with that item checked.
             */
            override fun onClick(dialog: DialogInterface?, which: Int) {
                AnalyticsLogger.logEvent(
                    listenerActivity.applicationContext, listenerActivity.TAG,
                    "notification", which.toString()
                )
                listenerActivity.sessionManager.putString(
                    "notification", which.toString()
                )
                dialog!!.dismiss()
            }
        }

        companion object {
            /**
             * One shared listener for every Cancel button; the dialog closes on its own after the
             * button is handled.
             */
            private val NoOpDialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                // NOOP: Just dismiss
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        // Must come before any other step that reads preferences, including the label and switch
        // setup below.
        sessionManager = SessionManager.getInstance(this, "app_session")

        // May be null; then no banner is loaded and bannerAd stays null.
        appAdManager = LoudlyApp.getInstance()?.getAdManager()

        //Load Ad
        bannerAd = appAdManager?.loadBannerAd(
            this,
            findViewById(R.id.fl_ad_container),
            AdSize.BANNER
        )
        AdsHelper.loadAd(this)

        // Views are bound before listeners are attached, and listeners are attached before the
        // switches are set, so the initial soft boost value goes through its change listener.
        bindViews()
        setupListeners()

        maxVolumeText?.setText(
            sessionManager.getString("maximumBoost2") + " %"
        )

        // Initialize Switches
        softBoostSwitch?.isChecked = sessionManager.getBoolean("shape", true)

        // The switch shows as on only when both permissions are granted and the stored state is
        // true, which defaults to true; it has no change listener, so setting it here stores
        // nothing.
        floatingWidgetSwitch?.isChecked = AdsHelper.hasNotificationPermission(
            this
        ) && AdsHelper.canDrawOverlays(this) && sessionManager.getBoolean(
            "floating_widget_state", true
        )

        // Message Count
        val messageCount = Intercom.client().getUnreadConversationCount()
        messageCountText?.setText(messageCount.toString())
        updateBadgeVisibility(messageCount, messageCountText!!)
    }

    /**
     * Re-reads the permissions and stored state, since they may have changed in system settings or
     * in the permission flow while this screen was in the background.
     */
    override fun onResume() {
        logError2("onResume")
        super<PremiumBillingActivity>.onResume()
        bannerAd?.resume()

        // Refresh status in case it changed
        if (floatingWidgetSwitch != null && floatingWidgetSwitch != null) {
            floatingWidgetSwitch?.isChecked = AdsHelper.hasNotificationPermission(
                this
            ) && AdsHelper.canDrawOverlays(this) && sessionManager.getBoolean(
                "floating_widget_state", true
            )
        }

        // Paired with the removal in onPause, so badge updates arrive only while the screen is in
        // the foreground.
        Intercom.client().addUnreadConversationCountListener(unreadCountListener)
        Intercom.client().handlePushMessage()
    }

    /**
     * Pauses the banner before the superclass pause and stops unread-count updates.
     */
    override fun onPause() {
        logError2("onPause")
        bannerAd?.pause()
        super<PremiumBillingActivity>.onPause()
        Intercom.client().removeUnreadConversationCountListener(unreadCountListener)
    }

    /**
     * Destroys the banner, then disposes the helper. Errors from dispose are printed and dropped,
     * and the field is nulled in every case so pending callbacks see null and return.
     */
    override fun onDestroy() {
        logError2("onDestroy")
        bannerAd?.destroy()
        super<PremiumBillingActivity>.onDestroy()

        billingHelper?.let {
            try {
                it.dispose()
            } catch (c: BillingHelper.BillingException) {
                c.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }

            billingHelper = null
        }
    }

    /**
     * INVISIBLE hides the badge while keeping its space in the layout, so the row does not shift
     * when the count changes between zero and non-zero.
     */
    private fun updateBadgeVisibility(count: Int, badge: TextView) {
        val visibility: Int = if (count == 0) View.INVISIBLE else View.VISIBLE
        badge.setVisibility(visibility)
    }

    /**
     * The superclass gets the result only when a helper exists and declines it; in every case the
     * request code checks below still run.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Pass on the activity result to the helper for handling
        if (billingHelper != null && !billingHelper!!.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            super<PremiumBillingActivity>.onActivityResult(requestCode, resultCode, data)
        } else {
            logError2("onActivityResult handled by IAPUtil.")
        }
        logError2("onActivityResult : requestCode = " + requestCode)
        // Code 102 goes on to ask for overlay permission. Code 103 replays the floating widget row
        // click once overlay is allowed, and that click toggles only if notification permission is
        // also granted.
        if (requestCode == 102) {
            AdsHelper.requestOverlayPermission(this)
        } else if (requestCode == 103) {
            if (AdsHelper.canDrawOverlays(this)) floatingWidgetLayout
                ?.performClick()
        }
    }

    /**
     * Writes at error level under the fixed tag "MainActivity" and adds the same text to the
     * Crashlytics log. The optional throwable goes only to logcat.
     */
    private fun logError2(msg: String, e: Throwable? = null) {
        Log.e("MainActivity", msg, e)
        FirebaseCrashlytics.getInstance()
            .log("E/MainActivity: " + msg)
    }
}
