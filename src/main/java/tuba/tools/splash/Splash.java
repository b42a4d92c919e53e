/*
 * Startup screen that prepares the shell before the hex screen opens. startShell reports each step
 * in statusText, installs busybox, then starts the shared terminal with or without root according
 * to the saved preference, retrying without root if a root start fails. Success opens the hex
 * screen; an IOException is reported to the app and shown in a dialog whose OK button closes this
 * screen.
 */
package tuba.tools.splash;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.io.IOException;

import tuba.tools.HexApp_;
import tuba.tools.R;
import tuba.tools.hextable.HexActivity_;
import tuba.tools.settings.AppPrefs;
import tuba.tools.shell.RootHelper;

public class Splash extends AppCompatActivity
{
    public static final String TAG = "Splash";

    /**
     * Bound from the layout by Splash_; it is null until then, so showStatus cannot run earlier.
     */
    TextView statusText;

    AppPrefs settings;

    void showStatus(String s)
    {
        statusText.setText(s);
    }

    void openHexActivity()
    {
        HexActivity_.intent(this)
            .start();
    }

    /**
     * The dialog is not cancelable, so OK is the only way out, and it finishes the activity.
     */
    void showErrorDialog(String s)
    {
        new AlertDialog.Builder(this)
            .setPositiveButton(android.R.string.ok, this::onDialogOk)
            .setMessage(s)
            .setCancelable(false)
            .create()
            .show();;
    }

    private void onDialogOk(DialogInterface dialog, int i)
    {
        finish();
    }

    /**
     * Splash_ runs this in the background and overrides showStatus, showErrorDialog and
     * openHexActivity to run them on the UI thread. The hex screen opens only once a shell runs.
     */
    void startShell()
    {
        try
        {
            showStatus(getString(R.string.busybox_check));
            RootHelper.installBusybox(this);

            showStatus(getString(R.string.start_shell));
            // Read on every start, so once a root start has failed and the preference is set to
            // false, later starts go straight to a non-root shell.
            boolean useRoot = settings.getRootAccess().get();
            try
            {
                RootHelper.getInstance().startTerminal(this, useRoot);
            }
            catch (IOException e)
            {
                // Fall back to a non-root shell and remember that root is not available
                if (useRoot)
                {
                    // If this second attempt also throws, its IOException reaches the outer
                    // handler and the error dialog.
                    RootHelper.getInstance().startTerminal(this, false);
                    settings.getRootAccess().put(false);
                }
                else
                    throw e;
            }
            openHexActivity();
        }
        catch (IOException e)
        {
            HexApp_.getInstance().sendException(e);
            showErrorDialog(e.getMessage());
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reported on every start, including returns to this screen.
        HexApp_.getInstance().sendScreenView(TAG);
    }
}
