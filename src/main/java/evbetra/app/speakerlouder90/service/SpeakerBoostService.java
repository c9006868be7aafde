/*
 * Runs the speaker boost as a started and bound service. onCreate fills two static fields that
 * other code reads through the getters; they keep their values until the next onCreate. Each start
 * command first puts the service in the foreground on Android O and later, using notification id 8
 * built from the current settings. It then enables the effects and applies the boost. START_STICKY
 * lets the system restart the service, and a restart reapplies the settings. Binding hands out the
 * binder of a Messenger whose handler serves client messages. onDestroy disables the effects and
 * then releases them.
 */
package evbetra.app.speakerlouder90.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.Messenger;

import evbetra.app.speakerlouder90.audio.AudioEffectsController;
import evbetra.app.speakerlouder90.c.ServiceController;
import evbetra.app.speakerlouder90.utils.SessionManager;

/**
 * Keeps the boost and equalizer applied while the app is in the background. Each start applies the
 * stored settings as message 2 does; clients send further messages to SpeakerBoostHandler.
 */
public final class SpeakerBoostService extends Service {
    /**
     * Static so that code without a service reference can read them. Both are null until the first
     * onCreate.
     */
    private static SessionManager sessionManager;
    private static AudioEffectsController settings;
    private Messenger messenger;

    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    public static AudioEffectsController getSettings() {
        return settings;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sessionManager = SessionManager.Companion.getInstance(this, "app_session");
        settings = AudioEffectsController.Companion.getInstance();
        messenger = new Messenger(new SpeakerBoostHandler());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService obliges the service to go to the foreground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Id 8 is also the notification the tests look up, so a change here must be matched
            // there.
            startForeground(8, ServiceController.boostNotification(this, manager, settings));
        }
        settings.enable(sessionManager);
        AudioEffectsController.applyBoostWithDefault(settings, false, 1, null);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same Messenger, so all clients talk to one handler.
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        settings.disable(sessionManager);
        settings.release();
        super.onDestroy();
    }
}
