package evbetra.app.speakerlouder90.audio;

import android.util.Log;

import evbetra.app.speakerlouder90.utils.SessionManager;

/**
 * BoostController - Controls audio boost level
 *
 * Converts the UI boost value into the audio effect boost value and persists both.
 */
public final class BoostController {
    private final AudioEffectsController settings;
    private final SessionManager sessionManager;

    private BoostController(AudioEffectsController settings, SessionManager sessionManager) {
        this.settings = settings;
        this.sessionManager = sessionManager;
    }

    private static BoostController instance = null;

    public static BoostController getInstance() {
        return instance;
    }

    public static void setInstance(BoostController value) {
        instance = value;
    }

    /**
     * Creates or returns the shared BoostController instance
     */
    public static final class Factory {
        private Factory() {}

        /**
         * Factory method to get or create BoostController instance
         * @param settings AudioEffectsController instance
         * @param sessionManager SessionManager instance
         * @return BoostController instance
         */
        public final BoostController getOrCreate(
                AudioEffectsController settings,
                SessionManager sessionManager) {

            // Arguments are used only when no instance exists. Later calls return the first
            // instance and ignore what is passed. setInstance(null) lets the next call build a new
            // one.
            if (BoostController.getInstance() == null) {
                BoostController.setInstance(
                        new BoostController(settings, sessionManager));
            }
            BoostController instance = BoostController.getInstance();
            return instance;
        }
    }

    public static final Factory Companion = new Factory();

    /**
     * Set boost level and persist it
     *
     * @param value Boost value from the UI
     */
    public final void setBoost(int value) {
        logError("UpdateSystemBoost " + value, null);

        // Convert UI value to audio effect value
        settings.boost = toBoostValue(value);

        // Save to preferences
        sessionManager.putInt("boost2", settings.boost);
        // The UI value has its own key so getBoost returns exactly what was set, while "boost2"
        // holds the converted effect value.
        sessionManager.putInt("boostVAlue", value);

        // Reload preferences in audio controller
        settings.loadPreferences(sessionManager);
    }

    /**
     * Get current boost level
     *
     * @return Boost value on the UI scale
     */
    public final int getBoost() {
        int value = sessionManager.getInt("boostVAlue", 0);
        logError("Boost Value " + value, null);
        return value;
    }

    /**
     * Convert UI boost value to audio effect value (50 maps to 1500)
     */
    private int toBoostValue(int uiValue) {
        // Multiplies before dividing so small values keep precision: 1 maps to 30, 25 to 750, 50
        // to 1500. Values above 50 scale past 1500.
        return (uiValue * 1500) / 50;
    }

    /**
     * Log error/debug message
     */
    private int logError(String message, Exception e) {
        return Log.e(BoostController.class.getSimpleName(), message, e);
    }
}
