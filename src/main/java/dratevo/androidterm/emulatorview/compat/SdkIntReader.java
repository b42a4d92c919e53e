package dratevo.androidterm.emulatorview.compat;

import android.os.Build;

/**
 * Reads SDK_INT in a class of its own, so that a VerifyError raised when
 * this class is first referenced can be caught by the SdkVersion class.
 */
class SdkIntReader {
    /**
     * A VerifyError from loading this class surfaces where SdkVersion calls this method.
     */
    static int readSdkInt() {
        return Build.VERSION.SDK_INT;
    }
}
