package evbetra.app.speakerlouder90.audio;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.ImageView;
import android.widget.TextView;

import evbetra.app.speakerlouder90.R;
import evbetra.app.speakerlouder90.activities.MainActivity;
import evbetra.app.speakerlouder90.c.ServiceController;
import evbetra.app.speakerlouder90.d.AdvanceBoostFragment;
import evbetra.app.speakerlouder90.ui.AnalogController;
import evbetra.app.speakerlouder90.utils.AnalyticsLogger;
import evbetra.app.speakerlouder90.utils.SessionManager;

/**
 * UI update helpers for the Boost and Volume panels of AdvanceBoostFragment.
 *
 * Panel types:
 * - Boost: Controls audio amplification
 * - Volume: Controls system volume and mute state
 *
 * The update methods handle:
 * - UI state synchronization (icons, text, progress)
 * - Preference persistence
 * - Service notifications (for boost)
 * - Analytics logging
 */
public final class PanelUpdatesKt {

    /**
     * Updates the Booster UI to reflect the current boost level.
     * - Sets the controller progress
     * - Updates the indicator rotation and boost text display
     * @param $this$updateBoost The fragment containing boost UI elements
     */
    public static final void updateBoost(AdvanceBoostFragment $this$updateBoost) {
        // Get current fragment and update the UI elements
        AnalogController boosterController = $this$updateBoost.getBoosterController();
        if (boosterController != null) {
            // The dial shows the stored level plus one, so level 0 appears as progress 1 and level
            // 50 as 51. The minus 2 in updateBoostText brings these back to 0 and 100 in the text.
            boosterController.setProgress($this$updateBoost.getSystemBoost().getBoost() + 1);
        }
        // Progress is read back from the controller rather than reused. A missing controller
        // passes 0, which displays as -2.
        AnalogController updatedBoosterController = $this$updateBoost.getBoosterController();

        // Update the displayed text
        updateBoostText($this$updateBoost, updatedBoosterController != null ? updatedBoosterController.getProgress() : 0);
    }

    /**
     * Updates the Booster UI to reflect the current boost level.
     * - Updates the indicator rotation based on boost value
     * - Updates the boost text display
     * <p>
     * Extension function for AdvanceBoostFragment
     * @param $this$updateBoostText The fragment containing boost UI elements
     * @param value The current boost level
     */
    public static final void updateBoostText(AdvanceBoostFragment $this$updateBoostText, int value) {
        // Update indicator rotation based on boost value
        ImageView booster_indicator = $this$updateBoostText.getBoosterIndicator();
        if (booster_indicator != null) {
            // Dial angle is linear in the progress: 0 gives -150 degrees, 50 gives 140, 51 gives
            // 145.8.
            booster_indicator.setRotation((value * 5.8f) + -150);
        }

        StringBuilder sb = new StringBuilder();
        Activity context = $this$updateBoostText.getActivity();
        Resources resources = context != null ? context.getResources() : null;
        // The number is value / 50 * 100 minus 2, cut to an integer: 51 gives 100, 1 gives 0, 0
        // gives -2.
        sb.append(resources != null ? resources.getString(R.string.booster) : null).append(' ');

        // Calculate percentage with small offset (minus 2)
        String valueString = sb.append((int) ((value / 50.0f) * 100) - 2).toString();

        // Update text display
        TextView booster_text = $this$updateBoostText.getBoosterText();
        if (booster_text != null) {
            booster_text.setText(valueString);
        }
    }

    /**
     * Calls updateBoostService, using false for action when bit 0 of the mask is set.
     */
    public static void updateBoostService$default(AdvanceBoostFragment advanceBoostFragment, boolean z, int i, Object obj) {
        // Bit 0 of the mask replaces the passed action with false. Other bits and obj are ignored.
        if ((i & 1) != 0) {
            z = false;
        }
        updateBoostService(advanceBoostFragment, z);
    }

