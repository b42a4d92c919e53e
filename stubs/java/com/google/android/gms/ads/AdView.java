/*
 * Stand-in for the ad service's banner view (the ad service is not rebuilt here). There is no ad
 * network: a load reports a failure to the listener later, on the main thread, as a network answer
 * would come.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {

    /** The ad service's code for a request that got no answer from the network. */
    private static final int ERROR_CODE_NETWORK_ERROR = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private b listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(e size) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(b listener) {
        this.listener = listener;
    }

    /**
     * Loads an ad: with no network to ask, the listener hears of the failure.
     */
    public void a(d request) {
        handler.post(() -> {
            if (listener != null) {
                listener.a(ERROR_CODE_NETWORK_ERROR);
            }
        });
    }

    /**
     * Destroys the banner: a pending answer is dropped.
     */
    public void c() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
