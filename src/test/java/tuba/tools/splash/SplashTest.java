package tuba.tools.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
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

    private static final String DEVICE = System.getProperty("dratevo.androidterm.root");

    @After
    public void tearDown() {
        System.setProperty("dratevo.androidterm.root", DEVICE);
        RootHelper.getInstance().finish();
    }

    @Test
    public void launcherStartsShellThenMainScreen() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Splash_ splash = Robolectric.buildActivity(Splash_.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(RootHelper.getInstance().isHasTerminal());
        assertTrue(new File(splash.getFilesDir(), "busybox").canExecute());
        assertEquals(splash.getString(R.string.start_shell),
                ((TextView) splash.findViewById(R.id.process_text)).getText().toString());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HexActivity_.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void rootThatFailsFallsBackToPlainShellAndClearsTheSetting() {
        new AppPrefs(RuntimeEnvironment.getApplication()).getRootAccess().put(true);
        useDevice("system/bin/sh");
        Splash_ splash = Robolectric.buildActivity(Splash_.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RootHelper.getInstance().isHasTerminal());
        assertFalse(new AppPrefs(splash).getRootAccess().get());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("is_root", true));
    }

    @Test
    public void noShellShowsTheErrorInADialog() {
        useDevice();
        Robolectric.buildActivity(Splash_.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RootHelper.getInstance().isHasTerminal());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Points the terminal at a device holding only the given programs from stubs/device. */
    private static void useDevice(String... programs) {
        File device = new File(RuntimeEnvironment.getApplication().getFilesDir(), "device");
        for (String program : programs) {
            File copy = new File(device, program);
            copy.getParentFile().mkdirs();
            try {
                Files.copy(new File(DEVICE, program).toPath(), copy.toPath());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            copy.setExecutable(true);
        }
        System.setProperty("dratevo.androidterm.root", device.getAbsolutePath());
    }
}
