/*
 * Stand-in for the analytics service's tracker (the analytics service is not rebuilt here): logs
 * each hit instead of sending it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String screenName;

    /** Sets the screen that later hits belong to. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Sends a hit built by one of HitBuilders' builders. */
    public void send(Map<String, String> hit) {
        Log.i("Analytics", "screen " + screenName + ": " + hit);
    }
}
