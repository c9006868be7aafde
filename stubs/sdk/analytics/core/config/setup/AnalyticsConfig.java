// Stand-in for an analytics SDK's configuration (not served by any registry): keeps settings and logs them on apply.
package sdk.analytics.core.config.setup;

import android.util.Log;

public class AnalyticsConfig {

    private static final AnalyticsConfig INSTANCE = new AnalyticsConfig();

    private int level;
    private boolean releaseMode;
    private boolean enabled;

    private AnalyticsConfig() {
    }

    public static AnalyticsConfig getInstance() {
        return INSTANCE;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setReleaseMode(boolean releaseMode) {
        this.releaseMode = releaseMode;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void apply() {
        Log.d("AnalyticsConfig", "apply level=" + level + " releaseMode=" + releaseMode
                + " enabled=" + enabled);
    }
}
