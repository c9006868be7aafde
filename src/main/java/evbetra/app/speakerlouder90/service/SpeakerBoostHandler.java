/*
 * Runs on the handler's thread and turns service messages into boost changes on the shared
 * settings. Code 2 enables the settings for the service's session and then applies the boost. Code
 * 3 disables the settings and then releases them. Both codes record an analytics event first; any
 * other code goes to the base handler.
 */
package evbetra.app.speakerlouder90.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import evbetra.app.speakerlouder90.audio.AudioEffectsController;
import evbetra.app.speakerlouder90.utils.AnalyticsLogger;

public final class SpeakerBoostHandler extends Handler {


    @Override
    public void handleMessage(Message m) {

        // Each message is logged with this handler's hash code, so messages from separate handler
        // instances can be told apart.
        Log.e("SpeakerBoostService " + hashCode(), "Message: " + m.what);
        switch (m.what) {
            case 2:
                AnalyticsLogger.logEvent(SpeakerBoostService.getSessionManager().getContext(), "SpeakerBoostService", "Message", "2");
                SpeakerBoostService.getSettings().enable(SpeakerBoostService.getSessionManager());
                // Default-argument bridge: the boolean parameter keeps its default value
                AudioEffectsController.applyBoostWithDefault(SpeakerBoostService.getSettings(), false, 1, null);

                break;
            case 3:
                AnalyticsLogger.logEvent(SpeakerBoostService.getSessionManager().getContext(), "SpeakerBoostService", "Message", "3");
                SpeakerBoostService.getSettings().disable(SpeakerBoostService.getSessionManager());

                SpeakerBoostService.getSettings().release();
                break;
            default:
                super.handleMessage(m);
                break;
        }

    }


}
