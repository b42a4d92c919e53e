/*
 * File browser that also shows ads and offers an ad-free product through a billing object of type
 * c. As the c.b callbacks a and b, this class updates the subscriptionPurchased preference and
 * then refreshes the ads, so the banner and the interstitial follow the owned state. adController,
 * settings and bannerContainer are assigned by HexFileBrowseActivity_ before they are used.
 */
package tuba.tools.browser;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.anjlab.android.iab.v3.c;

import java.util.List;

import tuba.tools.R;
import tuba.tools.ads.AdController;
import tuba.tools.settings.AppPrefs;

public class HexFileBrowseActivity extends FileBrowserActivity implements c.b {

    AdController adController;
    AppPrefs settings;
    FrameLayout bannerContainer;
    private c billing;

    /**
     * The interstitial is loaded first and then the banner is rebuilt in its container. Both read
     * the purchase flag, so this runs after the flag changes.
     */
    void refreshAds() {
        adController.loadInterstitial();
        adController.showBanner(bannerContainer);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // this is passed twice: once as the activity and once as the c.b implementation.
        billing = new c(this, this.getString(R.string.license_key), this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass receives the result only when billing.a returns false.
        if (!billing.a(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Does nothing when billing is null or billing.d() returns false; otherwise the hex_adfree id
     * is passed to billing.a.
     */
    void purchaseAdFree() {
        if (billing != null) {
            if (billing.d()) {
                billing.a(this, "hex_adfree");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        adController.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adController.pause();
    }

    @Override
    protected void onDestroy() {
        // Ads are torn down before super.onDestroy. permissionGranted decides whether a loaded
        // interstitial is shown as the screen closes.
        adController.destroyAds(permissionGranted);
        super.onDestroy();
        if (billing != null) {
            billing.c();
        }
    }

    @Override
    public void a(String productId, TransactionDetails details) {
        // A null details object leaves the preference and the ads untouched. Otherwise the flag is
        // set true whatever productId is.
        if (details == null) {
            return;
        }
        settings.getSubscriptionPurchased().put(true);
        refreshAds();
    }

    @Override
    public void a() {

    }

    @Override
    public void a(final int errorCode, final Throwable error) {
    }

    @Override
    public void b() {
        // Example: the flag is false and the list contains hex_adfree, so the flag becomes true
        // and the ads refresh; a second call with the same list returns early.
        List<String> transactions = billing.e();
        boolean hadSubs = settings.getSubscriptionPurchased().get();
        // The product id must match the one purchaseAdFree buys. Ads refresh only when its owned
        // state changed.
        final boolean hasSubs = transactions.contains("hex_adfree");
        settings.getSubscriptionPurchased().put(hasSubs);
        if (hasSubs == hadSubs) {
            return;
        }
        refreshAds();
    }
}
