/*
 * Hosts the settings fragment under a toolbar and hands resultCode back to the activity that
 * started it. The subclass fills resultCode from the "code" extra and calls setupToolbar once the
 * layout supplies the toolbar. The back arrow, the home item and the back key all finish through
 * the same result path.
 */
package tuba.tools.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import tuba.tools.HexApp_;
import tuba.tools.R;
import tuba.tools.ui.BaseActivity;

public class SettingsActivity extends BaseActivity {

    /**
     * Stays 0, the value of Activity.RESULT_CANCELED, unless the "code" extra supplies another
     * number.
     */
    int resultCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set, and the subclass sets
        // its layout only after this returns.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    /**
     * Needs the inherited toolbar to be assigned already; the subclass calls this from its
     * view-changed callback.
     */
    void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(R.string.settings_string);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        // After a configuration change the fragment manager restores the old fragment, so adding
        // only when the container is empty avoids a second copy.
        if(getSupportFragmentManager().findFragmentById(R.id.content) == null){
            getSupportFragmentManager().beginTransaction().replace(R.id.content, SettingsFragment.newInstance().build()).commit();
        }
    }

    private void onNavigationClick(View v) {
        finishWithResult();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finishWithResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void finishWithResult() {
        // The intent carries no data; the caller receives only the code.
        Intent i = new Intent();
        setResult(resultCode, i);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set before anything finishes, since finish hands on the result it holds.
        finishWithResult();
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen view is reported under the name "PreferencesActivity" rather than this
        // class's name.
        HexApp_.getInstance().sendScreenView("PreferencesActivity");
    }
}
