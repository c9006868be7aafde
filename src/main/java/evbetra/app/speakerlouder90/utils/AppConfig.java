package evbetra.app.speakerlouder90.utils;

/**
 * Setters write static fields, so a change is seen process-wide and lasts only for the process.
 * The intervals count taps (5) and screen changes (3) between interstitials.
 */
public final class AppConfig {

    public static final AppConfig instance = new AppConfig();

    private static long adClickInterval = 5L;
    private static long adScreenInterval = 3L;
    private static String floatingWidgetApps = "";

    private AppConfig() {
    }

    public final long getAdClickInterval() {
        return adClickInterval;
    }

    public final String getFloatingWidgetApps() {
        return floatingWidgetApps;
    }

    public final long getAdScreenInterval() {
        return adScreenInterval;
    }


    public final void setFloatingWidgetApps(final String floatingWidgetApps) {
        AppConfig.floatingWidgetApps = floatingWidgetApps;
    }

    public final void setAdScreenInterval(final long adScreenInterval) {
        AppConfig.adScreenInterval = adScreenInterval;
    }


    public final void setAdClickInterval(final long adClickInterval) {
        AppConfig.adClickInterval = adClickInterval;
    }

}
