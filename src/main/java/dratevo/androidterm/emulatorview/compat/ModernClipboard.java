/*
 * Copies text through the API 11 and later clipboard as a plain-text ClipData. ClipboardFactory
 * returns this writer from level 11 up.
 */
package dratevo.androidterm.emulatorview.compat;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * NewApi lint is suppressed because ClipboardFactory only builds this class when
 * SdkVersion.sdkLevel is at least 11.
 */
@SuppressLint("NewApi")
public class ModernClipboard implements ClipboardWriter {
    private final ClipboardManager manager;

    public ModernClipboard(Context context) {
        manager = (ClipboardManager) context.getApplicationContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public void copyText(CharSequence text) {
        // The label is only a description of the clip; the clip carries the text itself.
        ClipData clip = ClipData.newPlainText("simple text", text);
        manager.setPrimaryClip(clip);
    }
}
