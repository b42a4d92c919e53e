/*
 * Drives the hex editor's main activity through Robolectric. It covers opening files through the
 * browser, a view intent and tabs; editing a cell in every number format and byte order; undo,
 * save, save as, find, replace and jump; saving and applying edit lists; and the order of back
 * presses. Each test works through menus, taps and dialogs on the activity inherited from Screen.
 * It then checks the current fragment, the table's provider bytes and marked section, the last
 * toast, or the bytes on disk. Providers live in a shared manager, so the tests that close
 * everything check that it holds no names afterward.
 */
package tuba.tools.hextable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.File;
import java.nio.file.Files;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import tuba.tools.R;
import tuba.tools.browser.HexFileBrowseActivity_;
import tuba.tools.diff.ProviderManager;
import tuba.tools.filechooser.FileItem;
import tuba.tools.settings.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends Screen {

    /**
     * The byte at index i is i + 1, so edited cells are easy to tell apart.
     */
    private static final byte[] DATA = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    @Test
    public void openThroughBrowserShowsTab() throws Exception {
        File file = file("a.bin", DATA);
        // Runs background tasks inline so the browser's listing is complete before the rows are
        // read.
        BackgroundExecutor.setExecutor(Runnable::run);
        // Starts the browser in the file's folder through the stored current path.
        new AppPrefs(activity).getCurrentPath().put(file.getParent());
        menu(R.id.open_file);
        // The open menu starts the browser for a result; the same intent is used to build it and
        // to send its result back.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        HexFileBrowseActivity_ browser = Robolectric.buildActivity(HexFileBrowseActivity_.class, request).setup().get();
        idle();
        ListView files = browser.findViewById(android.R.id.list);
        for (int i = 0; i < files.getCount(); i++) {
            if (file.equals(((FileItem) files.getItemAtPosition(i)).getFile())) {
                // Clicks only the row whose item is the test file.
                files.performItemClick(null, i, i);
            }
        }
        assertTrue(browser.isFinishing());
        // Hands the browser's result code and intent back to the main activity as if the browser
        // had returned.
        shadowOf(activity).receiveResult(request, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        idle();
        assertEquals(file.getAbsolutePath(), fragment().getFileName());
        assertEquals(10, table().getProvider().size());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
        assertNotNull(((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.save_file));
    }

    @Test
    public void openUnreadableFileShowsError() throws Exception {
        // The file does not exist, so the error toast appears and no tab is opened.
        open(new File(activity.getFilesDir(), "missing.bin"));
        assertTrue(toast(), toast().startsWith(activity.getString(R.string.cant_open_file)));
        assertNull(fragment());
    }

    @Test
    public void viewIntentOpensAfterPermission() throws Exception {
        File file = file("b.bin", DATA);
        // With the write permission denied, the viewer must ask for it before it opens the file.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HexActivity_ viewer = Robolectric.buildActivity(HexActivity_.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(viewer).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // The grant is delivered by hand, and only then does the file appear in the tab list.
        viewer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        ListView list = viewer.findViewById(R.id.file_list);
        // Tab rows hold absolute paths.
        assertEquals(file.getAbsolutePath(), list.getItemAtPosition(0));
    }

    @Test
    public void tabsSwitchAndClose() throws Exception {
        File first = file("first.bin", DATA);
        File second = file("second.bin", new byte[]{42});
        open(first);
        open(second);
        ListView list = activity.findViewById(R.id.file_list);
        assertEquals(2, list.getCount());
        assertEquals(second.getAbsolutePath(), fragment().getFileName());
        // The newest tab is current; clicking the first row goes back to the first file.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertEquals(first.getAbsolutePath(), fragment().getFileName());
        // Closing a tab moves to the one left; closing the last shows the empty view and releases
        // every provider.
        menu(R.id.close_tab);
        assertEquals(1, list.getCount());
        assertEquals(second.getAbsolutePath(), fragment().getFileName());
        menu(R.id.close_tab);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertTrue(ProviderManager.getInstance().getProviderNames().isEmpty());
    }

    @Test
    public void editInEveryMode() throws Exception {
        File file = file("e.bin", DATA);
        open(file);
        // On the last cell the forward button is disabled; on the first it is enabled again.
        tap(9);
        assertFalse(view(R.id.forwardByteButton).isEnabled());
        tap(0);
        assertTrue(view(R.id.forwardByteButton).isEnabled());
        tap(2);
        EditText value = view(R.id.value_field);
        // Cell 2 holds 3, shown as two hex digits.
        assertEquals("03", value.getText().toString());
        // Text is written to the provider as soon as it is set.
        value.setText("ff");
        assertEquals((byte) 0xff, (byte) table().getProvider().byteAt(2));
        ((RadioButton) view(R.id.button_dec)).performClick();
        assertEquals("255", value.getText().toString());
        // 300 does not fit a byte, so the field shows an error and the byte keeps 0xff.
        value.setText("300");
        assertNotNull(value.getError());
        assertEquals((byte) 0xff, (byte) table().getProvider().byteAt(2));
        ((RadioButton) view(R.id.button_ascii)).performClick();
        value.setText("A");
        assertEquals('A', (byte) table().getProvider().byteAt(2));
        // Text is written as it stands, and showing a cell of 41 20 05 06 keeps it.
        ((RadioButton) view(R.id.button_short)).performClick();
        // In short mode two characters write two bytes, 0x41 at 2 and 0x20 at 3.
        value.setText("A ");
        assertEquals(' ', (byte) table().getProvider().byteAt(3));
        ((RadioButton) view(R.id.button_int)).performClick();
        assertEquals('A', (byte) table().getProvider().byteAt(2));
        assertEquals(6, (byte) table().getProvider().byteAt(5));
        ((RadioButton) view(R.id.button_hex)).performClick();
        ((RadioButton) view(R.id.button_short)).performClick();
        ((RadioButton) view(R.id.button_le)).performClick();
        // Bytes 41 20 read little-endian as 0x2041.
        assertEquals("2041", value.getText().toString());
        value.setText("1234");
        // Little-endian puts the low byte first: 1234 becomes 34 at 2 and 12 at 3.
        assertEquals(0x34, (byte) table().getProvider().byteAt(2));
        assertEquals(0x12, (byte) table().getProvider().byteAt(3));
        ((RadioButton) view(R.id.button_int)).performClick();
        value.setText("0a0b0c0d");
        assertEquals(0x0d, (byte) table().getProvider().byteAt(2));
        // 0a0b0c0d is written as 0d 0c 0b 0a across offsets 2 to 5.
        assertEquals(0x0a, (byte) table().getProvider().byteAt(5));
        view(R.id.forwardByteButton).performClick();
        // Forward moves by the four-byte cell to offset 6, whose bytes 07 08 09 0a read
        // little-endian as 0a090807.
        assertEquals("0a090807", value.getText().toString());
    }

    @Test
    public void undoRevertsLastEdit() throws Exception {
        open(file("u.bin", DATA));
        tap(1);
        ((EditText) view(R.id.value_field)).setText("aa");
        // Back closes the edit panel before undo is chosen.
        activity.onBackPressed();
        menu(R.id.edit_undo);
        assertEquals(2, (byte) table().getProvider().byteAt(1));
        // Undo restores the old byte and marks the cell it changed.
        assertEquals(1, table().getMarkedSection().getStart());
    }

    @Test
    public void saveWritesEditsOrReportsNothing() throws Exception {
        File file = file("s.bin", DATA);
        open(file);
        menu(R.id.save_file);
        // With no edits, save only reports that there is nothing to save.
        assertTrue(toast(), toast().contains(activity.getString(R.string.nothing_to_save)));
        tap(2);
        ((EditText) view(R.id.value_field)).setText("ff");
        menu(R.id.save_file);
        assertEquals(activity.getString(R.string.file_saved), toast());
        assertArrayEquals(new byte[]{1, 2, (byte) 0xff, 4, 5, 6, 7, 8, 9, 10}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void saveAsWritesCopyAndOpensIt() throws Exception {
        File file = file("orig.bin", DATA);
        open(file);
        tap(0);
        ((EditText) view(R.id.value_field)).setText("77");
        menu(R.id.save_file_as);
        File copy = new File(activity.getFilesDir(), "copy.bin");
        EditText path = field(dialog().getWindow().getDecorView());
        // The save-as dialog starts with the current file's path.
        assertEquals(file.getAbsolutePath(), path.getText().toString());
        path.setText(copy.getAbsolutePath());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        byte[] expected = DATA.clone();
        expected[0] = 0x77;
        assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
        // The edit goes into the copy only; the copy then opens as a second tab and becomes
        // current.
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertEquals(copy.getAbsolutePath(), fragment().getFileName());
        assertEquals(2, ((ListView) activity.findViewById(R.id.file_list)).getCount());
    }

    @Test
    public void findForwardBackwardAndErrors() throws Exception {
        open(file("f.bin", new byte[]{1, 2, 3, 1, 2, 3, (byte) 200}));
        find("0203", false, null, false);
        assertEquals(1, table().getMarkedSection().getStart());
        // The end of the marked section is inclusive: the two bytes at 1 end at 2.
        assertEquals(2, table().getMarkedSection().getEnd());
        find("0203", false, null, false);
        // A second forward search starts after the current match.
        assertEquals(4, table().getMarkedSection().getStart());
        find("0203", true, null, false);
        // Backward search from the match at 4 finds the earlier one at 1.
        assertEquals(1, table().getMarkedSection().getStart());
        // A decimal value is searched as its own bytes, with no sign byte before them.
        find(R.id.find_dec_option, "200", false, null, false);
        // 200 becomes the single byte 0xc8, found at offset 6.
        assertEquals(6, table().getMarkedSection().getStart());
        find("0909", false, null, false);
        assertEquals(activity.getString(R.string.not_found), toast());
        find("0909", true, null, false);
        assertEquals(activity.getString(R.string.not_found), toast());
        // An empty pattern is rejected as wrong input rather than searched.
        find("", false, null, false);
        assertEquals(activity.getString(R.string.wrong_input), toast());
    }

    @Test
    public void replaceOneAndAll() throws Exception {
        open(file("r.bin", new byte[]{1, 2, 3, 1, 2, 3, 9}));
        find("0102", false, "0707", false);
        // Without the all box, only the first 01 02 is replaced.
        assertArrayEquals(new byte[]{7, 7, 3, 1, 2, 3, 9}, bytes());
        find("03", false, "08", true);
        assertArrayEquals(new byte[]{7, 7, 8, 1, 2, 8, 9}, bytes());
        // Replace all changes both 03 bytes and reports the count.
        assertEquals(String.format(activity.getString(R.string.made_replaces), 2), toast());
    }

    @Test
    public void jumpInHexDecimalAndPastEnd() throws Exception {
        open(file("j.bin", new byte[4096]));
        // Under this option the offset is read as hex, so "100" is 256.
        jump("100", R.id.find_binary_option);
        assertEquals(0x100, table().getDataPointer());
        assertEquals(0x100, table().getMarkedSection().getStart());
        jump("1000", R.id.find_dec_option);
        // The data pointer rounds down to the start of a row. With 16 columns, 1000 would become
        // 992.
        assertEquals(1000 / table().getColumns() * table().getColumns(), table().getDataPointer());
        jump("2000", R.id.find_binary_option);
        // Hex 2000 is 8192, past the 4096-byte file, so the jump is refused and the pointer stays
        // put.
        assertEquals(String.format(activity.getString(R.string.file_size_limit), 4096), toast());
        assertEquals(1000 / table().getColumns() * table().getColumns(), table().getDataPointer());
    }

    @Test
    public void editListSavedAndAppliedToCopy() throws Exception {
        File file = file("d.bin", DATA);
        File copy = file("d2.bin", DATA);
        open(file);
        menu(R.id.save_diff);
        // With no edits there is no list to save.
        assertEquals(activity.getString(R.string.no_changes), toast());
        tap(4);
        ((EditText) view(R.id.value_field)).setText("ee");
        menu(R.id.save_diff);
        EditText path = field(dialog().getWindow().getDecorView());
        // The dialog suggests the file's path with ".diff" added.
        assertEquals(file.getAbsolutePath() + ".diff", path.getText().toString());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        File diff = new File(file.getAbsolutePath() + ".diff");
        assertTrue(diff.length() > 0);

        open(copy);
        // Two unsaved inserted bytes, which the list replaces after the confirmation.
        longPress(2);
        // Pastes two bytes of 0xab, giving the 12 bytes checked below.
        action(R.id.paste_empty_item);
        View window = dialog().getWindow().getDecorView();
        ((EditText) window.findViewById(R.id.fill_by_value)).setText("ab");
        ((EditText) window.findViewById(R.id.block_size)).setText("2");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        dragMarkerTo(2);
        assertEquals(12, table().getProvider().size());
        // Unsaved edits make applying a list ask for confirmation first.
        menu(R.id.apply_diff);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        browserReturns(2, diff.getAbsolutePath());
        assertTrue(toast(), toast().startsWith(activity.getString(R.string.diff_loaded)));
        byte[] expected = DATA.clone();
        expected[4] = (byte) 0xee;
        // After loading, the two inserted bytes are gone and only the edit at 4 is left.
        assertArrayEquals(expected, bytes());
        menu(R.id.save_file);
        // Saving writes the applied list into the copy on disk.
        assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void malformedEditListRefused() throws Exception {
        File bad = new File(activity.getFilesDir(), "bad.diff");
        try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(bad))) {
            // A gzip stream whose first byte is not a block tag.
            out.write(new byte[]{0x42, 0, 0, 0});
        }
        open(file("m.bin", DATA));
        // With no edits, no confirmation comes before the browser.
        menu(R.id.apply_diff);
        browserReturns(2, bad.getAbsolutePath());
        assertEquals(activity.getString(R.string.error) + " : " + activity.getString(R.string.diff_format_error), toast());
        // The refused list leaves the bytes as they were.
        assertArrayEquals(DATA, bytes());
    }

    @Test
    public void backClosesPanelThenLeavesOnSecondPress() throws Exception {
        open(file("k.bin", DATA));
        tap(1);
        // Tapping a cell opens the edit panel.
        assertEquals(View.VISIBLE, view(R.id.edit_panel).getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.edit_panel).getVisibility());
        assertFalse(activity.isFinishing());
        // With the panel closed, the first press only shows the exit message; the next one
        // finishes and releases every provider.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_message), toast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(ProviderManager.getInstance().getProviderNames().isEmpty());
    }

    /**
     * The format radio button decides how the offset text is read.
     */
    private void jump(String offset, int format) {
        menu(R.id.jump);
        View window = dialog().getWindow().getDecorView();
        window.findViewById(format).performClick();
        ((EditText) window.findViewById(R.id.find_edit)).setText(offset);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private byte[] bytes() {
        // Copies every byte of the provider, unboxing each Byte.
        byte[] bytes = new byte[(int) table().getProvider().size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = table().getProvider().byteAt(i);
        }
        return bytes;
    }

    private void find(String pattern, boolean backward, String replacement, boolean all) {
        // Searches with the same option the jump test reads as hex.
        find(R.id.find_binary_option, pattern, backward, replacement, all);
    }

    private void find(int format, String pattern, boolean backward, String replacement, boolean all) {
        menu(R.id.find);
        View window = dialog().getWindow().getDecorView();
        ((RadioButton) window.findViewById(format)).performClick();
        ((EditText) window.findViewById(R.id.find_edit)).setText(pattern);
        ((EditText) window.findViewById(R.id.replace_edit)).setText(replacement);
        ((CheckBox) window.findViewById(R.id.search_backward_box)).setChecked(backward);
        ((CheckBox) window.findViewById(R.id.replace_all_box)).setChecked(all);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
    }
}
