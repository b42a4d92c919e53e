package dratevo.androidterm.emulatorview.compat;

import android.text.AndroidCharacter;

/**
 * Compatibility layer for determining the rendered width of any given code
 * point.
 */
public class CharWidth {

    /**
     * Below API 8 every character gets the same value. From API 8 on, the platform supplies a
     * width for each character.
     */
    public static int charWidth(char theChar)
    {
        /* Below API level 8 every character gets the same fixed width value. */
        int sdk = SdkVersion.sdkLevel;
        if (sdk >= 8) {
            return EastAsianWidth.eastAsianWidth(theChar);
        } else {
            return ANDROID_WIDTH_4;
        }
    }

    private static final int ANDROID_WIDTH_4 = 4;


    /**
     * In its own class, like SdkIntReader, so the API 8 call is only resolved when sdk is at least
     * 8.
     */
    private static class EastAsianWidth {
        public static int eastAsianWidth(char theChar) {
            return AndroidCharacter.getEastAsianWidth(theChar);
        }
    }
}
