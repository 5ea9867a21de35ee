// Stand-in for the Crashlytics (Fabric) crash-reporting SDK (not served): only the members this
// app calls. Nothing is sent anywhere; messages and exceptions go to the Android log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag != null ? tag : TAG, msg != null ? msg : "");
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
