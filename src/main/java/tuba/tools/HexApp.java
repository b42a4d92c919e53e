/*
 * Application subclass that starts Crashlytics crash reporting through Fabric and builds one
 * Google Analytics tracker. It then offers helpers that send timing, event, screen-view and
 * non-fatal exception hits through that tracker. The tracker field is static, so it is shared by
 * every instance. onCreate builds it before any send runs, and the send methods read the field
 * directly, so getTracker must have run before they are called.
 */
package tuba.tools;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class HexApp extends Application {
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        getTracker();
    }

    /**
     * The tracker is created from the global_tracker XML configuration on the first call, and
     * later calls return the same instance.
     */
    public Tracker getTracker() {
        if (tracker == null) {
            final GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    /**
     * The name goes into the timing variable field and milliSeconds into the value. A null label
     * is left unset instead of being sent.
     */
    public void sendTiming(final String category, final String name, final String label, final long milliSeconds) {
        final HitBuilders.TimingBuilder tb = new HitBuilders.TimingBuilder()
                .setCategory(category)
                .setValue(milliSeconds)
                .setVariable(name);

        if (label != null) {
            tb.setLabel(label);
        }
        tracker.send(tb.build());
    }

    public void sendEvent(final String category, final String action, final String label) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public void sendScreenView(final String name) {
        // The screen name is stored on the tracker itself, so later hits also carry it until
        // another screen view replaces it.
        tracker.setScreenName(name);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The description is built from the current thread's name and the exception, and each hit is
     * marked non-fatal.
     */
    public void sendException(Exception ex) {
        final StandardExceptionParser parser = new StandardExceptionParser(this, null);
        tracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(parser.getDescription(Thread.currentThread().getName(), ex))
                .setFatal(false)
                .build());
    }
}
