/*
 * Stand-in for the ad service's banner size (the ad service is not rebuilt here).
 */
package com.google.android.gms.ads;

public final class e {

    /** The standard 320x50 banner. */
    public static final e a = new e();

    private e() {
    }
}
