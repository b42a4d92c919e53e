/*
 * Stand-in for the ad service's ad request (the ad service is not rebuilt here).
 */
package com.google.android.gms.ads;

public final class d {

    private d() {
    }

    /** Builds an ad request. */
    public static final class a_2 {

        public d a() {
            return new d();
        }
    }
}
