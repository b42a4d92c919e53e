/*
 * Builds an AdController through the create factory and fills its inherited settings, promo and
 * context fields at construction time.
 */
package tuba.tools.ads;

import android.content.Context;

import tuba.tools.settings.AppPrefs;

public final class DefaultAdController extends AdController {

    private Context context;

    private DefaultAdController(Context context) {
        this.context = context;
        afterInjection();
    }

    public static DefaultAdController create(Context context) {
        return new DefaultAdController(context);
    }

    private void afterInjection(){
        settings = new AppPrefs(context);
        promo = SubscriptionPromo.create(context);
        // This class's own context field hides the base field, so the base field has to be
        // assigned explicitly; otherwise the ad views would get a null context.
        super.context = context;
    }

}
