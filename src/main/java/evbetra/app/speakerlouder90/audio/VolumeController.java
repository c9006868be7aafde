package evbetra.app.speakerlouder90.audio;

import android.media.AudioManager;

import evbetra.app.speakerlouder90.utils.AdsHelper;
import evbetra.app.speakerlouder90.utils.SessionManager;

/**
 * VolumeController - Controls system audio volume
 *
 * Manages volume levels and mute state through AudioManager
 */
public final class VolumeController {
    private final AudioManager audioManager;
    private final SessionManager sessionManager;

    private VolumeController(AudioManager audioManager, SessionManager sessionManager) {
        this.audioManager = audioManager;
        this.sessionManager = sessionManager;
    }

    private static VolumeController instance = null;

    public static VolumeController getInstance() {
        return instance;
    }

    public static void setInstance(VolumeController value) {
        instance = value;
    }

    /**
     * Creates or returns the shared VolumeController instance
     */
    public static final class Factory {
        private Factory() {}

        /**
         * Factory method to get or create VolumeController instance
         * @param am AudioManager instance
         * @param sessionManager SessionManager instance
         * @return VolumeController instance
         */
        public final VolumeController getOrCreate(
                AudioManager am,
                SessionManager sessionManager) {

            // Arguments are used only when no instance exists. Later calls return the first
            // instance with its original AudioManager and SessionManager.
            if (VolumeController.getInstance() == null) {
                VolumeController.setInstance(
                        new VolumeController(am, sessionManager));
            }
            VolumeController instance = VolumeController.getInstance();
            return instance;
        }
    }

    public static final Factory Companion = new Factory();

    /**
     * Calculate actual volume level based on max volume and UI value
     *
     * @param percentage Volume value from the UI (50 maps to the maximum)
     * @param maxVolume Maximum system volume level
     * @return Scaled volume level
     */
    private int scaleVolume(int percentage, int maxVolume) {
        // Zero and negative values both map to volume 0.
        if (percentage <= 0) return 0;

        // UI value 50 gives the maximum; max 15 and value 20 give 300 / 50 = 6. A positive value
        // that rounds to 0 (max 15, value 3) is raised to 1 so it never silences the stream.
        int scaled = (maxVolume * percentage) / 50;
        return scaled == 0 ? 1 : scaled; // Minimum volume of 1 if percentage > 0
    }

    /**
     * Get maximum system volume level
     */
    private int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Get current system volume level
     */
    private int getCurrentVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Get AudioManager instance
     * @return AudioManager instance
     */
    public final AudioManager getAudioManager() {
        return audioManager;
    }

    /**
     * Set mute state
     *
     * @param isVolOn true to mute, false to unmute
     */
    public final void setMute(boolean isVolOn) {
        audioManager.setStreamMute(
                AudioManager.STREAM_MUSIC,
                isVolOn
        );
    }

    /**
     * Set volume level
     *
     * @param value Volume value from the UI
     */
    public final void setVolume(int value) {
        // Save volume preference
        sessionManager.putInt("vol_level", value);

        // Scale and apply to system
        int scaledVol = scaleVolume(value, getMaxVolume());
        // The raw UI value is stored before scaling, so getVolumeLevel returns it unchanged when
        // no sync is pending. Flags 0 means no system volume panel is shown and no sound is
        // played.
        audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                scaledVol,
                0
        );
    }

    /**
     * Get current volume level
     *
     * @return Volume value on the UI scale
     */
    public final int getVolumeLevel() {
        if (AdsHelper.INSTANCE.isVolumeSyncPending()) {
            // The flag is cleared before reading, so only the first call after it is set reads the
            // system volume. Later calls read "vol_level". The system-derived value is not written
            // to "vol_level".
            AdsHelper.INSTANCE.setVolumeSyncPending(false);

            // Read from system and convert to the UI scale
            int sysVol = getCurrentVolume();
            int maxVol = getMaxVolume();
            // Inverse of scaleVolume, rounded up so that setting the result gives sysVol back. With
            // max 15, system volume 7 gives 24, and setting 24 gives 360 / 50 = 7.
            return (sysVol * 50 + maxVol - 1) / maxVol;
        } else {
            // Read from preferences
            return sessionManager.getInt("vol_level", 0);
        }
    }
}
