/*
 * Stand-in for the analytics service's entry point (the analytics service is not rebuilt here):
 * makes trackers that log their hits.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    /** A tracker set up by the given XML settings resource. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
