package tuba.tools.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tuba.tools.R;
import tuba.tools.hextable.HexActivity_;
import tuba.tools.shell.RootHelper;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @After
    public void tearDown() {
        RootHelper.getInstance().finish();
    }

    @Test
    public void launcherStartsShellThenMainScreen() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Splash_ splash = Robolectric.buildActivity(Splash_.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(RootHelper.getInstance().isHasTerminal());
        assertEquals(splash.getString(R.string.start_shell),
                ((TextView) splash.findViewById(R.id.process_text)).getText().toString());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HexActivity_.class.getName(), next.getComponent().getClassName());
    }
}
