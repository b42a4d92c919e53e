/*
 * Subclass of HexTableActivity that wires the hex screen through the AndroidAnnotations view API.
 * onCreate assigns settings and registers this activity on its own notifier, then sets the
 * activity_hex layout. Each setContentView variant fires that notifier, which calls onViewChanged
 * to bind the toolbar, drawer, file list and empty view and then run setupContent. IntentBuilder_
 * starts the activity from any context, and asks for a result only when that context is an
 * activity.
 */
package tuba.tools.hextable;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import tuba.tools.R;
import tuba.tools.settings.AppPrefs;

public final class HexActivity_
    extends HexTableActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier that belongs to this activity alone; setUpInjection registers onViewChanged on it,
     * so setting the content view reaches only this listener.
     */
    private final OnViewChangedNotifier viewScope = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view scope is current while setUpInjection registers this activity. Afterwards the
        // earlier scope is put back.
        OnViewChangedNotifier previousViewInjectionScope = OnViewChangedNotifier.replaceNotifier(viewScope);
        // Runs while viewScope is the current notifier, so the registration lands on it and not on
        // an enclosing scope; settings are assigned before super.onCreate runs.
        setUpInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewInjectionScope);
        // Runs after the earlier notifier is back in place, but the overrides below call viewScope
        // directly, so the view binding still happens.
        setContentView(R.layout.activity_hex);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void setUpInjection(Bundle savedInstanceState) {
        settings = new AppPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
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

    /**
     * Returns a builder whose intent targets HexActivity_.
     */
    public static HexActivity_.IntentBuilder_ intent(Context context) {
        return new HexActivity_.IntentBuilder_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Every view is bound before setupContent, which uses them all.
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        drawerLayout = hasViews.internalFindViewById(R.id.drawer_layout);
        fileList = hasViews.internalFindViewById(R.id.file_list);
        emptyView = hasViews.internalFindViewById(R.id.empty_view);
        setupContent();
    }

    public static class IntentBuilder_
        extends org.androidannotations.api.builder.ActivityIntentBuilder<HexActivity_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, HexActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Only an activity context can receive a result, so it starts through ActivityCompat
            // with requestCode; any other context drops requestCode and makes a plain start.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                // The options bundle is passed only on API 16 and later, the first level whose
                // startActivity accepts one.
                if (Build.VERSION.SDK_INT >= 16) {
                    context.startActivity(intent, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }
    }

}
