/*
 * Subclass that binds toolbar whenever a content view is set. onCreate registers this object with
 * its own notifier, each setContentView override fires that notifier after the layout is
 * installed, and onViewChanged then looks up the toolbar.
 */
package tuba.tools.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import tuba.tools.R;

public final class BaseActivity_ extends BaseActivity
    implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier bindingState = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping the notifier makes the registration in initComponents go to bindingState; the
        // old notifier is put back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(bindingState);
        initComponents(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void initComponents(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying only after super.setContentView ensures the layout's views exist when
        // onViewChanged searches them.
        bindingState.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(view, layoutParams);
        bindingState.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        bindingState.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews)
    {
        // Looked up by id in the current layout, so a layout without that id leaves toolbar null.
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
    }
}
