/*
 * Runs HexTable under Robolectric against an 18-byte file whose every byte equals its offset, so
 * each byteAt assertion shows where an original byte moved after an edit. The listener set in
 * setUp copies each reported selection start and end into a shared array. tearDown resets the
 * provider manager and root helper singletons between tests.
 */
package tuba.tools.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tuba.tools.diff.DataProvider;
import tuba.tools.diff.PlainBlock;
import tuba.tools.diff.ProviderManager;
import tuba.tools.shell.RootHelper;

@RunWith(RobolectricTestRunner.class)
public class HexTableTest {

    private HexTable table;
    private DataProvider provider;
    private final long[] selection = new long[2];

    @Before
    public void setUp() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "t.bin");
        Files.write(file.toPath(), new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17});
        provider = ProviderManager.getInstance().getProvider(file.getAbsolutePath());
        table = new HexTable(RuntimeEnvironment.getApplication());
        table.setProvider(provider);
        table.setOnSelectionChangeListener((v, start, end) -> {
            selection[0] = start;
            selection[1] = end;
        });
    }

    @After
    public void tearDown() {
        ProviderManager.getInstance().clear();
        RootHelper.getInstance().finish();
    }

    @Test
    public void copyNeedsASelectionAndPastesElsewhere() {
        assertFalse(table.copySelectionToClipboard());
        table.setSelection(2, 4);
        assertEquals(2, selection[0]);
        assertEquals(4, selection[1]);
        assertTrue(table.copySelectionToClipboard());
        assertTrue(table.hasClipboard());
        assertFalse(table.hasMarkedSection());
        // Pasting at 10 grows the file from 18 to 21 bytes, so the copied range 2..4 is inclusive:
        // bytes 2, 3 and 4 land at 10..12 and the old byte 10 moves to 13.
        table.pasteClipboard(10);
        assertEquals(21, provider.size());
        assertEquals(2, (byte) provider.byteAt(10));
        assertEquals(4, (byte) provider.byteAt(12));
        assertEquals(10, (byte) provider.byteAt(13));
    }

    @Test
    public void deleteTakesEitherOrderAndFillInserts() {
        // A block given as 5 then 3 deletes bytes 3, 4 and 5, as 3..5 would: 18 bytes become 15
        // and byte 6 moves to offset 3.
        table.setMarkedSection(new PlainBlock(5, 3));
        table.deleteSelection();
        assertEquals(15, provider.size());
        assertEquals(6, (byte) provider.byteAt(3));
        assertEquals(0, table.getMode());
        // fillRange(0, 2) inserts two 0x7f bytes rather than overwriting: the size grows by 2 and
        // the old byte 0 now sits at offset 2.
        table.fillRange(0, 2, (byte) 0x7f);
        assertEquals(17, provider.size());
        assertEquals(0x7f, (byte) provider.byteAt(1));
        assertEquals(0, (byte) provider.byteAt(2));
    }

    @Test
    public void longPressWithoutDataMarksNothing() {
        HexTable empty = new HexTable(RuntimeEnvironment.getApplication());
        empty.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(empty.hasMarkedSection());
    }

    @Test
    public void seekSnapsToRowsWithinTheData() {
        // Results fit 8-byte rows, with 13 snapping down to 8; seeking to 100 also stops at 8, yet
        // scrollForward reaches 16, the row holding bytes 16 and 17, and goes no further.
        table.seek(13);
        assertEquals(8, table.getDataPointer());
        table.seek(100);
        assertEquals(8, table.getDataPointer());
        table.scrollForward();
        assertEquals(16, table.getDataPointer());
        table.scrollForward();
        assertEquals(16, table.getDataPointer());
        // The column count is held between 4 and 24: 100 gives 24 and 1 gives 4.
        table.setColumns(100);
        assertEquals(24, table.getColumns());
        table.setColumns(1);
        assertEquals(4, table.getColumns());
    }
}
