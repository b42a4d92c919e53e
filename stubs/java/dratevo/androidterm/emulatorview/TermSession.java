/*
 * Stand-in for the terminal emulator library's session (not served by any registry): a session
 * around a running child process, whose output is read from getTermIn and whose input is written
 * to getTermOut.
 */
package dratevo.androidterm.emulatorview;

import java.io.InputStream;
import java.io.OutputStream;

public class TermSession {

    private final Process process;

    protected TermSession(Process process) {
        this.process = process;
    }

    public InputStream getTermIn() {
        return process.getInputStream();
    }

    public OutputStream getTermOut() {
        return process.getOutputStream();
    }

    /**
     * Ends the session and its process.
     */
    public void finish() {
        process.destroy();
    }
}
