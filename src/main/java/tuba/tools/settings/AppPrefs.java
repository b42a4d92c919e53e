package tuba.tools.settings;

import android.content.Context;

import org.androidannotations.api.prefs.d;
import org.androidannotations.api.prefs.e;

public final class AppPrefs
    extends d {


    public AppPrefs(Context context) {
        // A private file, separate from the default preferences that hold "root_access" and
        // "is_root".
        super(context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE));
    }

    public e getCurrentPath() {
        return a("currentPath", "/");
    }

    public org.androidannotations.api.b.b getRootAccess() {
        return a("rootAccess", false);
    }

    public org.androidannotations.api.b.b getSubscriptionPurchased() {
        return a("subscriptionPurchased", false);
    }

}
