/*
 * Subclass that wires HexFileBrowseActivity up. Before the superclass onCreate runs, it creates
 * the preferences and the ad controller, reads the code and fileName extras, and registers a local
 * receiver for the buy-subscription broadcast that GifPromo sends. After the layout is set,
 * onViewChanged finds the toolbar and the banner container, starts the permission check and shows
 * the ads. The receiver stays registered from onCreate until onDestroy. IntentBuilder_ builds the
 * launching intent with extras under the same keys readIntentExtras reads.
 */
package tuba.tools.browser;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import tuba.tools.R;
import tuba.tools.ads.DefaultAdController;
import tuba.tools.settings.AppPrefs;

public final class HexFileBrowseActivity_
    extends HexFileBrowseActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier viewScope = new OnViewChangedNotifier();
    private final IntentFilter intentFilter = new IntentFilter();
    /**
     * A tap on the promo arrives here as a local broadcast and starts the ad-free purchase.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            HexFileBrowseActivity_.this.purchaseAdFree();
        }

    }
    ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousViewInjectionScope = OnViewChangedNotifier.replaceNotifier(viewScope);
        // settings and adController are created here, before the superclass onCreate, so they
        // already exist when the views appear and refreshAds uses them.
        setUpInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewInjectionScope);
        setContentView(R.layout.activity_file_browse);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void setUpInjection(Bundle savedInstanceState) {
        // AppPrefs is created before DefaultAdController, which builds its own AppPrefs
        // internally; both are given this activity as context.
        settings = new AppPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        adController = DefaultAdController.create(this);
        readIntentExtras();
        // The action string must match the one GifPromo broadcasts, or promo taps are never
        // received.
        intentFilter.addAction("tuba.tools.BUY_SUBSCRIPTION");
        // Registering through LocalBroadcastManager delivers only broadcasts sent inside this
        // app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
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
     * Entry point for starting this activity with typed extras through IntentBuilder_.
     */
    public static HexFileBrowseActivity_.IntentBuilder_ intent(Context context) {
        return new HexFileBrowseActivity_.IntentBuilder_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        // bannerContainer has to be assigned before refreshAds, because showBanner adds the ad
        // view into it.
        bannerContainer = hasViews.internalFindViewById(R.id.banner_container);
        ensureStoragePermission();
        // Ads are shown once the layout exists, alongside the permission check.
        refreshAds();
    }

    private void readIntentExtras() {
        Bundle bundle_ = getIntent().getExtras();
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
        readIntentExtras();
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the superclass tears down, so no purchase broadcast
        // reaches an activity that is being destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    public static class IntentBuilder_
        extends org.androidannotations.api.builder.ActivityIntentBuilder<HexFileBrowseActivity_.IntentBuilder_>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public IntentBuilder_(Context context) {
            super(context, HexFileBrowseActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode_) {
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode_);
            } else {
                if (fragment!= null) {
                    // Launch options are passed only from API 16, where startActivityForResult
                    // accepts a Bundle.
                    if (Build.VERSION.SDK_INT >= 16) {
                        fragment.startActivityForResult(intent, requestCode_, lastOptions);
                    } else {
                        fragment.startActivityForResult(intent, requestCode_);
                    }
                } else {
                    if (context instanceof Activity) {
                        // ActivityCompat chooses between the option-taking and the plain start for
                        // the running API level.
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode_, lastOptions);
                    } else {
                        // A non-Activity context cannot receive a result, so requestCode_ is not
                        // used in this branch.
                        if (Build.VERSION.SDK_INT >= 16) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * The "code" key matches what readIntentExtras reads into the code field.
         */
        public HexFileBrowseActivity_.IntentBuilder_ withCode(int code) {
            return super.extra("code", code);
        }

        /**
         * The "fileName" key matches what readIntentExtras reads into the fileName field.
         */
        public HexFileBrowseActivity_.IntentBuilder_ withFileName(String fileName) {
            return super.extra("fileName", fileName);
        }

    }

}
