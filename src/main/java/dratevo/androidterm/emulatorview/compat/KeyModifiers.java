/*
 * Wraps an untyped key character map so its modifier behavior can be queried. wrap returns null
 * for a null argument or below API level 11, so callers must check the result before use.
 */
package dratevo.androidterm.emulatorview.compat;

import android.view.KeyCharacterMap;

public abstract class KeyModifiers {
    public abstract int getModifierBehavior();

    public static KeyModifiers wrap(Object o) {
        KeyModifiers x = null;
        if ((o != null) && (SdkVersion.sdkLevel >= 11)) {
            x = new ModernKeyModifiers(o);
        }
        return x;
    }

    private static class ModernKeyModifiers extends KeyModifiers {
        private KeyCharacterMap keyMap;

        public ModernKeyModifiers(Object o) {
            // Throws ClassCastException if the object passed to wrap is not a KeyCharacterMap.
            keyMap = (KeyCharacterMap) o;
        }

        @Override
        public int getModifierBehavior() {
            return keyMap.getModifierBehavior();
        }
    }
}
