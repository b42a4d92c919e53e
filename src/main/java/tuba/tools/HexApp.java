package tuba.tools;

import a.a.a.a.c;

import android.app.Application;
import android.content.Context;

import com.a.a.f;
import com.google.android.gms.analytics.d;
import com.google.android.gms.analytics.g;

public class HexApp extends Application {
    /**
     * Static, so one tracker is shared per process and built at most once.
     */
    private static g tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        c.a(this, new f());
        // Created here so the send methods below, which use tracker directly, never see null.
        getTracker();
    }

    public g getTracker() {
        if (tracker == null) {
            final com.google.android.gms.analytics.c analytics = com.google.android.gms.analytics.c.a((Context) this);
            tracker = analytics.a(R.xml.global_tracker);
        }
        return tracker;
    }

    public void sendTiming(final String category, final String name, final String label, final long milliSeconds) {
        final d.e tb = new d.e()
                .b(category)
                .a(milliSeconds)
                .a(name);

        // The label is optional for timings. Events pass theirs through even when it is null.
        if (label != null) {
            tb.c(label);
        }
        tracker.a(tb.a());
    }

    public void sendEvent(final String category, final String action, final String label) {
        tracker.a(new d.b()
                .a(category)
                .b(action)
                .c(label)
                .a());
    }

    public void sendScreenView(final String name) {
        tracker.a(name);
        tracker.a(new d.a_2().a());
    }

    public void sendException(Exception ex) {
        final com.google.android.gms.analytics.f parser = new com.google.android.gms.analytics.f(this, null);
        tracker.a(new d.c()
                .a(parser.a(Thread.currentThread().getName(), ex))
                .a(false)
                .a());
    }
}
