package org.androidannotations.api.c;

import android.view.View;

/**
 * Something whose views can be looked up by id once its content is set.
 */
public interface a_2 {

    <T extends View> T a_(int id);
}
