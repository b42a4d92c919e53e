/*
 * Tests the launcher splash screen, which hands the shell start to the AndroidAnnotations
 * background executor. The test collects that work in a list and runs it by hand, so it can check
 * state both before and after the shell starts. On success, a terminal runs, busybox is
 * executable, the status text is set, the main screen starts, and the splash is kept out of the
 * history. If root fails, the plain shell is used and the root setting is cleared. If there is no
 * shell at all, a dialog is shown.
 */
package tuba.tools.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tuba.tools.R;
import tuba.tools.hextable.HexActivity_;
import tuba.tools.settings.AppPrefs;
import tuba.tools.shell.RootHelper;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * Read once when the class loads; it is the directory the stub programs are copied from, and
     * it is restored after each test.
     */
    private static final String DEVICE = System.getProperty("dratevo.androidterm.root");

    /** Work handed to the background, run by {@link #runShell()}. */
    private final List<Runnable> background = new ArrayList<>();

    @Before
    public void setUp() {
        // Work is collected rather than run, so nothing starts until runShell.
        BackgroundExecutor.setExecutor(background::add);
    }

    @After
    public void tearDown() {
        // Puts back the default executor, so later tests do not queue work into this list.
        BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
        System.setProperty("dratevo.androidterm.root", DEVICE);
        RootHelper.getInstance().finish();
    }

    @Test
    public void launcherStartsShellThenMainScreen() throws PackageManager.NameNotFoundException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Splash_ splash = Robolectric.buildActivity(Splash_.class, launcher).setup().get();
        // Before the collected work runs, no terminal exists yet.
        assertFalse(RootHelper.getInstance().isHasTerminal());
        runShell();

        assertTrue(RootHelper.getInstance().isHasTerminal());
        assertTrue(new File(splash.getFilesDir(), "busybox").canExecute());
        assertEquals(splash.getString(R.string.start_shell),
                ((TextView) splash.findViewById(R.id.process_text)).getText().toString());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HexActivity_.class.getName(), next.getComponent().getClassName());
        // Back from the main screen leaves the app rather than returning here.
        ActivityInfo info = splash.getPackageManager().getActivityInfo(splash.getComponentName(), 0);
        // FLAG_NO_HISTORY keeps the splash out of the back stack.
        assertTrue((info.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
    }

    @Test
    public void rootThatFailsFallsBackToPlainShellAndClearsTheSetting() {
        // Root is saved as on before the splash starts.
        new AppPrefs(RuntimeEnvironment.getApplication()).getRootAccess().put(true);
        // The device has sh but nothing else, so the attempt to start a root shell fails.
        useDevice("system/bin/sh");
        Splash_ splash = Robolectric.buildActivity(Splash_.class).setup().get();
        runShell();
        assertTrue(RootHelper.getInstance().isHasTerminal());
        // The fallback turns the saved root setting back off.
        assertFalse(new AppPrefs(splash).getRootAccess().get());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("is_root", true));
    }

    @Test
    public void noShellShowsTheErrorInADialog() {
        // A device with no programs at all, so no shell can start.
        useDevice();
        Splash_ splash = Robolectric.buildActivity(Splash_.class).setup().get();
        runShell();
        assertFalse(RootHelper.getInstance().isHasTerminal());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The main screen must not start when the shell fails.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** Runs what the splash handed to the background, then what that posted to the UI thread. */
    private void runShell() {
        // Loops over a copy, so work queued while the tasks run is not run in this pass.
        for (Runnable task : new ArrayList<>(background)) {
            task.run();
        }
        // Then runs what the tasks posted to the main looper, such as starting the next screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Points the terminal at a device holding only the given programs from stubs/device. */
    private static void useDevice(String... programs) {
        File device = new File(RuntimeEnvironment.getApplication().getFilesDir(), "device");
        for (String program : programs) {
            File copy = new File(device, program);
            copy.getParentFile().mkdirs();
            try {
                // A failed copy ends the test with an AssertionError rather than a checked
                // exception.
                Files.copy(new File(DEVICE, program).toPath(), copy.toPath());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            copy.setExecutable(true);
        }
        // The terminal now uses this directory; tearDown restores the old value.
        System.setProperty("dratevo.androidterm.root", device.getAbsolutePath());
    }
}
