package evbetra.app.speakerlouder90.service;

import android.service.notification.NotificationListenerService;

/**
 * Declared so the user can grant notification access, which lets the app reach the active media
 * sessions. It reads no notifications itself.
 */
public final class NotificationListener extends NotificationListenerService {
}
