/*
 * Single-method contract for putting a piece of text onto the system clipboard.
 */
package dratevo.androidterm.emulatorview.compat;

public interface ClipboardWriter {
    void copyText(CharSequence text);
}
