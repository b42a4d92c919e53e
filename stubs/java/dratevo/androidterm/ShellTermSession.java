/*
 * Stand-in for the terminal emulator library's shell session (not served by any registry): runs
 * the executable line (split on spaces) as a real child process with stderr merged into its
 * output. An absolute program path, such as /system/bin/sh, is looked up under the folder named by
 * the system property "dratevo.androidterm.root" when it is set; runs here point it at
 * stubs/device, which stands for the device's file system.
 */
package dratevo.androidterm;

import java.io.IOException;

import dratevo.androidterm.emulatorview.TermSession;
import dratevo.androidterm.util.TermSettings;

public class ShellTermSession extends TermSession {

    public ShellTermSession(TermSettings settings, String executable) throws IOException {
        super(start(executable));
    }

    private static Process start(String executable) throws IOException {
        String[] command = executable.trim().split(" +");
        String root = System.getProperty("dratevo.androidterm.root");
        if (root != null && command[0].startsWith("/")) {
            command[0] = root + command[0];
        }
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }
}
