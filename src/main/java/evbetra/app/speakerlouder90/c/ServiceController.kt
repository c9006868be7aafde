/*
 * Top-level helpers that let MainActivity start, bind, message and stop SpeakerBoostService, and
 * keep the boost notification in step with the boost state. updateService is the main entry. A
 * boosted state restarts and binds the service, an unboosted one unbinds and stops it, and either
 * way updateNotification then shows or clears the notification according to the notification mode.
 * Messages reach the service only through MainActivity.serviceMessenger. sendMessage drops them
 * while it is null, and stopService sets it to null after unbinding.
 */
@file:JvmName("ServiceController")

package evbetra.app.speakerlouder90.c

import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Message
import evbetra.app.speakerlouder90.Options
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.audio.AudioEffectsController
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.utils.AnalyticsLogger
import evbetra.app.speakerlouder90.utils.SessionManager

private fun showNotification(
    context: Context,
    notificationManager: NotificationManager,
    settings: AudioEffectsController
) {
    // Every post uses id 8, so each call replaces the earlier boost notification instead of adding
    // another.
    notificationManager.notify(8, boostNotification(context, notificationManager, settings))
}

/**
 * The boost notification: shown by showNotification, and the foreground notification of
 * SpeakerBoostService.
 */
fun boostNotification(
    context: Context,
    notificationManager: NotificationManager,
    settings: AudioEffectsController
): Notification {

    // With NEW_TASK and CLEAR_TOP, a tap reopens MainActivity and removes any activities above an
    // existing instance.
    val intent = Intent(context, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
    // The small icon shows the boost state: the "on" equalizer icon while boosted and the "off"
    // one otherwise.
    val volumeIcon: Int = if (settings.isBoosted) {
        R.drawable.ic_equalizer_on
    } else {
        R.drawable.ic_equalizer_off
    }
    // From Android O a notification needs a channel, so createChannel runs first. Older versions
    // use the constructor without a channel.
    val builder: Notification.Builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, createChannel(context, notificationManager))
                .setContentTitle(context.getString(R.string.app_name))
        } else {
            Notification.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
        }
    return builder.setSmallIcon(volumeIcon)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true).build()
}

@TargetApi(26)
private fun createChannel(context: Context, notificationManager: NotificationManager): String {

    // The id is returned on every version, but the channel is only registered from O. Registering
    // the same id again on each build does not create a second channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val name = "Volume booster channel"
        val description = "Volume booster loudness increasing"
        val importance: Int = NotificationManager.IMPORTANCE_LOW
        val channel = NotificationChannel("my_channel_01", name, importance)
        channel.description = description
        channel.enableLights(true)
        channel.lightColor = context.getColor(R.color.colorPrimary)
        channel.enableVibration(true)
        // The pattern alternates off and on times in milliseconds, starting with a 100 ms wait.
        channel.vibrationPattern = longArrayOf(
            100L,
            200L,
            300L,
            400L,
            500L,
            400L,
            300L,
            200L,
            400L
        )
        notificationManager.createNotificationChannel(channel)
    }
    return "my_channel_01"

}

fun MainActivity.bind() {
    AnalyticsLogger.logEvent(this, tag, "bind", "")
    // Flag 0 (no BIND_AUTO_CREATE) binds only to a service that is already started. This is why
    // restartService starts the service before it calls bind.
    bindService(Intent(this, SpeakerBoostService::class.java), this, 0)
}


fun MainActivity.isMyServiceRunning(): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    if (manager != null) {
        // Int.MAX_VALUE asks for every running service, and a service matches by the end of its
        // class name. On newer Android versions this call lists only the caller's own services.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (service.service.className.endsWith("SpeakerBoostService")) {
                AnalyticsLogger.logEvent(this, tag, "isMyServiceRunning", "true")
                return true
            }
        }
    }
    AnalyticsLogger.logEvent(this, tag, "isMyServiceRunning", "false")
    return false
}

fun MainActivity.reloadSettings() {
    sendMessage(2, 0, 0)
}

fun MainActivity.restartService() {
    // Below Android O the service is unbound and stopped first, so the start that follows is a
    // fresh one. From O it is started in the foreground without being stopped.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        AnalyticsLogger.logEvent(this, tag, "restartService", "stopService")
        stopService()
    }
    log("starting service")
    try {
        val serviceIntent = Intent(this, SpeakerBoostService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AnalyticsLogger.logEvent(this, tag, "restartService", "startForegroundService")
            startForegroundService(serviceIntent)
        } else {
            AnalyticsLogger.logEvent(this, tag, "restartService", "startService")
            startService(serviceIntent)
        }
    } catch (e: Exception) {
        log("restartService", e)
    }
    bind()
}

fun MainActivity.sendMessage(what: Int, arg1: Int, arg2: Int) {
    log("message $serviceMessenger $what $arg1 $arg2")
    AnalyticsLogger.logEvent(this, tag, "sendMessage", "Messenger $serviceMessenger")
    // While no messenger is held, the message is dropped without any error.
    if (serviceMessenger != null) {
        serviceMessenger?.send(Message.obtain(null, what, arg1, arg2))
    }
}

fun MainActivity.stopService() {
    try {
        // The service is unbound only while a messenger is held. stopService runs in either case,
        // and any exception is logged instead of thrown.
        if (serviceMessenger != null) {
            AnalyticsLogger.logEvent(this, tag, "stopService", "unbindService")
            unbindService(this)
            serviceMessenger = null
        }
        AnalyticsLogger.logEvent(this, tag, "stopService", "")
        stopService(Intent(this, SpeakerBoostService::class.java))
    } catch (e: Exception) {
        log("stopService", e)
    }
}

private fun refreshNotification(
    context: Context,
    sessionManager: SessionManager,
    notificationManager: NotificationManager,
    settings: AudioEffectsController
) {
    // mode 1 hides the notification while not boosted
    when (Options.getNotificationMode(sessionManager)) {
        1 -> if (!settings.isBoosted) {
            // cancelAll clears every notification this app has posted, not just id 8. Mode 0 and
            // any other value always show the notification.
            notificationManager.cancelAll()
        } else {
            showNotification(context, notificationManager, settings)
        }
        0 -> showNotification(
            context,
            notificationManager,
            settings
        )
        else -> showNotification(context, notificationManager, settings)
    }
}

fun MainActivity.updateNotification() {
    val prefs = sessionManager;

    val notificationManager =
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    refreshNotification(this, prefs, notificationManager, settings)
}

fun MainActivity.updateService(boosted: Boolean) {
    if (boosted) {
        AnalyticsLogger.logEvent(this, tag, "updateService", "restartService")
        restartService()
    } else {
        AnalyticsLogger.logEvent(this, tag, "updateService", "stopService")
        stopService()
    }
    // This runs after either branch, so the notification follows the new boost state.
    updateNotification()
}
