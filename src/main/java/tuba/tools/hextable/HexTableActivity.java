/*
 * Hosts a hex editor in which each opened file is a FileBuffer kept by the ProviderManager
 * singleton under its path. A drawer list (filesAdapter) shows those paths, and each path is also
 * the tag of the fragment that shows its table. Opening goes through openTab, which either
 * switches to an existing fragment or loads the buffer in OpenFileTask and adds the path when it
 * finishes. Menu actions start the file browser with request codes 1 to 4, and onActivityResult
 * posts the chosen path back into the matching step. Search and replace, save, and diff save and
 * load each run as a ProgressDialogTask, and buffer state goes into and out of the instance-state
 * bundle alongside the activity's own.
 */
package tuba.tools.hextable;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tuba.tools.HexApp_;
import tuba.tools.R;
import tuba.tools.browser.HexFileBrowseActivity_;
import tuba.tools.filechooser.FileChooserException;
import tuba.tools.filechooser.PermissionHelper;
import tuba.tools.filechooser.ProgressDialogTask;
import tuba.tools.diff.FileBuffer;
import tuba.tools.diff.PlainBlock;
import tuba.tools.diff.ProviderManager;
import tuba.tools.settings.AppPrefs;
import tuba.tools.settings.SettingsActivity_;
import tuba.tools.shell.RootHelper;
import tuba.tools.ui.BaseActivity;
import tuba.tools.ui.FindDialog;
import tuba.tools.ui.HexTable;
import tuba.tools.ui.FindReplaceDialog;
import tuba.tools.ui.JumpDialog;

