/*
 * Robolectric tests of HexFileBrowseActivity_ on a real folder tree under the app's files folder:
 * docs holds the folders sub and Zed and the files b.txt and A.bin, and sub holds inner.bin. setUp
 * makes background tasks run inline, stores docs as the current path and opens the browser. The
 * helpers read the list as names, click an entry by name, read the path label and look up toolbar
 * items. The tests cover list order and going back, the fallback when a folder is missing, picking
 * a file, search and long press, and creating folders or files.
 */
package tuba.tools.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tuba.tools.R;
import tuba.tools.filechooser.FileItem;
import tuba.tools.settings.AppPrefs;
import tuba.tools.shell.RootHelper;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    private File folder;
    private HexFileBrowseActivity_ browser;

    @Before
    public void setUp() throws Exception {
        // Background tasks run on the calling thread, so each listing has finished by the time
        // idle returns.
        BackgroundExecutor.setExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "docs");
        // mkdirs and createNewFile return false for an entry that already exists, so these asserts
        // also check that every run starts from an empty folder.
        assertTrue(new File(folder, "sub").mkdirs());
        assertTrue(new File(folder, "Zed").mkdirs());
        assertTrue(new File(folder, "b.txt").createNewFile());
        assertTrue(new File(folder, "A.bin").createNewFile());
        assertTrue(new File(folder, "sub/inner.bin").createNewFile());
        new AppPrefs(RuntimeEnvironment.getApplication()).getCurrentPath().put(folder.getAbsolutePath());
        browser = Robolectric.buildActivity(HexFileBrowseActivity_.class,
                HexFileBrowseActivity_.intent(RuntimeEnvironment.getApplication()).withCode(1).get()).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        // Finishes the shared RootHelper instance after each test.
        RootHelper.getInstance().finish();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        return browser.findViewById(android.R.id.list);
    }

    private List<String> entries() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            FileItem item = (FileItem) list().getAdapter().getItem(i);
            // The root and parent entries get placeholder names, so assertions can list them
            // together with real names.
            names.add(item.isRoot() ? "<root>" : item.isParent() ? "<parent>" : item.toString());
        }
        return names;
    }

    private void click(String name) {
        // position is the index of the name in entries(), so the name must be in the list.
        int position = entries().indexOf(name);
        list().performItemClick(null, position, position);
        idle();
    }

    private String pathLabel() {
        return ((TextView) browser.findViewById(R.id.path)).getText().toString();
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) browser.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void listsFolderThroughShellAndBackGoesUp() {
        // Root and parent come first, then folders, then files, each group sorted without regard
        // to case: sub comes before Zed, and A.bin comes before b.txt.
        assertEquals(List.of("<root>", "<parent>", "sub", "Zed", "A.bin", "b.txt"), entries());
        assertEquals(" > " + folder.getAbsolutePath(), pathLabel());
        click("sub");
        assertEquals(List.of("<root>", "<parent>", "inner.bin"), entries());
        assertEquals(" > " + folder.getAbsolutePath() + "/sub", pathLabel());
        // The first back press goes up from sub and keeps the activity open. The second, made in
        // the starting folder, finishes the activity.
        browser.onBackPressed();
        idle();
        assertFalse(browser.isFinishing());
        assertEquals(" > " + folder.getAbsolutePath(), pathLabel());
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void missingFolderShowsListingErrorAndFallsBackToStorage() {
        // Stores a folder that does not exist; the new activity reads it from the preference, so
        // its listing fails.
        new AppPrefs(browser).getCurrentPath().put(folder.getAbsolutePath() + "/gone");
        browser = Robolectric.buildActivity(HexFileBrowseActivity_.class,
                HexFileBrowseActivity_.intent(RuntimeEnvironment.getApplication()).withCode(1).get()).setup().get();
        idle();
        // The toast text is also the assertion message, so a failure shows what the toast actually
        // said.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("gone"));
        // After the failure the browser shows FileBrowserFragment.storageRoot.
        assertEquals(" > " + FileBrowserFragment.storageRoot, pathLabel());

        // A storage root that can't be listed either ends with its error.
        assertTrue(new File(FileBrowserFragment.storageRoot).delete());
        browser = Robolectric.buildActivity(HexFileBrowseActivity_.class,
                HexFileBrowseActivity_.intent(RuntimeEnvironment.getApplication()).withCode(1).get()).setup().get();
        idle();
        // The latest toast names the storage root, and the two launches in this test show two
        // toasts in all.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(FileBrowserFragment.storageRoot));
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void pickingFileReturnsIt() {
        // Clicking a file, not a folder, finishes the browser with result code 1 and the file's
        // absolute path in the file_name extra.
        click("A.bin");
        assertTrue(browser.isFinishing());
        assertEquals(1, shadowOf(browser).getResultCode());
        assertEquals(new File(folder, "A.bin").getAbsolutePath(),
                shadowOf(browser).getResultIntent().getStringExtra("file_name"));
    }

    @Test
    public void searchFiltersAndLongPressShowsPath() throws Exception {
        MenuItem search = menuItem(R.id.search_file_item);
        search.expandActionView();
        ((EditText) search.getActionView()).setText("b");
        // The filter does not apply at once here, so the list is polled up to 50 times at 20 ms
        // each until one entry is left.
        for (int i = 0; i < 50 && list().getAdapter().getCount() != 1; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(List.of("b.txt"), entries());
        // Collapsing the search restores the full list, so Zed can be found in it again.
        search.collapseActionView();

        int position = entries().indexOf("Zed");
        // getChildAt takes the index of a visible row, which matches the adapter position here
        // because the list is at the top.
        View row = list().getChildAt(position);
        list().getOnItemLongClickListener().onItemLongClick(list(), row, position, position);
        // The long press opens a popup whose text is the absolute path of the entry.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(new File(folder, "Zed").getAbsolutePath(),
                ((TextView) popup.getContentView().findViewById(R.id.popupText)).getText().toString());
    }

    @Test
    public void addCreatesFolderOrReturnsNewFileName() {
        assertTrue(menuItem(R.id.add_item).isVisible());
        // An empty folder name creates nothing and leaves the browser open.
        create("", R.id.dir_radio);
        assertFalse(browser.isFinishing());
        // A named folder is created on disk and shows up in the refreshed list.
        create("made", R.id.dir_radio);
        assertTrue(new File(folder, "made").isDirectory());
        assertTrue(entries().contains("made"));
        // Choosing the file kind finishes the browser and returns the folder path joined to the
        // name with "/".
        create("new.bin", R.id.file_radio);
        assertTrue(browser.isFinishing());
        assertEquals(folder.getAbsolutePath() + "/new.bin",
                shadowOf(browser).getResultIntent().getStringExtra("file_name"));
    }

    private void create(String name, int kind) {
        ((Toolbar) browser.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.add_item, 0);
        idle();
        // The dialog opened by the add item is the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.file_name)).setText(name);
        // Selects the folder or file radio button before confirming.
        dialog.findViewById(kind).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
