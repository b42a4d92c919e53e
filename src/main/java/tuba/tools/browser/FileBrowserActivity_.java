/*
 * Subclass that wires FileBrowserActivity up. It reads code and fileName from intent extras before
 * the superclass onCreate, then sets the content layout. Once the views exist, it finds the
 * toolbar and starts the permission check. While setUpInjection registers this activity, a private
 * OnViewChangedNotifier is swapped in as the current notifier, and the previous one is restored
 * afterwards. Each setContentView override notifies viewScope, and that notification drives
 * onViewChanged.
 */
package tuba.tools.browser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


import tuba.tools.R;

public final class FileBrowserActivity_ extends FileBrowserActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier viewScope = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current, so the global scope can be put
        // back once registration is done.
        OnViewChangedNotifier previousViewInjectionScope = OnViewChangedNotifier.replaceNotifier(viewScope);
        setUpInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewInjectionScope);
        // setContentView runs after the notifier is restored, but the overrides notify viewScope
        // directly, so onViewChanged still runs.
        setContentView(R.layout.activity_file_browse);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void setUpInjection(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        readIntentExtras();
    }

    @Override
    public void setContentView(int layoutResID) {
        // super runs first, so views found through internalFindViewById exist when viewScope is notified.
        super.setContentView(layoutResID);
        viewScope.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewScope.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewScope.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        // The permission check, and so the browser fragment, starts only after the toolbar field
        // is set, because showBrowser configures the toolbar.
        ensureStoragePermission();
    }

    private void readIntentExtras() {
        Bundle bundle_ = getIntent().getExtras();
        // Fields keep their earlier values for any key that is absent.
        if (bundle_!= null) {
            if (bundle_.containsKey("code")) {
                code = bundle_.getInt("code");
            }
            if (bundle_.containsKey("fileName")) {
                fileName = bundle_.getString("fileName");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Extras are read again so that code and fileName follow the new intent; a fragment that
        // has already been added keeps the values it was built with.
        readIntentExtras();
    }

}
