/*
 * Sends Firebase Analytics events. logEvent names the event after className and carries key and
 * value as the item_name and value parameters; it does nothing when the context is null.
 * logPurchase sends an event named by key with no parameters and echoes it to logcat.
 */
package evbetra.app.speakerlouder90.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class AnalyticsLogger {

    public static final AnalyticsLogger instance = new AnalyticsLogger();

    private AnalyticsLogger() {
    }

    public static final void logEvent(final Context context, final String className, final String key, final String value) {
        if (context != null) {
            final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
            final Bundle bundle = new Bundle();
            bundle.putString("item_name", key);
            bundle.putString("value", value);
            analytics.logEvent(className, bundle);
        }
    }

    public final void logPurchase(final Context context, final String key) {
        final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        final Bundle bundle = new Bundle();
        analytics.logEvent(key, bundle);
        Log.i("iap_purchased", key + "  " + bundle);
    }
}
