/*
 * Checks the hex table's selection mode on a 64-byte file by acting as a user would. Each test
 * opens the file, long-presses to start selection mode, and picks items from that mode's menu. It
 * then reads the table's data back one byte at a time. Paste and fill insert bytes at a marker
 * that the test drags to the target offset, so the file grows. Cut shrinks the file by the marked
 * range.
 */
package tuba.tools.hextable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tuba.tools.R;
import tuba.tools.diff.DataProvider;
import tuba.tools.ui.HexTable;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest extends Screen {

    /**
     * Byte i holds the value i, so after an insert or a removal a byte's value shows which offset
     * it came from.
     */
    private static final byte[] DATA = new byte[64];

    static {
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) i;
        }
    }

    /**
     * Reads the provider's current contents byte by byte, so the result includes pastes, fills and
     * cuts made in the table; the size is cast to int, which is enough for these small files.
     */
    private byte[] bytes() {
        DataProvider provider = table().getProvider();
        byte[] bytes = new byte[(int) provider.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = provider.byteAt(i);
        }
        return bytes;
    }

    /** Long-presses a row below the start, then taps the end: the range start..end is marked. */
    private void select(int start, int end) {
        longPress(start + table().getColumns());
        assertEquals(View.VISIBLE, view(R.id.selection_panel).getVisibility());
        tap(end);
        // Both ends are checked, so the tap must leave the start at the given offset and not at
        // the byte a row below that the long press touched.
        assertEquals(start, table().getMarkedSection().getStart());
        assertEquals(end, table().getMarkedSection().getEnd());
    }

    @Test
    public void copyThenPasteAtMarker() throws Exception {
        open(file("c.bin", DATA));
        // Marks bytes 2..4, whose values are 2, 3 and 4.
        select(2, 4);
        action(R.id.copy_item);
        assertEquals(activity.getString(R.string.block_copied), toast());
        // A second long press starts selection mode again; the paste that follows is placed by
        // dragging its marker to offset 10.
        longPress(20);
        action(R.id.paste_item);
        dragMarkerTo(10);
        byte[] data = bytes();
        // The 64 original bytes plus the 3 pasted ones give 67.
        assertEquals(67, data.length);
        // The bytes are inserted at offset 10: byte 9 keeps the value 9, offsets 10..12 hold 2, 3,
        // 4, and the old byte 10 moves to offset 13.
        assertArrayEquals(new byte[]{9, 2, 3, 4, 10}, java.util.Arrays.copyOfRange(data, 9, 14));
    }

    @Test
    public void cutRemovesRangeMarkedByEndMarkerAndTypedStart() throws Exception {
        open(file("t.bin", DATA));
        select(2, 4);
        // The end marker, held by its corner, is moved one cell right and two rows down.
        // A frame draws the table, which places the markers.
        HexTable table = table();
        table.draw(new Canvas(Bitmap.createBitmap(table.getWidth(), table.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View marker = view(R.id.right_marker);
        float x = marker.getLeft() + 2;
        float y = marker.getTop() + 2;
        // The drag goes to the table's parent, not the table, because it starts on the marker.
        drag((View) table.getParent(), x, y, x + table.getColumnWidth(), y + 2 * table.getRowHeight());
        // The end 4 moves two rows and one cell, so it becomes 4 + 2·columns + 1; with 8 columns
        // that is 21.
        assertEquals(4 + 2 * table.getColumns() + 1, table.getMarkedSection().getEnd());
        EditText start = view(R.id.range_start_field);
        start.requestFocus();
        // With the field focused, typing 3 moves the marked start from 2 to 3.
        start.setText("3");
        assertEquals(3, table().getMarkedSection().getStart());
        action(R.id.cut_item);
        assertEquals(activity.getString(R.string.block_removed), toast());
        byte[] data = bytes();
        // The cut removes 3..2·columns+5 inclusive, which is 2·columns+3 bytes; with 8 columns
        // that leaves 64 − 19 = 45.
        assertEquals(64 - 2 * table.getColumns() - 3, data.length);
        // Offset 3 now holds the first byte after the cut, the old byte 2·columns+6, which is 22
        // with 8 columns.
        assertEquals(2 * table.getColumns() + 6, data[3]);
    }

    @Test
    public void selectAllMarksWholeFile() throws Exception {
        open(file("a.bin", DATA));
        longPress(10);
        action(R.id.select_all);
        assertEquals(0, table().getMarkedSection().getStart());
        // The end is inclusive, so the whole 64-byte file is 0..63.
        assertEquals(63, table().getMarkedSection().getEnd());
    }

    @Test
    public void fillInsertsValueAtMarker() throws Exception {
        open(file("f.bin", DATA));
        longPress(10);
        action(R.id.paste_empty_item);
        View window = dialog().getWindow().getDecorView();
        EditText value = window.findViewById(R.id.fill_by_value);
        EditText size = window.findViewById(R.id.block_size);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // With an empty value, the positive button only marks the value field with an error, so
        // the same dialog and fields are used for the next try.
        assertNotNull(value.getError());
        // The value is read as hex: the bytes expected below are 0xab.
        value.setText("ab");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Once the value is valid, a missing size is the next field to be refused.
        assertNotNull(size.getError());
        size.setText("3");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The three bytes go in where the marker lands, before the old byte 5.
        dragMarkerTo(5);
        byte[] data = bytes();
        assertEquals(67, data.length);
        // The old byte 4 stays in place, three 0xab bytes follow it, and the old byte 5 comes
        // after them.
        assertArrayEquals(new byte[]{4, (byte) 0xab, (byte) 0xab, (byte) 0xab, 5}, java.util.Arrays.copyOfRange(data, 4, 9));
    }
}
