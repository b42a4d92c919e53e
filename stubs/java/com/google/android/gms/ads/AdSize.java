/*
 * Stand-in for the ad service's banner size (the ad service is not rebuilt here).
 */
package com.google.android.gms.ads;

public final class AdSize {

    /** The standard 320x50 banner. */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
