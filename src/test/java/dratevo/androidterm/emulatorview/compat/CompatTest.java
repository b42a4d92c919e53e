/*
 * Robolectric test that checks three wrappers against the platform. Text copied through
 * ClipboardFactory must reach the system clipboard. CharWidth must match AndroidCharacter's East
 * Asian width for a CJK ideograph. KeyModifiers must report the same modifier behavior as the map
 * it wraps.
 */
package dratevo.androidterm.emulatorview.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.AndroidCharacter;
import android.view.KeyCharacterMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompatTest {

    @Test
    public void clipboardCharWidthAndKeyModifiersFollowTheSdkLevel() {
        Context context = RuntimeEnvironment.getApplication();
        ClipboardFactory.create(context).copyText("copied");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertEquals(AndroidCharacter.getEastAsianWidth('\u4e00'), CharWidth.charWidth('\u4e00'));

        KeyCharacterMap map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        assertEquals(map.getModifierBehavior(), KeyModifiers.wrap(map).getModifierBehavior());
        // A null map gives null instead of a wrapper.
        assertNull(KeyModifiers.wrap(null));
    }
}
