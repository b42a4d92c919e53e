/*
 * Shows the preference screen and keeps its "root_access" checkbox in step with the root flag in
 * AppPrefs. syncRootAccessPreference copies the stored flag into the default shared preferences
 * under "root_access". A later change to that key reaches applyRootAccess. applyRootAccess
 * disables the checkbox and restarts RootHelper's shell in root or plain mode. It then either
 * stores the new value or unchecks the box and shows a toast, and finally enables the checkbox
 * again. appPrefs is not created here, so a subclass must assign it before the sync or any change
 * handler runs.
 */
package tuba.tools.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import tuba.tools.R;
import tuba.tools.shell.RootHelper;

public class RootAccessFragment extends com.github.machinarius.preferencefragment.PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Assigned by the subclass; every read and write of the stored root flag goes through it.
     */
    AppPrefs appPrefs;

    CheckBoxPreference rootAccessPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Registered here and removed in onDestroy, so change callbacks reach this fragment for
        // its whole life between the two.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // The cast holds only if the preferences XML declares "root_access" as a checkbox
        // preference.
        rootAccessPreference = ((CheckBoxPreference) getPreferenceScreen().findPreference("root_access"));

    }

    void syncRootAccessPreference(){
        // commit writes synchronously, so the checkbox shows the stored flag as soon as the screen
        // reads its value.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("root_access", appPrefs.getRootAccess().get()).commit();
    }

    @Override
    public void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the checkbox key starts a shell change; a missing value is read as false.
        if("root_access".equals(key)){
            applyRootAccess(sharedPreferences.getBoolean(key, false));
        }

    }

    /**
     * For example, ticking the box calls startTerminal(true). If no su shell starts, the
     * IOException leads to showError, which unticks the box and stores false. The checkbox is
     * re-enabled on both paths.
     */
    public void applyRootAccess(boolean enabled) {
        disablePreference();
        try {
            RootHelper.getInstance().startTerminal(getActivity(), enabled);
            setCheckedAndSave(enabled);
        } catch (Exception e) {
            showError(e);
        }
        enablePreference();
    }

    public void disablePreference() {
        // The activity check keeps these UI calls from touching a screen that is gone or
        // finishing, since they can run after the shell change completes.
        if (getActivity() != null && !getActivity().isFinishing())
            rootAccessPreference.setEnabled(false);
    }

    public void enablePreference() {
        if (getActivity() != null && !getActivity().isFinishing())
            rootAccessPreference.setEnabled(true);
    }

    public void setCheckedAndSave(boolean checked) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            rootAccessPreference.setChecked(checked);
            // Saving to AppPrefs is what lets the next sync restore the checkbox when the screen
            // is created again.
            appPrefs.getRootAccess().put(checked);
        }
    }

    public void showError(Exception e) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            rootAccessPreference.setChecked(false);
            // The toast joins the resource string and the exception message; a message of null
            // shows up as the text "null".
            Toast.makeText(getActivity(), getString(R.string.cant_change_shell) + " : " + e.getMessage(), Toast.LENGTH_LONG).show();
            // Stores false so the next sync shows the box unchecked, matching the failed state.
            appPrefs.getRootAccess().put(false);
        }
    }

}
