// Stand-in for Crashlytics (Fabric's crash reporting service), which no registry serves. Written from
// the app's callers: StyleMusic hands one to Fabric.with, the players report caught exceptions through
// logException. Nothing is sent anywhere: each report goes to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Exception reported", throwable);
    }
}
