// Stand-in for Intercom SDK (not served by any registry): unread count callback.
package io.intercom.android.sdk;

public interface UnreadConversationCountListener {
    void onCountUpdate(int count);
}
