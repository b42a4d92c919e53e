/*
 * Runs shell commands through one terminal session and returns each command's output as a list of
 * lines. The constructor opens the session, keeps its input and output streams, and runs a first
 * command before marking the terminal running. Each later execute call writes the command wrapped
 * between two echo markers, then reads lines back until the end marker arrives. Writing and
 * reading both lock on this object, and finish ends the session.
 */
package tuba.tools.shell;

import android.content.Context;
import android.util.Log;

import dratevo.androidterm.ShellTermSession;
import dratevo.androidterm.emulatorview.TermSession;
import dratevo.androidterm.util.TermSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class Terminal
{
    public static final String TAG = "Terminal";

    /**
     * Created once in the constructor; both streams below are taken from it, and finish ends it.
     */
    private final TermSession mTermSession;
    private InputStream mTermIn;
    private OutputStream mTermOut;

    /**
     * Set only at the end of the constructor and never cleared in this class, so isRunning reports
     * true for any constructed terminal.
     */
    private AtomicBoolean isRunning = new AtomicBoolean();

    Terminal(Context context, String executable) throws IOException
    {
        mTermSession =
            new ShellTermSession(
                new TermSettings(
                    context.getResources(),
                    context.getSharedPreferences("term", 0)
                ),
                executable
            );

        mTermOut = mTermSession.getTermOut();
        mTermIn = mTermSession.getTermIn();

        // This goes through the normal marker protocol and blocks until its end marker is read, so
        // the constructor returns only after the shell has handled it; its output list is
        // discarded.
        execute("unset LD_PRELOAD");
        isRunning.set(true);
    }

    boolean isRunning()
    {
        return isRunning.get();
    }

    List<String> execute(String cmd)
    {
        // Newlines are removed so the command and both marker echoes form a single shell line; for
        // example "ls\n" becomes "ls" and is sent as echo "START";ls;echo "END" followed by one
        // newline, where START and END are the two marker strings.
        cmd = cmd.replace("\n", "");
        Log.d(TAG, "Execute command : "+cmd);

        // Surround the command with markers so its output can be told apart from the rest of the shell output
        write("echo \""+OUT_START_MARKER+"\";"+cmd+";echo \""+OUT_END_MARKER+"\"\n");

        List<String> result = new ArrayList<>();

        // A new reader wraps the shared input stream on every call; reading stops at the end
        // marker, at end of stream (null), or on an IOException, and the lines collected so far
        // are returned.
        BufferedReader in = new BufferedReader(new InputStreamReader(mTermIn, Charset.forName("UTF8")));
        try
        {
            synchronized (this)
            {
                // Stays false until the start marker arrives; the shell's echo of the sent line
                // holds the markers only inside quotes, so it never equals a marker and is not
                // collected.
                boolean started = false;
                while (true)
                {
                    String line = in.readLine();
                    Log.d(TAG, "Read : "+line);
                    if (line == null)
                        break;

                    // Blank lines are dropped wherever they appear, so a command's empty output
                    // lines are not kept.
                    if (line.length() == 0)
                        continue;

                    if (OUT_START_MARKER.equals(line))
                    {
                        started = true;
                        continue;
                    }
                    else if (OUT_END_MARKER.equals(line))
                        break;

                    // Skip the echoed command line itself
                    if (started)
                    {
                        // A line that is the command text alone is dropped as well. Output that
                        // only contains it, such as an error naming the file, is kept.
                        if (!(line.contains(OUT_END_MARKER)) && !(line.equals(cmd)))
                            result.add(line);
                    }
                }
            }
        }
        catch (IOException e)
        {
            // The error is only printed; execute still returns whatever lines it had collected.
            e.printStackTrace();
        }

        Log.d(TAG, "Execute command DONE ");

        return result;
    }

    private synchronized void write(String command)
    {
        try
        {
            // Bytes are sent as UTF-8, which matches the charset of the reader in execute.
            mTermOut.write(command.getBytes("UTF-8"));
            mTermOut.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * execute treats a line equal to either string as a boundary of a command's output, so a
     * command that prints one of them alone on a line would cut or shift its result.
     */
    private static final String OUT_START_MARKER = ">>>>>>>>OUT_START<<<<<<<<";
    private static final String OUT_END_MARKER = ">>>>>>>>>OUT_END<<<<<<<<<";

    public void finish()
    {
        try
        {
            // Any Throwable from ending the session is printed and not propagated.
            mTermSession.finish();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
}
