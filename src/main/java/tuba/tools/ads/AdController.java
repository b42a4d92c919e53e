package tuba.tools.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;

import tuba.tools.filechooser.ByteUtils;
import tuba.tools.settings.AppPrefs;

public class AdController {
    GifPromo promo;

    AppPrefs settings;
    Context context;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;

    /**
     * An earlier banner is destroyed and dropped, so at most one banner is held. When
     * settings.getSubscriptionPurchased().get() is true, the container is emptied and hidden.
     */
    public void showBanner(final FrameLayout layout) {
        if(bannerAd != null){
            bannerAd.destroy();
            bannerAd = null;
        }

        if(settings.getSubscriptionPurchased().get()){
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        } else {
            bannerAd = new AdView(context);
            bannerAd.setAdSize(AdSize.BANNER);
            bannerAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            try{
                // the promo takes the banner's place when the ad fails
                bannerAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        promo.show(layout);
                    }
                });
                bannerAd.loadAd(new AdRequest.Builder().build());
            } catch (Throwable e){
                promo.show(layout);
            }
            layout.addView(bannerAd, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            // Reserves 50 dp, the same height GifPromo uses, for the banner or the promo.
            layout.setMinimumHeight((int) ByteUtils.dpToPx(50, context));
            layout.setVisibility(View.VISIBLE);
        }
    }

    public void pause(){
        promo.pause();
    }

    public void resume(){
        promo.resume();
    }

    public void destroyAds(final boolean permissionGranted){
        if(bannerAd != null){
            bannerAd.destroy();
        }
        // Shows the interstitial only when permission was granted, it is loaded, and
        // settings.getSubscriptionPurchased().get() is false.
        if(permissionGranted && interstitialAd != null && interstitialAd.isLoaded()){
            if(!settings.getSubscriptionPurchased().get())
                interstitialAd.show();
        }
    }

    /**
     * Nothing is loaded while settings.getSubscriptionPurchased().get() is true. The previous
     * reference is dropped either way.
     */
    public void loadInterstitial(){
        if(interstitialAd != null){
            interstitialAd = null;
        }
        if(settings.getSubscriptionPurchased().get())
            return;
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
