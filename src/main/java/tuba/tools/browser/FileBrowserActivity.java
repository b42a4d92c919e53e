/*
 * Activity that hosts the file browser fragment once writing to external storage has been checked.
 * ensureStoragePermission either requests the permission or goes straight to showBrowser. The
 * permission result also leads to showBrowser whatever was granted, so the browser appears even
 * when the permission is refused. showBrowser adds the fragment once and turns the toolbar into a
 * back-navigating action bar. Back presses are offered to the fragment first. code and fileName
 * are forwarded to the fragment; FileBrowserActivity_ fills them from intent extras.
 */
package tuba.tools.browser;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import tuba.tools.HexApp_;
import tuba.tools.R;
import tuba.tools.filechooser.PermissionHelper;
import tuba.tools.ui.BaseActivity;

public class FileBrowserActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * The request code handed to the fragment; it stays 0 when no "code" extra was given.
     */
    int code;

    String fileName;

    /**
     * Set only by markPermissionGranted. HexFileBrowseActivity passes it to destroyAds, where it
     * decides whether the interstitial may show.
     */
    protected boolean permissionGranted;

    public void markPermissionGranted() {
        permissionGranted = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results are not examined; showBrowser runs on the UI thread in every case.
        runOnUiThread(this::showBrowser);
    }

    void ensureStoragePermission() {
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        if (!PermissionHelper.hasPermissions(this, permissions)) {
            PermissionHelper.requestPermissions(this, permissions);
        } else {
            showBrowser();
        }
    }

    void showBrowser() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
        // The fragment is added only when main_layout holds none, so repeated calls or a fragment
        // restored after recreation do not stack a second browser.
        if (fragment == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.main_layout,
                    FileBrowserFragmentInjected.builder().withCode(code).withFileName(fileName).build(), "FileBrowser");
            // State loss is allowed so the commit does not throw if the activity has already saved
            // its state.
            fragmentTransaction.commitAllowingStateLoss();
        }
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        Bundle b = getIntent().getExtras();
        // A "title" extra in the launching intent overrides the default select-file title.
        if (b != null && b.getString("title") != null) {
            toolbar.setTitle(b.getString("title"));
        } else {
            toolbar.setTitle(R.string.select_file);
        }
        // The toolbar becomes the action bar that shows the fragment's search and add items. It
        // keeps the title set above.
        setSupportActionBar(toolbar);
    }

    private void onNavigationClick(View v) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // The fragment is found by the "FileBrowser" tag it was added under. When it is absent, or
        // navigateUp returns false, the default back behavior runs.
        FileBrowserFragment fp = (FileBrowserFragment) getSupportFragmentManager().findFragmentByTag("FileBrowser");

        if (fp == null || !fp.navigateUp()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A screen-view hit is sent each time the activity starts.
        HexApp_.getInstance().sendScreenView("FileBrowserActivity");
    }
}
