// Stand-in for Intercom SDK's push client (not served by any registry): recognises Intercom pushes and logs them.
package io.intercom.android.sdk.push;

import android.app.Application;
import android.util.Log;

import java.util.Map;

public class IntercomPushClient {

    private static final String TAG = "Intercom";

    public IntercomPushClient() {
    }

    public boolean isIntercomPush(Map<String, String> message) {
        return message != null && "intercom_sdk".equals(message.get("receiver"));
    }

    public void handlePush(Application application, Map<String, String> message) {
        Log.d(TAG, "handlePush " + message);
    }

    public void sendTokenToIntercom(Application application, String token) {
        Log.d(TAG, "sendTokenToIntercom");
    }
}
