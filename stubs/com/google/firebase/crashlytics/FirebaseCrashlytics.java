// Stand-in for Firebase Crashlytics (not served by any registry): writes log lines to the Android log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String msg) {
        Log.d("FirebaseCrashlytics", String.valueOf(msg));
    }
}
