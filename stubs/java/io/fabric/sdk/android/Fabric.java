/*
 * Stand-in for the crash-report service's entry point (the crash-report service is not rebuilt
 * here): logs which reporting kits were started.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public final class Fabric {

    private Fabric() {
    }

    /** Starts the given kits for this app. */
    public static void with(Context context, Object... kits) {
        Log.i("CrashReports", "started " + Arrays.toString(kits) + " for " + context.getPackageName());
    }
}
