/*
 * Stand-in for the ad service's interstitial ad (the ad service is not rebuilt here). With no ad
 * network none is ever loaded, so there is nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class g {

    public g(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
    }

    /** Loads an ad; no network answers. */
    public void a(d request) {
    }

    /** Whether an ad is loaded: never. */
    public boolean a() {
        return false;
    }

    /** Shows the loaded ad; there is none. */
    public void b() {
    }
}