    /**
     * Sends Boost commands to the service.
     * Handles service binding and message dispatching
     *
     * Extension function for AdvanceBoostFragment.
     *
     * @param $this$updateBoostService The AdvanceBoostFragment to operate on
     * @param action If true, sends message 3; if false, sends message 2 and updates the notification
     */
    public static final void updateBoostService(AdvanceBoostFragment $this$updateBoostService, boolean action) {
        // Check if the service is currently running
        MainActivity mainActivity = $this$updateBoostService.getActivity() instanceof MainActivity ? (MainActivity) $this$updateBoostService.getActivity() : null;

        // Without a MainActivity this branch still runs, but its update step is skipped, so only
        // the analytics event is logged.
        if (mainActivity == null || !ServiceController.isMyServiceRunning(mainActivity)) {

            AnalyticsLogger.logEvent(
                    $this$updateBoostService.getContext(),
                    $this$updateBoostService.getLogTag(),
                    "updateBoostService",
                    "UpdateService " + $this$updateBoostService.getSetting().isBoosted() + " || " +
                            $this$updateBoostService.getSetting().hasEqualizer()
            );

            // Service not running: update it with the current effect state
            mainActivity = $this$updateBoostService.getActivity() instanceof MainActivity ? (MainActivity) $this$updateBoostService.getActivity() : null;
            if (mainActivity != null) {
                // Passes true when boost or the equalizer is enabled, and false only when both are
                // off.
                ServiceController.updateService(
                        mainActivity,
                        $this$updateBoostService.getSetting().isBoosted() || $this$updateBoostService.getSetting().hasEqualizer()
                );
            }
        } else {

            AnalyticsLogger.logEvent($this$updateBoostService.getContext(), $this$updateBoostService.getLogTag(), "updateBoostService", "sendMessage");

            mainActivity = $this$updateBoostService.getActivity() instanceof MainActivity ? (MainActivity) $this$updateBoostService.getActivity() : null;
            // Binding is requested only when the activity has no messenger. The message below is
            // sent in the same call either way.
            if ((mainActivity != null ? mainActivity.getServiceMessenger() : null) == null) {
                mainActivity = $this$updateBoostService.getActivity() instanceof MainActivity ? (MainActivity) $this$updateBoostService.getActivity() : null;
                if (mainActivity != null) {
                    ServiceController.bind(mainActivity);
                }
            }
            if (action) {
                // Each step re-reads getActivity() and is skipped when it is not a MainActivity.
                mainActivity = $this$updateBoostService.getActivity() instanceof MainActivity ? (MainActivity) $this$updateBoostService.getActivity() : null;
                if (mainActivity != null) {
                    ServiceController.sendMessage(mainActivity, 3, 0, 0);
                }
            } else {
                mainActivity = $this$updateBoostService.getActivity() instanceof MainActivity ? (MainActivity) $this$updateBoostService.getActivity() : null;
                if (mainActivity != null) {
                    // Message 2 is followed by a notification refresh; message 3 gets none.
                    ServiceController.sendMessage(mainActivity, 2, 0, 0);
                }
                mainActivity = $this$updateBoostService.getActivity() instanceof MainActivity ? (MainActivity) $this$updateBoostService.getActivity() : null;
                if (mainActivity != null) {
                    ServiceController.updateNotification(mainActivity);
                }
            }
        }
    }

    /**
     * Updates the Boost UI state and saves it, then reapplies the boost and notifies the service.
     * <p>
     * Extension function for AdvanceBoostFragment.
     *
     * @param $this$updateBoostState The fragment containing boost state UI elements
     * @param state If true, boost is turned OFF; if false, boost is turned ON
     */
    public static final void updateBoostState(AdvanceBoostFragment $this$updateBoostState, boolean state) {
        // state is inverted: true turns boost off and stores false under "booster_state". The flag
        // is written before setBoost, so its loadPreferences call runs after the new state is
        // stored.
        if (state) {
            ImageView boostIcon = $this$updateBoostState.getBoostIcon();
            if (boostIcon != null) {
                boostIcon.setImageResource(R.drawable.button_off);
            }
            $this$updateBoostState.getSharedPrefManager().putBoolean("booster_state", false);
        } else {
            ImageView boostIcon = $this$updateBoostState.getBoostIcon();
            if (boostIcon != null) {
                boostIcon.setImageResource(R.drawable.button_on);
            }
            $this$updateBoostState.getSharedPrefManager().putBoolean("booster_state", true);
        }

        // Reapply the stored boost value
        $this$updateBoostState.getSystemBoost().setBoost($this$updateBoostState.getSystemBoost().getBoost());

        // Runs after setBoost has rewritten both boost keys from the stored UI value, so the dial
        // shows that stored level.
        updateBoost($this$updateBoostState);

        AnalyticsLogger.logEvent(($this$updateBoostState).getContext(), ($this$updateBoostState).getLogTag(), "updateBoostState", "");

        // Mask 1 forces action false, so a running service gets message 2 plus a notification
        // update.
        updateBoostService$default($this$updateBoostState, false, 1, null);
    }

