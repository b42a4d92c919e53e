/*
 * Stand-in for the ad service's ad request (the ad service is not rebuilt here).
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    /** Builds an ad request. */
    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
