/*
 * Stand-in for the analytics service's hit builders (the analytics service is not rebuilt here):
 * each builds the map of one hit.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class d {

    private d() {
    }

    abstract static class h<T extends h<T>> {
        private final Map<String, String> hit = new HashMap<>();

        h(String type) {
            hit.put("type", type);
        }

        @SuppressWarnings("unchecked")
        T set(String key, Object value) {
            hit.put(key, String.valueOf(value));
            return (T) this;
        }

        /** Builds the hit. */
        public Map<String, String> a() {
            return new HashMap<>(hit);
        }
    }

    /** A screen view. */
    public static final class a_2 extends h<a_2> {
        public a_2() {
            super("screenview");
        }
    }

    /** An event. */
    public static final class b extends h<b> {
        public b() {
            super("event");
        }

        public b a(String category) {
            return set("category", category);
        }

        public b b(String action) {
            return set("action", action);
        }

        public b c(String label) {
            return set("label", label);
        }
    }

    /** An exception. */
    public static final class c extends h<c> {
        public c() {
            super("exception");
        }

        public c a(String description) {
            return set("description", description);
        }

        public c a(boolean fatal) {
            return set("fatal", fatal);
        }
    }

    /** A timing. */
    public static final class e extends h<e> {
        public e() {
            super("timing");
        }

        public e b(String category) {
            return set("category", category);
        }

        public e a(long milliseconds) {
            return set("value", milliseconds);
        }

        public e a(String name) {
            return set("variable", name);
        }

        public e c(String label) {
            return set("label", label);
        }
    }
}
