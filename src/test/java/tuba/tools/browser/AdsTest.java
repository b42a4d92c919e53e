/*
 * Robolectric tests of the ad banner in HexFileBrowseActivity_. setUp grants the storage
 * permission, points the current path at the app's files folder and opens the browser. Each test
 * then taps the banner's first child. The set returned by owned decides whether hex_adfree counts
 * as bought. tearDown empties that set and finishes RootHelper's instance, so no state carries
 * from one test into the next.
 */
package tuba.tools.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.anjlab.android.iab.v3.c;
import com.felipecsl.gifimageview.library.GifImageView;

import java.lang.reflect.Field;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tuba.tools.R;
import tuba.tools.settings.AppPrefs;
import tuba.tools.shell.RootHelper;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private HexFileBrowseActivity_ browser;
    private FrameLayout banner;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Stores a folder that exists, so the browser starts somewhere it can list.
        new AppPrefs(RuntimeEnvironment.getApplication()).getCurrentPath().put(
                RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath());
        openBrowser();
    }

    /** Opens the browser and lets billing connect. */
    private void openBrowser() {
        browser = Robolectric.buildActivity(HexFileBrowseActivity_.class,
                HexFileBrowseActivity_.intent(RuntimeEnvironment.getApplication()).withCode(1).get()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        banner = browser.findViewById(R.id.banner_container);
    }

    @After
    public void tearDown() throws Exception {
        // The set is static, so entries added in one test would otherwise still be there in the
        // next.
        owned().clear();
        RootHelper.getInstance().finish();
    }

    /** The billing stand-in's owned products, set here to play a store that reports a purchase. */
    @SuppressWarnings("unchecked")
    private static Set<String> owned() throws ReflectiveOperationException {
        // Reads the private static field OWNED by reflection; get(null) works only because the
        // field is static.
        Field field = c.class.getDeclaredField("OWNED");
        field.setAccessible(true);
        return (Set<String>) field.get(null);
    }

    private void tapPromo() {
        // The promo is the banner's first child; idle lets the work started by the click finish
        // before anything is checked.
        banner.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failedAdShowsPromoAndUnpaidPurchaseKeepsIt() {
        // With nothing owned, the banner is visible and its first child is a GifImageView with a
        // drawable set.
        assertEquals(View.VISIBLE, banner.getVisibility());
        GifImageView promo = (GifImageView) banner.getChildAt(0);
        assertNotNull(promo.getDrawable());
        tapPromo();
        // A tap that leads to no owned product leaves the purchase flag false and keeps the promo
        // in place.
        assertFalse(new AppPrefs(browser).getSubscriptionPurchased().get());
        assertTrue(banner.getChildAt(0) instanceof GifImageView);
    }

    @Test
    public void ownedPurchaseRemovesAds() throws Exception {
        // With hex_adfree marked as owned, the tap stores the purchase flag and leaves the banner
        // hidden and empty.
        owned().add("hex_adfree");
        tapPromo();
        assertTrue(new AppPrefs(browser).getSubscriptionPurchased().get());
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());

        // A store that reports the product owned as it connects hides the ads at once.
        new AppPrefs(browser).getSubscriptionPurchased().put(false);
        // owned still holds hex_adfree, so the new browser must set the cleared flag again from
        // the store's report while it connects.
        openBrowser();
        assertTrue(new AppPrefs(browser).getSubscriptionPurchased().get());
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());
    }
}
