/*
 * Subclass that wires Splash to its layout and to its threads. onCreate creates the preferences
 * and registers this object for view binding; setting the layout then binds statusText and calls
 * startShell. startShell is moved onto a background executor, while showStatus, openHexActivity
 * and showErrorDialog are posted to the UI thread, and each of them then calls the Splash version
 * through Splash_.super.
 */
package tuba.tools.splash;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import tuba.tools.R;
import tuba.tools.settings.AppPrefs;

public final class Splash_ extends Splash
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier bindingState = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The notifier is swapped in around initComponents so that the registration made there
        // lands on this activity's bindingState; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(bindingState);
        this.initComponents(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This triggers onViewChanged, which binds statusText and then starts the shell in the
        // background.
        setContentView(R.layout.splash);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void initComponents(Bundle savedInstanceState) {
        // Preferences must exist before the layout is set, because onViewChanged starts the shell
        // and startShell reads them.
        settings = new AppPrefs(this);

        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // All three setContentView forms notify the listener, so any later layout change rebinds
        // statusText and starts the shell again.
        bindingState.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(view, layoutParams);
        bindingState.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        bindingState.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The view is looked up before startShell, so showStatus has a target when the background
        // task posts its first message.
        statusText = hasViews.internalFindViewById(R.id.process_text);
        startShell();
    }

    @Override
    void startShell() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    // Calls the Splash body directly; calling startShell here would re-enter this
                    // override and schedule another task.
                    Splash_.super.startShell();
                } catch (Throwable e) {
                    // Any Throwable, not only the IOException that Splash handles, is handed to
                    // the default uncaught-exception handler along with the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void showStatus(final String s) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public
            void run() {
                // Splash_.super is used so the call runs the Splash body instead of this override
                // posting itself again.
                Splash_.super.showStatus(s);
            }

        }

            , 0);
    }

    @Override
    void openHexActivity() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public
            void run() {
                Splash_.super.openHexActivity();
            }

        }

            , 0);
    }

    @Override
    void showErrorDialog(final String s) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public
            void run() {
                Splash_.super.showErrorDialog(s);
            }

        }

            , 0);
    }
}
