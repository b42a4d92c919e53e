/*
 * Stand-in for the crash-report service's entry point (the crash-report service is not rebuilt
 * here): logs which reporting kits were started.
 */
package a.a.a.a;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public final class c {

    private c() {
    }

    /** Starts the given kits for this app. */
    public static void a(Context context, Object... kits) {
        Log.i("CrashReports", "started " + Arrays.toString(kits) + " for " + context.getPackageName());
    }
}
