/*
 * Connects the boost screen to an active media session once the app's notification listener has
 * been granted access. The check reads the system's list of enabled notification listeners and
 * looks for the app's own package; only then are the active sessions requested, with the listener
 * component stored on the fragment. The first session becomes the fragment's controller, receives
 * the fragment's callback and supplies its transport controls, after which the success callback
 * runs.
 */
package evbetra.app.speakerlouder90.audio;

import android.content.ComponentName;
import android.content.Context;
import android.media.session.MediaController;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import evbetra.app.speakerlouder90.activities.MainActivity;
import evbetra.app.speakerlouder90.service.NotificationListener;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class MediaSessionKt {

    private static final boolean isNotificationListenerEnabled(evbetra.app.speakerlouder90.d.AdvanceBoostFragment advanceBoostFragment) {
        Context context = advanceBoostFragment.getContext();
        String packageName = context != null ? context.getPackageName() : null;
        Context resolverContext = advanceBoostFragment.getContext();
        // The setting holds flattened component names joined by colons; it is empty or null when
        // no listener is enabled.
        String flat = Settings.Secure.getString(resolverContext != null ? resolverContext.getContentResolver() : null, "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            for (String entry : StringsKt.split(flat, new String[]{":"}, false, 0)) {
                ComponentName component = ComponentName.unflattenFromString(entry);
                // Matches on the package only, so any listener component of this app counts.
                if (component != null && TextUtils.equals(packageName, component.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    // Attaches to the first active media session once notification access has been granted.
    public static final void connectMediaController(evbetra.app.speakerlouder90.d.AdvanceBoostFragment advanceBoostFragment, Function0<Unit> success) {
        Context context = advanceBoostFragment.getContext();
        if (context != null) {
            // The component must be stored before the session query, which passes it to name the
            // listener.
            advanceBoostFragment.setComponentName(new ComponentName(context, NotificationListener.class));
            if (isNotificationListenerEnabled(advanceBoostFragment)) {
                FragmentActivity activity = advanceBoostFragment.getActivity();
                MediaController.TransportControls transportControls = null;
                MainActivity mainActivity = (MainActivity) (activity instanceof MainActivity ? activity : null);
                List<MediaController> activeSessions = mainActivity.getAudioService().getActiveSessions(advanceBoostFragment.getComponentName());
                // With no active session nothing is set and success is not called.
                if (activeSessions.size() > 0) {
                    MediaController mediaController = activeSessions.get(0);
                    advanceBoostFragment.setController(mediaController);
                    MediaController controller = advanceBoostFragment.getController();
                    if (controller != null) {
                        // The callback is registered before the transport controls are taken; both
                        // go through the fragment's stored controller.
                        controller.registerCallback(advanceBoostFragment.getCallback());
                    }
                    MediaController controller2 = advanceBoostFragment.getController();
                    if (controller2 != null) {
                        transportControls = controller2.getTransportControls();
                    }
                    advanceBoostFragment.setTransportControls(transportControls);
                    success.invoke();
                }
            } else {
                resetPlayerState(advanceBoostFragment);
            }
        }
    }

    private static final void resetPlayerState(evbetra.app.speakerlouder90.d.AdvanceBoostFragment advanceBoostFragment) {
    }
}
