// Stand-in for Intercom SDK (not served by any registry): there is no Intercom server, so calls only log.
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Intercom {

    private static final String TAG = "Intercom";
    private static final Intercom INSTANCE = new Intercom();

    private final List<UnreadConversationCountListener> listeners = new ArrayList<>();

    private Intercom() {
    }

    public static void initialize(Application application, String apiKey, String appId) {
        Log.d(TAG, "initialize " + appId);
    }

    public static Intercom client() {
        return INSTANCE;
    }

    public void registerUnidentifiedUser() {
        Log.d(TAG, "registerUnidentifiedUser");
    }

    public void displayConversationsList() {
        Log.d(TAG, "displayConversationsList");
    }

    public void displayMessenger() {
        Log.d(TAG, "displayMessenger");
    }

    public void handlePushMessage() {
        Log.d(TAG, "handlePushMessage");
    }

    /**
     * Always 0, and registered listeners are never called, while Intercom reports the current
     * user's unread conversation count.
     */
    public int getUnreadConversationCount() {
        return 0;
    }

    public synchronized void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.remove(listener);
    }
}
