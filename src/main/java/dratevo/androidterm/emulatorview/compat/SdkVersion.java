package dratevo.androidterm.emulatorview.compat;

import android.os.Build;

/**
 * <p>Provides access to the system API level.</p>
 */
public class SdkVersion {
    /**
     * Contains the level of the SDK running on the device as an integer.
     */
    public static final int sdkLevel = detectSdkLevel();

    /**
     * Runs once during class initialization, so every reader of sdkLevel sees the same value.
     */
    private static final int detectSdkLevel() {
        int sdkLevel;

        /* Reading SDK_INT may fail verification; fall back to parsing the
         * SDK string, and to 1 if that can't be parsed either. */
        try {
            sdkLevel = SdkIntReader.readSdkInt();
        } catch (VerifyError e) {
            try {
                // The SDK string holds the level as decimal text; for example "7" gives 7.
                sdkLevel = Integer.valueOf(Build.VERSION.SDK);
            } catch (NumberFormatException e1) {
                sdkLevel = 1;
            }
        }

        return sdkLevel;
    }
}
