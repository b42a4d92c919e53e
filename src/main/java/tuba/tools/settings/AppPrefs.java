/*
 * Wraps the private "AppPreferences" shared-preferences file and hands out typed fields over it: a
 * current path that defaults to "/" and two flags that default to false. Each getter builds a new
 * field object over the same file.
 */
package tuba.tools.settings;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class AppPrefs
    extends SharedPreferencesHelper {


    public AppPrefs(Context context) {
        super(context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE));
    }

    public StringPrefField getCurrentPath() {
        return stringField("currentPath", "/");
    }

    public BooleanPrefField getRootAccess() {
        return booleanField("rootAccess", false);
    }

    public BooleanPrefField getSubscriptionPurchased() {
        return booleanField("subscriptionPurchased", false);
    }

}
