package evbetra.app.speakerlouder90.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import evbetra.app.speakerlouder90.LoudlyApp
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.models.InstalledApp
import evbetra.app.speakerlouder90.service.FloatingWidgetService
import io.intercom.android.sdk.Intercom
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/** How long a rewarded premium pass lasts. */
private const val PASS_DURATION_MILLIS = 24 * 60 * 60 * 1000L

/**
 * Shared helpers: process-wide flags, the floating widget's permissions, dialogs, the excluded
 * apps rules and the pacing of interstitial ads.
 */
object AdsHelper {

    /** Set after a volume change elsewhere: the next VolumeController read takes the system volume. */
    var isVolumeSyncPending = false
    var isPrefsReady = false
    var isQueryPending = false

    fun canDrawOverlays(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)

    /** The floating widget, an accessibility service, is enabled. */
    fun hasNotificationPermission(context: Context): Boolean {
        val enabled = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        val widget = ComponentName(context, FloatingWidgetService::class.java)
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == widget }
    }

    /** The app's NotificationListener has notification access. */
    fun isNotificationListenerEnabled(context: Context): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)

    /**
     * Asks for the first missing permission of the floating widget: accessibility (request 102),
     * then overlays (request 103). The caller's onActivityResult goes on from there.
     */
    fun requestOverlayPermission(activity: Activity) {
        if (!hasNotificationPermission(activity)) {
            showPermissionDialog(activity, activity.getString(R.string.pm_accessibility)) { granted ->
                if (granted) activity.startActivityForResult(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 102)
            }
        } else if (!canDrawOverlays(activity)) {
            showPermissionDialog(activity, activity.getString(R.string.pm_overlay)) { granted ->
                if (granted) activity.startActivityForResult(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName)), 103
                )
            }
        }
    }

    fun showPermissionDialog(context: Context, message: String, callback: (Boolean) -> Unit) {
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> callback(true) }
            .setNegativeButton(R.string.cancel) { _, _ -> callback(false) }
            .show()
    }

    /** A dialog with the message, not yet shown. */
    fun showLoadingDialog(context: Context, message: String): AlertDialog =
        AlertDialog.Builder(context).setMessage(message).setCancelable(false).create()

    fun showSupportDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.support_offer)
            .setPositiveButton(R.string.contact_support) { _, _ -> Intercom.client().displayMessenger() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * An app the user edited keeps its stored state; any other app is excluded when it is in the
     * remote config's comma-separated list.
     */
    fun isAppExcluded(packageName: String, storedList: List<InstalledApp>, remoteList: String): Boolean {
        val stored = storedList.firstOrNull { it.packageName == packageName }
        if (stored != null && stored.isUserEdited) return stored.state
        return remoteList.split(',').any { it.trim() == packageName }
    }

    fun isAllowedApp(packageName: String, storedList: List<InstalledApp>, remoteList: String): Boolean =
        !isAppExcluded(packageName, storedList, remoteList)

    fun addToExcludeList(sessionManager: SessionManager, packageName: String) {
        val list = sessionManager.getList("exclude_list", InstalledApp::class.java)
        val app = list.firstOrNull { it.packageName == packageName } ?: InstalledApp(
            appLabel(sessionManager.context, packageName), packageName, true, true
        ).also { list.add(it) }
        app.state = true
        app.isUserEdited = true
        sessionManager.putList("exclude_list", list)
    }

    private fun appLabel(context: Context, packageName: String): String {
        val packageManager = context.packageManager
        return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()
    }

    fun setupRecyclerView(context: Context, recyclerView: RecyclerView) {
        recyclerView.layoutManager = LinearLayoutManager(context)
    }

    /** Counts a tap; every ad_button_click taps show the interstitial. */
    fun showAd(context: Context) = countAction(context, AppConfig.instance.adClickInterval)

    /** Counts a screen change; every ad_screen_open changes show the interstitial. */
    fun onAppStyleChanged(activity: Activity) = countAction(activity, AppConfig.instance.adScreenInterval)

    private fun countAction(context: Context, every: Long) {
        val sessionManager = SessionManager.getInstance(context)
        val count = sessionManager.getInt("count") + 1
        if (count >= every) {
            sessionManager.putInt("count", 0)
            LoudlyApp.getInstance()?.adManager?.showInterstitial(context)
        } else {
            sessionManager.putInt("count", count)
        }
    }

    fun loadAd(context: Context) {
        LoudlyApp.getInstance()?.adManager?.loadInterstitial(context)
    }

    /** Ends a rewarded pass, granted at "currentTime", once its time has run out. */
    fun checkPass(sessionManager: SessionManager) {
        val granted = try {
            SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).parse(sessionManager.getString("currentTime"))?.time
        } catch (e: ParseException) {
            null
        } ?: 0L
        if (System.currentTimeMillis() - granted >= PASS_DURATION_MILLIS) {
            sessionManager.putBoolean("premiumpass", false)
            sessionManager.putBoolean("pass_type", false)
        }
    }
}
