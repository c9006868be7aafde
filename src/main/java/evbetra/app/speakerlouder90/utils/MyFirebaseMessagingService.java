/*
 * Passes Firebase Cloud Messaging traffic to Intercom. Data payloads that Intercom's push client
 * recognises are handled by it and logged; other messages get only the base class handling. Every
 * refreshed token is sent to Intercom.
 */
package evbetra.app.speakerlouder90.utils;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.Map;

public final class MyFirebaseMessagingService extends FirebaseMessagingService {

    private final IntercomPushClient intercomPushClient = new IntercomPushClient();


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map map = remoteMessage.getData();
        if (intercomPushClient.isIntercomPush(map)) {
            intercomPushClient.handlePush(getApplication(), map);

            Log.d("tokenCheck--",map.toString());
        }
    }

    @Override
    public void onNewToken(String string) {
        super.onNewToken(string);
        // Sending each new token keeps Intercom able to reach this device.
        intercomPushClient.sendTokenToIntercom(getApplication(), string);
        Log.d("tokenCheck--", "new token received");
    }
}
