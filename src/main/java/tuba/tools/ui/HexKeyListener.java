/*
 * NumberKeyListener lets only the 22 characters in HEX_DIGITS through.
 */
package tuba.tools.ui;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Accepts hex digits only, in either case.
 */
public class HexKeyListener extends NumberKeyListener {

    private static final char[] HEX_DIGITS = "0123456789abcdefABCDEF".toCharArray();

    @Override
    protected char[] getAcceptedChars() {
        return HEX_DIGITS;
    }

    @Override
    public int getInputType() {
        // Uses the text class rather than the number class, so the keyboard offers the letters a
        // to f.
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    }
}