public class HexTableActivity extends BaseActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback,
        Toolbar.OnMenuItemClickListener, AdapterView.OnItemClickListener {

    /**
     * Preferences; openIntentFile stores the launch file's parent folder as the current browse
     * path.
     */
    public AppPrefs settings;

    /**
     * Drawer holding the list of open files; it is locked closed while no file is open.
     */
    public DrawerLayout drawerLayout;

    /**
     * Drawer list; setupContent binds it to filesAdapter.
     */
    public ListView fileList;

    /**
     * Shown only while no table is showing; showTable and OpenFileTask hide it, and closing the
     * last tab shows it again.
     */
    public View emptyView;

    /**
     * Display paths of open files, in opening order; each entry is also the fragment tag and the
     * ProviderManager key. It stays null until setupContent runs.
     */
    private ArrayAdapter<String> filesAdapter;

    /**
     * Null while the drawer is disabled, so onPostCreate and onConfigurationChanged check it
     * before use.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Created in onCreate; permission and activity results post work through it so that work runs
     * after the callback returns.
     */
    private Handler handler;

    /**
     * Time in milliseconds of the last back press that only showed the exit toast; 0 means there
     * has been none yet.
     */
    private long lastBackPressTime = 0;

    /**
     * Path from the launch intent, kept so it can still be opened after the permission request
     * answers.
     */
    private String pendingFilePath;

    @Override
    protected void onCreate(Bundle bundle) {
        // Buffers are restored from the bundle before super.onCreate, which is where saved
        // fragments are recreated.
        ProviderManager.getInstance().restoreState(bundle);
        super.onCreate(bundle);
        handler = new Handler();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The launch file is retried after any permission answer, granted or not; a failed open
        // shows OpenFileTask's error toast.
        if (!TextUtils.isEmpty(pendingFilePath)) {
            handler.post(this::openPendingFile);
        }
    }

    private void openPendingFile() {
        openTab(pendingFilePath);
    }

    protected void updateToolbarMenu() {
        toolbar.getMenu().clear();
        // The full menu is used only when at least one file is listed; a null or empty adapter
        // gets the reduced menu.
        toolbar.inflateMenu(filesAdapter != null && !filesAdapter.isEmpty() ?
                R.menu.mainmenu : R.menu.mainmenu_no_opened);
        toolbar.setOnMenuItemClickListener(this);
    }

    protected void updateTitle() {
        ArrayList<String> providerNames = ProviderManager.getInstance().getProviderNames();
        // The app name is shown only while no buffer is open; otherwise the title is cleared.
        if (providerNames == null || providerNames.isEmpty()) {
            toolbar.setTitle(R.string.app_name);
        } else {
            toolbar.setTitle(null);
        }
    }

    /**
     * Starts with the drawer locked and re-enables it only if ProviderManager already holds
     * buffers, for example after restoring state. The adapter is built before openIntentFile so
     * that OpenFileTask can add to it.
     */
    public void setupContent() {
        disableDrawer();
        ArrayList<String> names = ProviderManager.getInstance().getProviderNames();
        if (names == null || names.isEmpty()) {
            // A new ArrayList keeps the adapter's list modifiable, so later add and remove calls
            // work.
            names = new ArrayList<>();
        } else {
            emptyView.setVisibility(View.GONE);
            enableDrawer();
        }
        filesAdapter = new ArrayAdapter<>(this, R.layout.drawer_item, R.id.file_name, names);
        fileList.setAdapter(filesAdapter);
        openIntentFile();
        updateTitle();
        updateToolbarMenu();
    }

    /**
     * Takes the path from the launch Uri and clears the intent data, so a later setupContent in
     * this instance does not open the file again.
     */
    private void openIntentFile() {
        Uri data = getIntent().getData();
        if (data != null) {
            try {
                pendingFilePath = data.getPath();
                getIntent().setData(null);
                File file = new File(pendingFilePath);
                // A path with no parent, such as "/", stores "/" as the browse folder.
                if (file.getParent() == null) {
                    settings.getCurrentPath().put("/");
                } else {
                    settings.getCurrentPath().put(file.getParent());
                }
                // Without write access the file waits in pendingFilePath until
                // onRequestPermissionsResult opens it. Any Throwable in this block is swallowed,
                // so launch goes on without the file.
                if (!PermissionHelper.hasPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                    PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                } else {
                    openTab(pendingFilePath);
                }
            } catch (Throwable ignored) {
                // ignored
            }
        }
    }

    public void showOpenFileBrowser() {
        // Request code 1 makes onActivityResult open the chosen file as a tab.
        startFileBrowser(1, null);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the fragment's panel, if it reports that one was open.
        if (getCurrentFragment() != null && getCurrentFragment().closePanelIfOpen()) {
            return;
        }
        // A second press within 3000 ms clears every buffer and exits. Example: presses at t=10000
        // and t=12500 are 2500 ms apart, so the app exits; a next press at t=14000 would be 4000
        // ms apart, so it only shows the toast and resets the time.
        if (System.currentTimeMillis() - lastBackPressTime < 3 * 1000) {
            ProviderManager.getInstance().clear();
            super.onBackPressed();
        } else {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(this, getString(R.string.exit_message), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Each listed path goes under "opened_files"; ProviderManager writes its own state into
        // the same bundle before super saves the fragments.
        ArrayList<String> opennedFiles = new ArrayList<>(filesAdapter.getCount());
        for (int i = 0; i < filesAdapter.getCount(); i++) {
            opennedFiles.add(filesAdapter.getItem(i));
        }
        bundle.putStringArrayList("opened_files", opennedFiles);
        if (toolbar.getTitle() != null) {
            bundle.putString("title", toolbar.getTitle().toString());
        }
        ProviderManager.getInstance().saveState(bundle);
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The tapped file is already listed, so openTab usually just switches fragments.
        openTab(filesAdapter.getItem(pos));
        drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Returns the buffer behind the visible fragment, or null when there is no fragment, when its
     * name is the literal text "null", or when the lookup throws. Because of this, callers only
     * need a null check.
     */
    private FileBuffer getCurrentFile() {
        if (getCurrentFragment() == null) {
            return null;
        }
        String path = getCurrentFragment().getFileName();
        if (path.equals("null")) {
            return null;
        }
        try {
            FileBuffer file = ProviderManager.getInstance().getProvider(path);
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private TableFragment getCurrentFragment() {
        // The visible table lives in the main_layout container, where showTable attaches or
        // replaces fragments.
        return (TableFragment) getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    private HexTable getCurrentTable() {
        // This needs a fragment to be showing; with none, getCurrentFragment returns null and this
        // throws NullPointerException.
        return getCurrentFragment().getHexTable();
    }

    private void disableDrawer() {
        // Removing the icon and nulling the toggle after unregistering it makes the lifecycle
        // hooks skip the toggle until enableDrawer builds a new one.
        toolbar.setNavigationIcon(null);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.removeDrawerListener(drawerToggle);
        drawerToggle = null;
    }

    private void enableDrawer() {
        // The arrow drawable becomes the navigation icon, and tapping it opens or closes the
        // drawer through toggleDrawer.
        toolbar.setNavigationIcon(new android.support.v7.graphics.drawable.DrawerArrowDrawable(this));
        toolbar.setNavigationOnClickListener(this::toggleDrawer);
        fileList.setOnItemClickListener(this);
        fileList.setSelector(R.drawable.selectable_background);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerLayout.removeDrawerListener(drawerToggle);
        // A new toggle is built on every enable and takes the old one's place as the drawer's
        // listener. syncState makes its icon match the drawer's current state.
        drawerToggle = new ActionBarDrawerToggle(
                this, /* host Activity */
                drawerLayout, /* DrawerLayout object */
                R.string.open_drawer,  /* "open drawer" description */
                R.string.close_drawer  /* "close drawer" description */
        ) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    private void toggleDrawer(View view) {
        if (drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
        else
            drawerLayout.openDrawer(Gravity.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (!RootHelper.getInstance().isHasTerminal()) {
                // Starts the root terminal only if one is not already running, with the
                // root-access flag read from a fresh AppPrefs; an IOException is only logged.
                RootHelper.getInstance().startTerminal(this, new AppPrefs(this).getRootAccess().get());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void startFileBrowser(int requestCode, String path) {
        // The request code is passed both as an extra and as the result code, and path prefills
        // the browser's file name; the answer arrives in onActivityResult.
        HexFileBrowseActivity_.intent(this)
                .withCode(requestCode)
                .withFileName(path)
                .startForResult(requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        // The chosen path comes from the "file_name" extra and is null when the result has no data
        // or extras. The response code is not checked, so a cancel with no data makes cases 1 to 3
        // do nothing.
        String defaultValue = data != null && data.getExtras() != null ? data.getExtras().getString("file_name") : null;
        // 1: open file, 2: apply diff, 3: diff target chosen, 4: "save as" target chosen
        switch (requestCode) {
            case 1:
                if (!TextUtils.isEmpty(defaultValue)) {
                    handler.post(() -> openSelectedFile(defaultValue));
                }
                break;
            case 2:
                if (!TextUtils.isEmpty(defaultValue)) {
                    handler.post(() -> loadDiff(defaultValue));
                }
                break;
            case 3:
                if (!TextUtils.isEmpty(defaultValue)) {
                    handler.post(() -> promptLoadDiff(defaultValue));
                }
                break;
            case 4:
                // This runs even when no name came back, so the save dialog shows again with
                // whatever name arrived, possibly null.
                handler.post(() -> promptSaveDiff(defaultValue));
                break;
        }
    }

    private void openSelectedFile(String fileName) {
        openTab(fileName);
    }

    private void loadDiff(String defaultValue) {
        // Applies the edits in the chosen diff file to the current buffer, passing the buffer's
        // path first and the diff path second.
        if (getCurrentFile() != null) {
            new LoadDiffTask().execute(getCurrentFile().getDisplayPath(), defaultValue);
        }
    }

    private void promptLoadDiff(String defaultValue) {
        showLoadDialog(defaultValue);
    }

    private void promptSaveDiff(String defaultValue) {
        showSaveDialog(defaultValue);
    }

    private void openTab(String fileName) {
        // When the buffer is already loaded only the fragment changes; otherwise OpenFileTask
        // loads it and its onPostExecute adds the list entry and shows the table.
        if (ProviderManager.getInstance().hasProvider(fileName)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            showTable(transaction, fileName);
            updateToolbarMenu();
            updateTitle();
        } else {
            new OpenFileTask().execute(fileName);
        }
    }

    private void showTable(FragmentTransaction transaction, String name) {
        // Detaching keeps the old fragment so a later attach can reuse it. A fragment saved under
        // the tag name, such as "/sdcard/a.bin", is reattached; otherwise a new HexTableFragment
        // is created with that tag. commitAllowingStateLoss also lets the change commit when
        // called from posted results.
        TableFragment currentFragment = getCurrentFragment();

        if (currentFragment != null) {
            transaction.detach(currentFragment);
        }
        emptyView.setVisibility(View.GONE);
        TableFragment savedFragment = (TableFragment) getSupportFragmentManager().findFragmentByTag(name);
        if (savedFragment == null) {
            transaction.replace(R.id.main_layout, HexTableFragment.builder()
                    .arg(TableFragment.ARG_FILE_NAME, name).build(), name);
        } else {
            transaction.attach(savedFragment);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * On selecting action bar icons
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (getCurrentFragment() != null) {
            // Any open panel is hidden before each menu action.
            getCurrentFragment().hidePanel();
        }
        switch (item.getItemId()) {
            case R.id.edit_undo:
                FileBuffer file = getCurrentFile();
                if (file != null) {
                    // undo returns the block it changed, or null when nothing was undone; the
                    // block is then marked and scrolled to.
                    PlainBlock range = file.undo();
                    if (range != null) {
                        getCurrentTable().setMarkedSection(range);
                        getCurrentTable().seek(range.getStart());
                    }
                }
                return true;
            case R.id.find:
                if (getCurrentFile() != null) {
                    FindDialog findDialog = FindReplaceDialog.newInstance();
                    // The dialog reports the search bytes and, for replace, the replacement bytes;
                    // startSearch treats null replacement bytes as a plain find.
                    findDialog.setOnActionListener(this::startSearch);
                    findDialog.show(getSupportFragmentManager(), FindDialog.TAG);
                }
                return true;
            case R.id.apply_diff:
                file = getCurrentFile();
                if (file != null) {
                    // With unsaved changes the user must confirm first; Yes goes through
                    // confirmOpenFile to the browser with code 2.
                    if (file.hasChanges()) {
                        new AlertDialog.Builder(this)
                                .setMessage(getString(R.string.unsaved_data_alert))
                                .setPositiveButton(getString(android.R.string.yes), (dialog, which) -> confirmOpenFile(dialog, which))
                                .setNegativeButton(getString(android.R.string.no), null).show();
                    } else {
                        startFileBrowser(2, null);
                    }
                }
                return true;
            case R.id.open_file:
                startFileBrowser(1, null);
                return true;
            case R.id.save_file:
                if (getCurrentFile() != null) {
                    // Running with no argument makes SaveFileTask save in place.
                    new SaveFileTask().execute();
                }
                return true;
            case android.R.id.home:
                if (drawerLayout.isDrawerOpen(Gravity.START))
                    drawerLayout.closeDrawer(Gravity.START);
                else
                    drawerLayout.openDrawer(Gravity.START);
                return true;
            case R.id.save_file_as:
                file = getCurrentFile();
                if (file != null) {
                    // Prefills the current path; confirming runs SaveFileTask with the typed path,
                    // and Browse returns through code 4.
                    showSaveDialog(file.getDisplayPath());
                }
                return true;
            case R.id.save_diff:
                file = getCurrentFile();
                if (file == null) {
                    return true;
                }
                // A diff needs undo history; the default name adds ".diff", e.g.
                // "/sdcard/a.bin.diff", and the dialog's confirm button runs SaveDiffTask.
                if (!file.hasUndo()) {
                    Toast.makeText(this, R.string.no_changes, Toast.LENGTH_LONG).show();
                    return true;
                }
                showLoadDialog(file.getDisplayPath() + ".diff");
                return true;
            case R.id.jump:
                FileBuffer jumpFile = getCurrentFile();
                if (jumpFile != null) {
                    JumpDialog jumpToDialog = JumpDialog.newInstance();
                    // Only the offset bytes are used; length and both flags are ignored by
                    // jumpToOffset.
                    jumpToDialog.setOnActionListener((offset, length, positive, increment) -> jumpToOffset(jumpFile, offset, length, positive, increment));
                    jumpToDialog.show(getSupportFragmentManager(), FindDialog.TAG);
                }
                return true;
            case R.id.close_tab:
                TableFragment currentFragment = getCurrentFragment();
                if (currentFragment == null) {
                    return true;
                }
                // The buffer, the list entry and the fragment are all removed. With none left the
                // empty state returns; otherwise the same transaction shows the last listed file,
                // because the loop body runs only once, and showTable commits it.
                String name = currentFragment.getFileName();
                ProviderManager.getInstance().removeProvider(name);
                filesAdapter.remove(name);
                filesAdapter.notifyDataSetChanged();
                FragmentTransaction transaction = getSupportFragmentManager()
                        .beginTransaction()
                        .remove(currentFragment);
                if (filesAdapter.getCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    disableDrawer();
                    transaction.commitAllowingStateLoss();
                    updateToolbarMenu();
                    updateTitle();
                } else for (int i = filesAdapter.getCount() - 1; i >= 0; i--) {
                    showTable(transaction, filesAdapter.getItem(filesAdapter.getCount() - 1));
                    break;
                }
                return true;
            case R.id.settings:
                // onActivityResult has no case for request code 5, so the settings result is
                // ignored.
                SettingsActivity_.newBuilder(this).withCode(5).startForResult(5);
                return true;
            default:
                return false;
        }
    }

    private void startSearch(byte[] bytes, byte[] replaceBytes, boolean backward, boolean replaceAll) {
        // replaceBytes is null for a plain find; SearchTask takes its start offset from the table
        // when it is built.
        new SearchTask(backward, replaceAll, bytes, replaceBytes).execute();
    }

    private void confirmOpenFile(DialogInterface dialog, int which) {
        // Yes on the unsaved-changes alert goes on to choosing a diff file with code 2.
        startFileBrowser(2, null);
    }

    private void jumpToOffset(FileBuffer file, byte[] offsetBytes,
                              byte[] length, @SuppressWarnings("unused") boolean positive,
                              @SuppressWarnings("unused") boolean increment) {
        // The bytes are read as an unsigned big-endian number, e.g. {0x12, 0x34} gives 0x1234 =
        // 4660; longValue keeps only the low 64 bits, so larger values can come out negative and
        // are rejected.
        long offset = new BigInteger(1, offsetBytes).longValue();
        // Valid offsets run from 0 to size inclusive, so an offset equal to the file size is
        // accepted; the empty block [offset, offset] marks the cursor position.
        if (offset < 0 || offset > file.size()) {
            Toast.makeText(HexTableActivity.this, String.format(getString(R.string.file_size_limit), file.size()),
                    Toast.LENGTH_SHORT).show();
        } else {
            getCurrentTable().setMarkedSection(new PlainBlock(offset, offset));
            getCurrentTable().seek(offset);
        }
    }

    /**
     * Confirm runs SaveDiffTask from the current buffer to the typed path. Browse opens the
     * browser with code 3 and this name, and the result shows this dialog again through
     * promptLoadDiff.
     */
    private void showLoadDialog(String name) {
        Bundle args = new Bundle();
        args.putString("SelectFileDialog.file_name", name);
        final SelectFileDialog fileDialog = new SelectFileDialog();
        fileDialog.setArguments(args);
        fileDialog.setPositiveListener(
                (dialog, which) -> onLoadDiffConfirmed(fileDialog, dialog, which));
        fileDialog.setBrowseListener((dialog, which) -> HexTableActivity.this.onLoadDiffBrowse(name, dialog, which));
        fileDialog.show(getSupportFragmentManager(), "SelectFileDialog");
    }

    private void onLoadDiffConfirmed(SelectFileDialog fileDialog, DialogInterface dialog, int which) {
        if (getCurrentFile() != null) {
            new SaveDiffTask().execute(getCurrentFile().getDisplayPath(), fileDialog.getFilePath());
        }
        dialog.dismiss();
    }

    private void onLoadDiffBrowse(String name, DialogInterface dialog, int which) {
        startFileBrowser(3, name);
        dialog.dismiss();
    }

    /**
     * Confirm saves a copy to the typed path through SaveFileTask. Browse uses code 4, whose
     * result shows this dialog again through promptSaveDiff.
     */
    private void showSaveDialog(String name) {
        Bundle args = new Bundle();
        args.putString("SelectFileDialog.file_name", name);
        final SelectFileDialog fileDialog = new SelectFileDialog();
        fileDialog.setArguments(args);
        fileDialog.setPositiveListener(
                (dialog, which) -> onSaveDiffConfirmed(fileDialog, dialog, which));
        fileDialog.setBrowseListener((dialog, which) -> HexTableActivity.this.onSaveDiffBrowse(name, dialog, which));
        fileDialog.show(getSupportFragmentManager(), "SelectFileDialog");
    }

    private void onSaveDiffConfirmed(SelectFileDialog fileDialog, DialogInterface dialog, int which) {
        new SaveFileTask().execute(fileDialog.getFilePath());
        dialog.dismiss();
    }

    private void onSaveDiffBrowse(String name, DialogInterface dialog, int which) {
        startFileBrowser(4, name);
        dialog.dismiss();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports a screen view through the app instance each time the activity starts.
        HexApp_.getInstance().sendScreenView("HexTableActivity");
    }

    /**
     * Loads a buffer for one path in doInBackground and keeps any Throwable in error for
     * onPostExecute to show.
     */
    private class OpenFileTask extends ProgressDialogTask<String, Void, FileBuffer> {

        private Throwable error;

        OpenFileTask() {
            super(HexTableActivity.this, HexTableActivity.this.getString(R.string.file_opening), false);
        }

        @Override
        protected FileBuffer doInBackground(String... args) {
            try {
                return ProviderManager.getInstance().getProvider(args[0]);
            } catch (Throwable e) {
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(FileBuffer buffer) {
            super.onPostExecute(buffer);
            // Once the activity is finishing, no UI is updated.
            if (isFinishing()) {
                return;
            }
            if (buffer != null) {
                String name = buffer.getDisplayPath();
                // A path is added and checked in the list only if it is not listed yet; the drawer
                // is enabled because it was locked while no file was open.
                if (filesAdapter.getPosition(name) < 0) {
                    filesAdapter.add(name);
                    fileList.setItemChecked(filesAdapter.getCount() - 1, true);
                }
                emptyView.setVisibility(View.GONE);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                showTable(transaction, name);
                enableDrawer();
                updateToolbarMenu();
                updateTitle();
            } else {
                // A null buffer means getProvider threw, and its message is shown after the fixed
                // text.
                String errorMessage = getString(R.string.cant_open_file) + ":\n" + error.getMessage();
                Toast.makeText(HexTableActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }

    }


    private class SaveFileTask extends ProgressDialogTask<String, Integer, Map<String, String>> {
        /**
         * The target buffer is captured when the task is created, so a tab switch during the save
         * does not change it.
         */
        FileBuffer hexFile = getCurrentFile();

        SaveFileTask() {
            super(HexTableActivity.this, HexTableActivity.this.getString(R.string.saving_process), true);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (hexFile != null) {
                hexFile.commit();
                Toast.makeText(HexTableActivity.this, getString(R.string.save_cancelled), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Map<String, String> doInBackground(String... fileName) {
            String fn = null;
            // Exactly one argument is a target path; no argument means save in place.
            if (fileName.length == 1) {
                fn = fileName[0];
            }
            // Progress percentages from the buffer are forwarded to publishProgress.
            hexFile.setListener(percent -> publishProgress(percent));
            Map<String, String> result = new HashMap<>();
            try {
                // The same path or no path saves in place; any other path copies the buffer,
                // writes the copy to the new file and closes it.
                if (fn == null || fn.equals(hexFile.getDisplayPath())) {
                    hexFile.save();
                } else {
                    try {
                        FileBuffer dstFile = new FileBuffer(hexFile);
                        dstFile.saveAs(new File(fn));
                        dstFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        result.put("error", e.getMessage());
                    }
                }
                // "file_name" is also put after an IOException, so the map can hold both keys;
                // onPostExecute checks "error" first.
                result.put("file_name", fn);

            } catch (FileChooserException e) {
                e.printStackTrace();
                result.put("error", e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            if (result.containsKey("error")) {
                Toast.makeText(HexTableActivity.this, getString(R.string.file_not_saved) + ":\n" + result.get("error"),
                        Toast.LENGTH_SHORT).show();
            } else if (result.containsKey("file_name")) {
                String filePath = result.get("file_name");
                // A null path means an in-place save, so the toast has no path; a different path
                // is opened as a new tab.
                if (filePath == null) {
                    Toast.makeText(HexTableActivity.this, getString(R.string.file_saved), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(HexTableActivity.this, getString(R.string.file_saved) + ":\n" + filePath,
                            Toast.LENGTH_SHORT).show();
                    if (!filePath.equals(getCurrentFile().getDisplayPath())) { // XXX file was saved to other location
                        openTab(filePath);
                    }
                }
            } else {
                // doInBackground puts at least one of the two keys on every path, so this branch
                // is reached only if that changes.
                throw new IllegalStateException("We got a problem here!");
            }
        }
    }

    private class SearchTask extends ProgressDialogTask<Void, Void, PlainBlock> {

        /**
         * Taken from the table's data pointer when the task is built, before doInBackground runs.
         */
        private final long searchOffset;
        private final byte[] searchBytes;
        private final byte[] replaceBytes;
        private final boolean backward;
        private final boolean replaceAll;
        /**
         * Volatile because the loop in doInBackground writes it while showDialog and onPostExecute
         * read it.
         */
        private volatile int replacedCount;

        SearchTask(boolean backward, boolean replaceAll, byte[] searchBytes, byte[] replaceBytes) {
            super(HexTableActivity.this,
                    HexTableActivity.this.getString(replaceBytes == null ? R.string.search : R.string.replace), false);
            this.searchBytes = searchBytes;
            this.replaceBytes = replaceBytes;
            this.backward = backward;
            this.replaceAll = replaceAll;
            this.searchOffset = getCurrentFragment().getHexTable().getDataPointer();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            TableFragment fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.getHexTable().flushProvider();
            }
        }

        @Override
        protected PlainBlock doInBackground(Void... dummy) {
            // Without replacement bytes this is a find that returns the found block or null.
            if (replaceBytes == null) {
                TableFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    return fragment.searchBytes(searchOffset, searchBytes, backward);
                }
            } else {
                // Replace all replaces every match. Each pass restarts from the end
                // of the last replaced block until no match remains. It then returns null, and
                // onPostExecute reports replacedCount instead.
                if (replaceAll) {
                    PlainBlock range = null;
                    do {
                        long offset = range == null ? searchOffset : range.getEnd(); // absolute offset to start from
                        TableFragment fragment = getCurrentFragment();
                        if (fragment != null) {
                            range = fragment.searchAndReplace(offset, searchBytes, replaceBytes, backward);
                        }
                        if (range != null) {
                            // After each replacement the progress message shows the running count,
                            // e.g. 3 after the third.
                            runOnUiThread(this::showDialog);
                            replacedCount++;
                        }
                    } while (range != null);
                } else {
                    TableFragment fragment = getCurrentFragment();
                    if (fragment != null) {
                        // A single replace returns the replaced block, which onPostExecute marks
                        // and seeks to.
                        return fragment.searchAndReplace(searchOffset, searchBytes, replaceBytes, backward);
                    }
                }
            }
            return null;
        }

        private void showDialog() {
            setMessage(String.format(getString(R.string.replaced_occurences), replacedCount));
        }

        @Override
        protected void onPostExecute(PlainBlock range) {
            super.onPostExecute(range);
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Replace-all with at least one replacement shows the count. Any found block shows its
            // start in hex, e.g. 4096 as "#1000", and is then marked; replace-all with no match
            // falls through to "not found".
            if (range == null && replaceAll && replacedCount > 0) {
                Toast.makeText(activity, String.format(getString(R.string.made_replaces), replacedCount),
                        Toast.LENGTH_SHORT).show();
            } else if (range != null) {
                Toast.makeText(activity, activity.getString(R.string.find_at) + " : (#" + Long.toHexString(range.getStart()) + ")",
                        Toast.LENGTH_SHORT).show();

                TableFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    final HexTable table = fragment.getHexTable();
                    // Posting to the table makes the mark and seek run on the view's message
                    // queue.
                    table.post(() -> {
                        table.setMarkedSection(range);
                        table.seek(range.getStart());
                    });
                }
            } else {
                Toast.makeText(activity, R.string.not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes the buffer's edits to a diff file: argument 0 is the open buffer's path and argument
     * 1 is the target file. A failed lookup is logged and reported as file_not_opened.
     */
    private class SaveDiffTask extends ProgressDialogTask<String, Void, Map<String, String>> {

        SaveDiffTask() {
            super(HexTableActivity.this, HexTableActivity.this.getString(R.string.saving_process), false);
        }

        @Override
        protected Map<String, String> doInBackground(String... list) {
            String srcFileName = list[0];
            String dstFileName = list[1];

            FileBuffer fileBuffer = null;
            try {
                fileBuffer = ProviderManager.getInstance().getProvider(srcFileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Map<String, String> result = new HashMap<>();
            if (fileBuffer != null) {
                try {
                    fileBuffer.saveEdits(new File(dstFileName));
                    result.put("file_name", dstFileName);
                } catch (FileChooserException e) {
                    result.put("error", e.getMessage());
                }
            } else {
                result.put("error", getString(R.string.file_not_opened));
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            if (result.containsKey("error")) {
                Toast.makeText(activity, activity.getString(R.string.error) + " : " + result.get("error"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, activity.getString(R.string.file_saved) + " : " + result.get("file_name"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reads a diff file into a buffer: argument 0 is the open buffer's path and argument 1 is the
     * diff file passed to loadEdits. On success the table is redrawn.
     */
    private class LoadDiffTask extends ProgressDialogTask<String, Void, Map<String, String>> {

        LoadDiffTask() {
            super(HexTableActivity.this, HexTableActivity.this.getString(R.string.loading_process), false);
        }

        @Override
        protected Map<String, String> doInBackground(String... list) {
            String srcFileName = list[0];
            String dstFileName = list[1];
            Map<String, String> result = new HashMap<>();

            FileBuffer fileBuffer = null;
            try {
                fileBuffer = ProviderManager.getInstance().getProvider(srcFileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fileBuffer != null) {
                try {
                    fileBuffer.loadEdits(new File(dstFileName));
                    result.put("file_name", dstFileName);
                } catch (FileChooserException e) {
                    e.printStackTrace();
                    result.put("error", e.getMessage());
                }
            } else {
                result.put("error", getString(R.string.file_not_opened));
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            if (result.containsKey("error")) {
                Toast.makeText(activity, activity.getString(R.string.error) + " : " + result.get("error"), Toast.LENGTH_LONG).show();
            } else {
                // This needs a fragment to still be showing when the task ends; invalidate redraws
                // the table with the loaded edits.
                getCurrentFragment().getHexTable().invalidate();
                Toast.makeText(activity, activity.getString(R.string.diff_loaded) + " : " + result.get("file_name"), Toast.LENGTH_LONG).show();
            }
        }
    }
}
