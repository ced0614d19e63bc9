// Stand-in for Fabric (the SDK that starts Crashlytics), which no registry serves. Written from the
// app's one caller, StyleMusic.onCreate: Fabric.with(this, Crashlytics()). It only logs that crash
// reporting is on; Crashlytics.logException writes its reports to the log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public final class Fabric {
    private static final String TAG = "Fabric";

    private Fabric() {
    }

    public static void with(Context context, Crashlytics crashlytics) {
        Log.i(TAG, "Crash reporting on for " + context.getPackageName() + ": reports go to the log");
    }
}
