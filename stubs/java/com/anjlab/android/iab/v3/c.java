/*
 * Stand-in for the billing library's processor (billing is not rebuilt here). It answers unpaid:
 * nothing is owned, so a purchase reports a billing error. It tells its handler it has initialized
 * on the main thread, as the store's answer would come.
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class c {

    /** The store's code for a request it could not carry out. */
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /** Products the store reports as bought: none. */
    private static final Set<String> OWNED = new LinkedHashSet<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final b handler;
    private boolean initialized;

    public interface b {
        /** A product was bought. */
        void a(String productId, TransactionDetails details);

        /** Past purchases were restored. */
        void a();

        /** The store reported an error. */
        void a(int errorCode, Throwable error);

        /** The connection to the store is ready. */
        void b();
    }

    public c(Context context, String licenseKey, b handler) {
        this.handler = handler;
        mainHandler.post(() -> {
            initialized = true;
            handler.b();
        });
    }

    /**
     * Takes the store's answer to a purchase screen; this stand-in opens none, so no result is
     * its own.
     */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean d() {
        return initialized;
    }

    /** Buys a product: reported as bought only when the store lists it as owned. */
    public void a(Activity activity, String productId) {
        if (OWNED.contains(productId)) {
            handler.a(productId, new TransactionDetails(productId));
        } else {
            handler.a(BILLING_RESPONSE_RESULT_ERROR, null);
        }
    }

    /** Releases the connection. */
    public void c() {
        mainHandler.removeCallbacksAndMessages(null);
        initialized = false;
    }

    /** The owned products' ids. */
    public List<String> e() {
        return new ArrayList<>(OWNED);
    }
}
