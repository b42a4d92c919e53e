/*
 * Stand-in for the terminal emulator library's settings (not served by any registry): the shell
 * session stand-in reads none of them.
 */
package dratevo.androidterm.util;

import android.content.SharedPreferences;
import android.content.res.Resources;

public class TermSettings {

    public TermSettings(Resources resources, SharedPreferences preferences) {
    }
}
