/*
 * Checks and requests runtime permissions through the support library. Each request gets a new
 * request code, counting up from 0 for the life of the process. The code is also stored under a
 * key derived from the permission names.
 */
package tuba.tools.filechooser;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.SparseIntArray;

/**
 * Helps to request permissions
 */

public final class PermissionHelper {
    private static int requestCode = 0;
    private static SparseIntArray requestCodes = new SparseIntArray();

    /**
     * Returns true only if every permission is granted, so an empty list gives true.
     */
    public static boolean hasPermissions(final Context context, final String... permissions) {
        for (String p : permissions) {
            if (ActivityCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public static void requestPermissions(final Activity active, final String... permissions) {
        // The same permissions in the same order give the same key, so a repeat request overwrites
        // the stored code with the newest one.
        final int key = permissionsKey(permissions);
        requestCodes.put(key, requestCode);
        ActivityCompat.requestPermissions(active, permissions, requestCode);
        // Incremented after the request, so the first request uses code 0.
        requestCode++;
    }

    /**
     * The key is the hash of the names joined together, so different lists can share a key.
     */
    private static int permissionsKey(final String[] permissions) {
        final StringBuilder builder = new StringBuilder();
        for (final String s : permissions) {
            builder.append(s);
        }
        return builder.toString().hashCode();
    }

   }
