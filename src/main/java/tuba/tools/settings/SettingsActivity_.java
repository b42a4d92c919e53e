/*
 * Concrete settings activity that wires up the base class. During onCreate it reads the "code"
 * extra into resultCode before the base onCreate runs. Afterwards it sets the dummy layout, and
 * every setContentView notifies this activity itself; onViewChanged then finds the toolbar and
 * calls setupToolbar. The nested builder puts the code into the launch intent and starts the
 * activity for a result, choosing a fragment, an activity or a plain context to start it from.
 */
package tuba.tools.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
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

public final class SettingsActivity_
    extends SettingsActivity
    implements HasViews, OnViewChangedListener  {

    /**
     * One notifier per activity instance; it carries the view-changed events for this activity
     * only.
     */
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one while injections and the base onCreate
        // run, so registrations in that span attach here. The previous notifier is restored
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        initInjections(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after the notifier swap, so this call fires notifyViewChanged and leads to
        // onViewChanged, where the toolbar is looked up and set up.
        setContentView(R.layout.dummy);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // onViewChanged looks up views through this method.
        return findViewById(id);
    }

    private void initInjections(Bundle savedInstanceState) {
        // Registers with the notifier installed just before, which is this activity's own.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each content change re-runs the toolbar lookup and setupToolbar through onViewChanged;
        // the two other overloads do the same.
        notifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        notifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        notifier.notifyViewChanged(this);
    }

    public static SettingsActivityBuilder newBuilder(Context context) {
        return new SettingsActivityBuilder(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The inherited toolbar field must be filled before setupToolbar uses it.
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        setupToolbar();
    }

    private void injectExtras() {
        Bundle args_ = getIntent().getExtras();
        // When the key is absent, resultCode keeps its previous value, which is 0 at first.
        if ((args_!= null)&&args_ .containsKey("code")) {
            resultCode = args_.getInt("code");
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A new intent re-reads the extra, so its code replaces the old one; an intent without the
        // key keeps the old code.
        injectExtras();
    }

    /**
     * Builds the launch intent for this activity and starts it from the most specific caller it
     * holds.
     */
    public static class SettingsActivityBuilder
        extends org.androidannotations.api.builder.ActivityIntentBuilder<SettingsActivityBuilder> {


        public SettingsActivityBuilder(Context context) {
            super(context, SettingsActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The starting caller is chosen in this order: a support fragment, then a platform
            // fragment, then an Activity, then any other context.
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // The overload that takes an options bundle exists only from Jelly Bean
                        // on, so older versions drop the options.
                        fragment.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // A context that is not an Activity cannot receive a result, so the
                            // activity is started plainly and requestCode is not used.
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        private android.support.v4.app.Fragment supportFragment;

        private Fragment fragment;

        public SettingsActivityBuilder withCode(int code) {
            // For example, withCode(7) stores 7 under "code"; the activity then finishes with
            // result code 7 on back or up.
            return super.extra("code", code);
        }

    }

}
