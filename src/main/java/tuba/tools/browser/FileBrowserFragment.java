/*
 * Shows a browsable list of the folders and files under a path, read through RootHelper, and hands
 * the chosen file path back to a target fragment or to the hosting activity. setUpViews picks the
 * start path from the stored preference or storageRoot, makes sure RootHelper has a terminal, and
 * loads the first listing. loadDirectory builds and sorts FileItem entries and passes them to
 * displayFiles, which swaps in a new FileListAdapter. Tapping a folder or calling navigateUp loads
 * another listing, while tapping a file or confirming a new file name ends in returnFile; settings
 * and pathLabel must be assigned before setUpViews runs.
 */
package tuba.tools.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tuba.tools.R;
import tuba.tools.filechooser.ByteUtils;
import tuba.tools.filechooser.FileComparator;
import tuba.tools.filechooser.FileItem;
import tuba.tools.filechooser.FileListAdapter;
import tuba.tools.settings.AppPrefs;
import tuba.tools.shell.RootHelper;

public class FileBrowserFragment extends ListFragment {
    // Home directory of the external storage
    static String storageRoot;
    // a handler to return result, via fragmenttransaction
    private static final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String fileName = msg.getData().getString("file_name");
            FileSelectionListener activity = (FileSelectionListener) msg.obj;
            activity.onFileSelected(fileName, msg.arg1);
        }
    };
    TextView pathLabel;
    AppPrefs settings;
    /**
     * Passed to setResult when the path is returned as an activity result.
     */
    int resultCode;
    /**
     * Prefilled into the name field of the create dialog; null leaves it empty.
     */
    String defaultFileName;
    /**
     * Kept so onPause and onListItemClick can collapse the search action view.
     */
    private Menu menu;
    private PopupWindow popupWindow;
    /**
     * Full, unfiltered listing last displayed; navigateUp scans it for the parent entry.
     */
    private ArrayList<FileItem> fileItems;
    /**
     * navigateUp returns false while currentPath equals this start path, so Back leaves from the
     * first folder.
     */
    private String lastLoadedPath;
    // Stores current path of application
    private volatile String currentPath = storageRoot;
    /**
     * Added to the search field when it expands and removed when it collapses; each text change
     * re-filters the adapter, and nothing happens before a listing exists.
     */
    private TextWatcher filterWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // filter your list from your input
            FileListAdapter adapter = (FileListAdapter) getListAdapter();
            if (adapter != null) {
                adapter.getFilter().filter(s);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }
    };

    @SuppressLint("SdCardPath")
    public FileBrowserFragment() {
        try {
            storageRoot = Environment.getExternalStorageDirectory().getPath();
        } catch (Throwable e) {
            // Any failure of the Environment lookup falls back to this fixed path.
            storageRoot = "/sdcard";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The retained instance keeps currentPath, fileItems and the adapter across configuration
        // changes, so setUpViews on a rebuilt view skips reloading.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.file_choiser, container, false);
        if (rootView != null) {
            ViewGroup v = rootView.findViewById(R.id.container);
            // The container receives ListFragment's own list view, which keeps setListShown and
            // setEmptyText working.
            v.addView(super.onCreateView(inflater, container, savedInstanceState));
        }
        return rootView;
    }

    /**
     * Runs once per created view. An empty stored path, as on first use, gives storageRoot.
     */
    public void setUpViews() {
        currentPath = settings.getCurrentPath().get();
        if (TextUtils.isEmpty(currentPath)) {
            currentPath = storageRoot;
        }
        try {
            // A terminal is started with the stored root-access flag only when none exists; an
            // IOException is only logged.
            if (!RootHelper.getInstance().isHasTerminal()) {
                RootHelper.getInstance().startTerminal(getActivity(), settings.getRootAccess().get());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        //Long click on item for showing a popup
        getListView().setOnItemLongClickListener((parent, view, position, id) -> FileBrowserFragment.this.showItemPopup(parent, view, position, id));
        // Text shown when the directory is empty
        setEmptyText(getString(R.string.no_data));
        pathLabel.setText(" > " + currentPath);
        lastLoadedPath = currentPath;
        // An existing adapter means a retained listing, so only the label is refreshed.
        if (getListAdapter() == null)
            loadDirectory(currentPath);
    }

    /**
     * Function to show our popup which shows complete path of clicked file
     */
    private boolean showItemPopup(AdapterView parent, View mAnchorView, int position, long id) {
        // Close a popup that is still open
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View popup = inflater.inflate(R.layout.popup, null);

        // Set the needed text for the popup (path of clicked file)
        TextView iv = popup.findViewById(R.id.popupText);
        // position indexes the adapter's current, possibly filtered items, not fileItems.
        FileItem fe = (FileItem) getListAdapter().getItem(position);
        String path = fe.getPath();
        iv.setText(path);

        popupWindow = new PopupWindow(popup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        // Outside touches are enabled together with a background drawable; the interceptor below
        // closes the popup on any touch.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setTouchInterceptor((v, event) -> {
            return FileBrowserFragment.this.onPopupTouch(v, event);
        });
        // Show the popup below the clicked item
        popupWindow.showAsDropDown(mAnchorView, (int) ByteUtils.dpToPx(16, getActivity()), (int) ByteUtils.dpToPx(-70, getActivity()));

        // Returning true consumes the long click, so onListItemClick does not also fire.
        return true;
    }

    /* Dismiss the popup on any touch */
    private boolean onPopupTouch(View v, MotionEvent event) {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        // Consuming the event keeps it from reaching the popup's content.
        return true;
    }

    /**
     * The flag goes straight to setListShown, so false shows the progress indicator and true the
     * list; skipped once no activity is attached.
     */
    public void setLoading(boolean enabled) {
        if (getActivity() != null)
            setListShown(enabled);

    }

    /**
     * Example: loading "/sdcard/Download" adds a ROOT_FILE entry for "/" and a PARENT_FILE entry
     * for "/sdcard" to the listed files, then sorts all with FileComparator; loading "/" adds
     * neither entry.
     */
    void loadDirectory(String newDirectory) {
        setLoading(false);
        String oldPath = currentPath;
        ArrayList<FileItem> files = new ArrayList<>();
        try {
            List<File> arrayList = RootHelper.getInstance().listFiles(getActivity(), newDirectory);
            // currentPath changes only after the listing succeeds, and the preference is written
            // after that, so a path whose listing fails is never stored.
            currentPath = newDirectory;

            if (!currentPath.equals("/")) {
                FileItem fe = new FileItem("/", FileItem.EntryType.ROOT_FILE);
                files.add(fe);
                fe = new FileItem(new File(currentPath).getParent(), FileItem.EntryType.PARENT_FILE);
                files.add(fe);
            }
            // Update settings
            settings.getCurrentPath().put(currentPath);

            for (File file : arrayList) {
                FileItem fe = new FileItem(file);
                files.add(fe);
            }
            Collections.sort(files, new FileComparator());
            displayFiles(files);
        } catch (Throwable e) {
            e.printStackTrace();

            // showError shows the list again so the progress indicator does not stay up.
            showError(e.getMessage());

            // undo path change, load again
            if (oldPath.equals(newDirectory))
                currentPath = storageRoot;
            else
                currentPath = oldPath;
            // When the current path itself failed, the retry goes to storageRoot. Otherwise it
            // returns to the previous path. A path is not retried right after it failed, so a
            // failing storageRoot ends here.
            if (!currentPath.equals(newDirectory))
                loadDirectory(currentPath);
        }
    }

    void showError(String message) {
        if (getActivity() == null)
            return;
        setListShown(true);
        // Show warning about a bad path
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    void displayFiles(ArrayList<FileItem> files) {
        if (getActivity() == null)
            return;
        setListShown(true);
        // Kept whole for navigateUp, independent of any filter on the adapter.
        this.fileItems = files;
        pathLabel.setText(" > " + currentPath);

        // A new adapter per listing starts unfiltered.
        setListAdapter(new FileListAdapter(getActivity(), files));
    }

    /**
     * Returns true after starting the parent load. Returns false, so Back leaves, when nothing is
     * loaded, when still at the start directory, or when the list has no parent entry, as at "/".
     */
    public boolean navigateUp() {
        // fileItems is set along with the adapter, so a non-null adapter means the scan below has
        // a list.
        FileListAdapter fla = (FileListAdapter) getListAdapter();
        if (fla == null || currentPath.equals(lastLoadedPath))
            return false;
        // Navigate to parent directory
        for (FileItem fe : fileItems) {
            // loadDirectory adds a parent entry for every path except "/", so "/" falls through to
            // false.
            if (fe.isParent()) {
                loadDirectory(fe.getFile().getAbsolutePath());
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.selectfilemenu, menu);
        // create search menu item for filtering
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.search_file_item), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menu) {
                EditText searchText = (EditText) MenuItemCompat.getActionView(menu);
                searchText.addTextChangedListener(filterWatcher);

                searchText.requestFocus();

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menu) {
                // Called when the search field is closed
                EditText searchText = (EditText) MenuItemCompat.getActionView(menu);
                searchText.removeTextChangedListener(filterWatcher);

                // The watcher is already removed, so clearing the text does not re-filter; the
                // explicit empty filter below restores the full list.
                searchText.setText(null);
                if (getListAdapter() != null)
                    ((FileListAdapter) getListAdapter()).getFilter().filter("");

                searchText.clearFocus();

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

                return true;
            }
        });
        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.add_item) {
            // The dialog builds paths from a loaded folder; the item counts as handled either way.
            if (getListAdapter() != null)
                showCreateDialog();
            return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        // Collapsing runs the collapse listener, which clears the filter and hides the keyboard
        // before pausing.
        if (menu != null) {
            MenuItemCompat.collapseActionView(menu.findItem(R.id.search_file_item));
        }
        super.onPause();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position,
                                long id) {
        FileItem fe = (FileItem) getListAdapter().getItem(position);

        File clicked = fe.getFile();
        if (menu != null) {
            // Collapsing first clears the filter before a new listing replaces the adapter.
            MenuItemCompat.collapseActionView(menu.findItem(R.id.search_file_item));
        }
        // Anything that is not a directory, including a path that no longer exists, is returned as
        // the choice.
        if (clicked.isDirectory()) {
            loadDirectory(clicked.getAbsolutePath());
        } else
            returnFile(clicked.getAbsolutePath());
    }

    /**
     * Ends browsing: either delivers the path to the target fragment and pops the back stack, or
     * sets an activity result and finishes.
     */
    private void returnFile(String file) {
        Fragment target = getTargetFragment();

        // if we're opening from fragmenttransaction, return the result to the target fragment
        if (target != null && target instanceof FileSelectionListener) {
            Message msg = resultHandler.obtainMessage();
            msg.obj = target;
            msg.arg1 = getTargetRequestCode();
            // Store filename in bundle
            Bundle b = new Bundle();
            b.putString("file_name", file);
            msg.setData(b);
            // The callback runs on a later pass of the handler's loop, after popBackStack, itself
            // asynchronous, has been requested.
            resultHandler.sendMessage(msg);
            getFragmentManager().popBackStack();
            return;
        }

        // otherwise just return as activity result
        Intent intent = new Intent();
        intent.putExtra("file_name", file);
        // The result is set only when the launching intent carried extras; the activity finishes
        // either way.
        if (getActivity().getIntent().getExtras() != null) {
            getActivity().setResult(resultCode, intent);
        }
        ((FileBrowserActivity) getActivity()).markPermissionGranted();
        getActivity().finish();
    }

    private void showCreateDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View v = inflater.inflate(R.layout.create_new_file, null);
        EditText editText = v.findViewById(R.id.file_name);
        editText.setText(defaultFileName);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setView(v)
                .setTitle(R.string.create)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> FileBrowserFragment.this.confirmCreate(v, dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> FileBrowserFragment.dismissDialog(dialog, which)).create().show();
    }

    /**
     * The file option only returns the joined path without creating anything; the folder option
     * creates it through RootHelper and reloads currentPath to show it. An empty name does
     * nothing, and the dialog still closes.
     */
    private void confirmCreate(final View v, DialogInterface dialog, int which) {
        RadioGroup radioGroup = v.findViewById(R.id.create_group);
        try {
            RootHelper shell = RootHelper.getInstance();
            final int viewId = radioGroup.getCheckedRadioButtonId();
            if (viewId == R.id.file_radio) {
                TextView pathFile = v.findViewById(R.id.file_name);
                final String fileName = pathFile.getText().toString();
                if (!TextUtils.isEmpty(fileName)) {
                    returnFile(currentPath + "/" + fileName);
                }
            } else if (viewId == R.id.dir_radio) {
                TextView pathFile = v.findViewById(R.id.file_name);
                final String fileName = pathFile.getText().toString();
                if (!TextUtils.isEmpty(fileName)) {
                    // Example: at "/sdcard" with name "docs" this creates "/sdcard/docs".
                    shell.createNewDirectory(this.getActivity(), currentPath + "/" + fileName);
                    loadDirectory(currentPath);
                }
            }
        } catch (IOException e) {
            // Creation failures appear as a toast and leave the listing unchanged.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Implemented by a target fragment to receive the chosen path and its request code.
     */
    public interface FileSelectionListener {
        void onFileSelected(String path, int code);
    }
}
