package dratevo.androidterm.emulatorview.compat;

import android.content.Context;

public class ClipboardFactory {
    /**
     * Create a {@link ClipboardWriter} object that matches the running SDK
     * level.
     *
     * @param context
     *            A context to use when fetching a reference to the system
     *            clipboard.
     * @return A {@link ClipboardWriter} instance that's usable on this API
     *         level.
     */
    public static ClipboardWriter create(Context context) {
        ClipboardWriter cb;
        // The ClipData-based clipboard arrived in API 11; older devices get the android.text one.
        if (SdkVersion.sdkLevel < 11) {
            cb = new LegacyClipboard(context);
        } else {
            cb = new ModernClipboard(context);
        }
        return cb;
    }
}
