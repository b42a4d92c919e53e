/*
 * Stand-in for the crash-report service's handled-error report (the crash-report service is not
 * rebuilt here): logs the error.
 */
package com.errors.reporting;

import android.util.Log;

public final class ErrorReporter {

    private ErrorReporter() {
    }

    public static void report(Throwable throwable) {
        Log.e("ErrorReporter", "handled error", throwable);
    }
}
