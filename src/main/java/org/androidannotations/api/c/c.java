package org.androidannotations.api.c;

import java.util.LinkedHashSet;
import java.util.Set;

public class c {

    private static c a;
    private final Set<b> b = new LinkedHashSet<b>();

    /**
     * Installs scope as current and returns the one it replaced, so callers can restore it.
     */
    public static c a(c scope) {
        c old = a;
        a = scope;
        return old;
    }

    /**
     * Ignored when no scope is current.
     */
    public static void a(b listener) {
        if (a != null) {
            a.b.add(listener);
        }
    }

    public void a(a_2 hasViews) {
        for (b item : b) {
            item.a(hasViews);
        }
    }
}
