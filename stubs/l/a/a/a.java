// Stand-in for an app-rating prompt library (not served by any registry): only counts launches, never shows a prompt.
package l.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class a {

    private a() {
    }

    /**
     * Called on each launch: increments "launch_count" in the "rate_prefs" SharedPreferences.
     * Nothing visible happens (no rating dialog is shown).
     */
    public static void b(Activity activity) {
        if (activity == null) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences("rate_prefs", Context.MODE_PRIVATE);
        prefs.edit().putInt("launch_count", prefs.getInt("launch_count", 0) + 1).apply();
    }
}
