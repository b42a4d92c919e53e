package org.androidannotations.api.c;

/**
 * Told by the current scope when views can be looked up.
 */
public interface b {

    void a(a_2 hasViews);
}
