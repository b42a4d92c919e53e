/*
 * Stand-in for the crash-report service's reporting kit (the crash-report service is not rebuilt
 * here): logs the handled errors that it is told of.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "handled error", throwable);
    }

    @Override
    public String toString() {
        return "crash reporting";
    }
}
