/*
 * GifPromo created through a static factory that keeps the given context. Its setup step is empty,
 * so it shows exactly what GifPromo shows.
 */
package tuba.tools.ads;

import android.content.Context;

public final class SubscriptionPromo extends GifPromo {

    private Context context;

    private SubscriptionPromo(Context context) {
        this.context = context;
        setUp();
    }

    public static SubscriptionPromo create(Context context) {
        return new SubscriptionPromo(context);
    }

    private void setUp() {
    }
}
