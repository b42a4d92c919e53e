/*
 * Opens the settings screen the way a user does, from the main screen's toolbar menu, and tests
 * the root switch. Background work runs in place, so each toggle has finished before the asserts
 * run. A toggle stores the choice in AppPrefs and in the default preference "is_root", and it
 * leaves a terminal running. A system property names the device directory that the terminal uses,
 * and the test restores that property afterward.
 */
package tuba.tools.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tuba.tools.R;
import tuba.tools.hextable.HexActivity_;
import tuba.tools.shell.RootHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String DEVICE = "dratevo.androidterm.root";
    /**
     * Read when the test is created, so tearDown can restore whatever the run started with.
     */
    private final String device = System.getProperty(DEVICE);
    private SettingsActivity_ settings;

    @Before
    public void openFromMainMenu() {
        // Runs AndroidAnnotations background work on the calling thread, so a shell restart is
        // done by the time the toggle returns.
        BackgroundExecutor.setExecutor(Runnable::run);
        HexActivity_ main = Robolectric.buildActivity(HexActivity_.class,
                HexActivity_.intent(RuntimeEnvironment.getApplication()).get()).setup().get();
        idle();
        ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.settings, 0);
        // Settings is built from the very intent the menu item started.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(SettingsActivity_.class, intent).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        System.setProperty(DEVICE, device);
        // Stops the shared shell so the next test begins without one.
        RootHelper.getInstance().finish();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean rootSaved() {
        // A fresh AppPrefs reads the value that is saved, not one kept by the screen.
        return new AppPrefs(settings).getRootAccess().get();
    }

    private void toggleRoot() {
        ListView list = settings.findViewById(android.R.id.list);
        // The switch is the list's first item.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
    }

    @Test
    public void rootSwitchRestartsShellAsRootOrPlain() {
        toggleRoot();
        assertTrue(rootSaved());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("is_root", false));
        // Switching root on still leaves a terminal running.
        assertTrue(RootHelper.getInstance().isHasTerminal());
        toggleRoot();
        assertFalse(rootSaved());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("is_root", true));
        // Switching back off also leaves a terminal running.
        assertTrue(RootHelper.getInstance().isHasTerminal());
    }

    @Test
    public void rootThatCannotStartTurnsTheSwitchBackOff() {
        // A device without su: only the plain shell is there.
        File noRoot = new File(settings.getFilesDir(), "device");
        new File(noRoot, "system/bin").mkdirs();
        // The property points the terminal at this directory; tearDown puts the old value back.
        System.setProperty(DEVICE, noRoot.getAbsolutePath());
        toggleRoot();
        // The toast starts with the cant_change_shell text; more text may follow it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(settings.getString(R.string.cant_change_shell)));
        assertFalse(rootSaved());
        // The "root_access" preference is turned off as well.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("root_access", true));
    }
}
