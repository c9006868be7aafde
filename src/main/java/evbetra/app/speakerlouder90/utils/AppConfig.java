package evbetra.app.speakerlouder90.utils;

/**
 * Setters write static fields, so a change is seen process-wide and lasts only for the process.
 * The delays default to 5 and 3, with no unit stated.
 */
public final class AppConfig {

    public static final AppConfig instance = new AppConfig();

    private static long initialDelay = 5L;
    private static long retryDelay = 3L;
    private static String defaultText = "";

    private AppConfig() {
    }

    public final long getInitialDelay() {
        return initialDelay;
    }

    public final String getDefaultText() {
        return defaultText;
    }

    public final long getRetryDelay() {
        return retryDelay;
    }


    public final void setDefaultText(final String defaultText) {
        AppConfig.defaultText = defaultText;
    }

    public final void setRetryDelay(final long retryDelay) {
        AppConfig.retryDelay = retryDelay;
    }


    public final void setInitialDelay(final long initialDelay) {
        AppConfig.initialDelay = initialDelay;
    }

}
