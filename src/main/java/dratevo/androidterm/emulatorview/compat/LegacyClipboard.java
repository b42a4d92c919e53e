/*
 * Copies text through the older text clipboard service, which ClipboardFactory picks below API
 * level 11.
 */
package dratevo.androidterm.emulatorview.compat;

import android.content.Context;
import android.text.ClipboardManager;

public class LegacyClipboard implements ClipboardWriter {
    private final ClipboardManager manager;

    @SuppressWarnings("deprecation")
    public LegacyClipboard(Context context) {
        // The service is fetched through the application context rather than through the context
        // that was passed in.
        manager = (ClipboardManager) context.getApplicationContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public void copyText(CharSequence text) {
        manager.setText(text);
    }
}