    /**
     * Restores the volume and booster UI states from saved preferences.
     * <p>
     * Extension function for AdvanceBoostFragment.
     * @param $this$updateState The AdvanceBoostFragment to update
     */
    public static final void updateState(AdvanceBoostFragment $this$updateState) {
        // "volume_state" true means not muted, so it maps to state false.
        if ($this$updateState.getSharedPrefManager().getBoolean("volume_state", false)) {
            updateVolumeState($this$updateState, false);
        } else {
            updateVolumeState($this$updateState, true);
        }
        // Restore booster state
        if ($this$updateState.getSharedPrefManager().getBoolean("booster_state", true)) {
            // "booster_state" defaults to true, so with nothing stored boost is turned on.
            updateBoostState($this$updateState, false);
        } else {
            updateBoostState($this$updateState, true);
        }
    }

    /**
     * Updates the Volume UI to reflect the current volume level.
     * - Sets the controller progress
     * - Updates the indicator rotation and volume text display
     * <p>
     * Extension function for AdvanceBoostFragment
     * @param $this$updateVol The AdvanceBoostFragment containing volume UI elements
     */
    public static final void updateVol(AdvanceBoostFragment $this$updateVol) {
        AnalogController volumeController = $this$updateVol.getVolumeController();
        if (volumeController != null) {
            // Same plus-one offset as boost: volume level 50 shows as progress 51 and text 100.
            volumeController.setProgress($this$updateVol.getSystemVol().getVolumeLevel() + 1);
        }

        // Update the displayed text
        AnalogController updatedVolumeController = $this$updateVol.getVolumeController();
        updateVolText($this$updateVol, updatedVolumeController != null ? updatedVolumeController.getProgress() : 0);
    }

    /**
     * Updates the Volume UI to reflect the given volume level.
     * - Updates the indicator rotation based on volume value
     * - Updates the volume text display
     * Extension function for AdvanceBoostFragment
     * @param value Current slider value
     */
    public static final void updateVolText(AdvanceBoostFragment $this$updateVolText, int value) {
        // Update indicator rotation based on volume value
        ImageView volume_indicator = $this$updateVolText.getVolumeIndicator();
        if (volume_indicator != null) {
            // Same dial mapping as the boost indicator: 0 gives -150 degrees, 51 gives 145.8.
            volume_indicator.setRotation((value * 5.8f) + -150);
        }

        // Calculate percentage with small offset (minus 2)
        StringBuilder sb = new StringBuilder();
        Activity activity = $this$updateVolText.getActivity();

        Resources resources = activity != null ? activity.getResources() : null;
        sb.append(resources != null ? resources.getString(R.string.volume) : null).append(' ');

        // Same text formula as boost: 51 gives 100, 1 gives 0, 0 gives -2.
        String valueString = sb.append((int) ((value / 50.0f) * 100) - 2).toString();

        // Update text display
        TextView volume_text = $this$updateVolText.getVolumeText();
        if (volume_text != null) {
            volume_text.setText(valueString);
        }
    }

    /**
     * Updates the Mute Button UI based on the given mute state.
     * - Toggles between mute icon (ON/OFF)
     * <p>
     * - Updates system mute via SystemVol controller
     * Extension function for AdvanceBoostFragment
     * @param $this$updateVolumeState The AdvanceBoostFragment containing mute UI elements
     * @param state If true, volume is MUTED; if false, volume is NOT muted
     */
    public static final void updateVolumeState(AdvanceBoostFragment $this$updateVolumeState, boolean state) {
        SessionManager prefs;
        boolean z;
        // Apply UI changes based on mute state
        ImageView muteIcon = $this$updateVolumeState.getMuteIcon();
        if (state) {
            // State changed to MUTED
            if (muteIcon != null) {
                muteIcon.setImageResource(R.drawable.button_off);
            }
            prefs = $this$updateVolumeState.getSharedPrefManager();
            z = false;
        } else {
            // State changed to NOT MUTED
            if (muteIcon != null) {
                muteIcon.setImageResource(R.drawable.button_on);
            }
            prefs = $this$updateVolumeState.getSharedPrefManager();
            z = true;
        }
        // Stores the inverse of state: muted writes false and unmuted writes true, which
        // updateState reads back. setMute then receives state itself.
        prefs.putBoolean("volume_state", z);
        // Update system volume mute state
        $this$updateVolumeState.getSystemVol().setMute(state);
    }
}
