/*
 * Stand-in for the analytics service's entry point (the analytics service is not rebuilt here):
 * makes trackers that log their hits.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class c {

    private c() {
    }

    public static c a(Context context) {
        return new c();
    }

    /** A tracker set up by the given XML settings resource. */
    public g a(int configResId) {
        return new g();
    }
}
