package tuba.tools.browser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.c.c;

import tuba.tools.R;

public final class FileBrowserActivity_ extends FileBrowserActivity
    implements org.androidannotations.api.c.a_2, org.androidannotations.api.c.b
{

    private final c viewScope = new c();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view scope is current while this activity registers itself. Afterwards the earlier
        // scope is put back.
        c previousViewInjectionScope = c.a(viewScope);
        setUpInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        c.a(previousViewInjectionScope);
        setContentView(R.layout.activity_file_browse);
    }

    @Override
    public <T extends View> T a_(int id) {
        return findViewById(id);
    }

    private void setUpInjection(Bundle savedInstanceState) {
        c.a((org.androidannotations.api.c.b) this);

        readIntentExtras();
    }

    @Override
    public void setContentView(int layoutResID) {
        // super runs first, so views found through a_ exist when viewScope is notified.
        super.setContentView(layoutResID);
        viewScope.a((org.androidannotations.api.c.a_2) this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewScope.a((org.androidannotations.api.c.a_2) this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewScope.a((org.androidannotations.api.c.a_2) this);
    }

    @Override
    public void a(org.androidannotations.api.c.a_2 aHasViews) {
        // The toolbar must be bound before ensureStoragePermission, which may call showBrowser and
        // use it.
        toolbar = ((Toolbar) aHasViews.a_(R.id.toolbar));
        ensureStoragePermission();
    }

    private void readIntentExtras() {
        Bundle bundle_ = getIntent().getExtras();
        // Missing keys leave code and fileName at their previous values.
        if (bundle_!= null) {
            if (bundle_.containsKey("code")) {
                code = ((int) bundle_.getInt("code"));
            }
            if (bundle_.containsKey("fileName")) {
                fileName = bundle_.getString("fileName");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-read so that a new intent's extras replace the old ones.
        readIntentExtras();
    }

}
