package tuba.tools.hextable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tuba.tools.R;
import tuba.tools.diff.DataProvider;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest extends Screen {

    private static final byte[] DATA = new byte[64];

    static {
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) i;
        }
    }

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
        assertEquals(start, table().getMarkedSection().getStart());
        assertEquals(end, table().getMarkedSection().getEnd());
    }

    @Test
    public void copyThenPasteAtMarker() throws Exception {
        open(file("c.bin", DATA));
        select(2, 4);
        action(R.id.copy_item);
        assertEquals(activity.getString(R.string.block_copied), toast());
        longPress(20);
        action(R.id.paste_item);
        dragMarkerTo(10);
        byte[] data = bytes();
        assertEquals(67, data.length);
        assertArrayEquals(new byte[]{9, 2, 3, 4, 10}, java.util.Arrays.copyOfRange(data, 9, 14));
    }

    @Test
    public void cutRemovesTypedRange() throws Exception {
        open(file("t.bin", DATA));
        select(2, 4);
        EditText start = view(R.id.range_start_field);
        start.requestFocus();
        start.setText("3");
        assertEquals(3, table().getMarkedSection().getStart());
        action(R.id.cut_item);
        assertEquals(activity.getString(R.string.block_removed), toast());
        byte[] data = bytes();
        assertEquals(62, data.length);
        assertEquals(5, data[3]);
    }

    @Test
    public void selectAllMarksWholeFile() throws Exception {
        open(file("a.bin", DATA));
        longPress(10);
        action(R.id.select_all);
        assertEquals(0, table().getMarkedSection().getStart());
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
        assertNotNull(value.getError());
        value.setText("ab");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(size.getError());
        size.setText("3");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        dragMarkerTo(5);
        byte[] data = bytes();
        assertEquals(67, data.length);
        assertArrayEquals(new byte[]{4, (byte) 0xab, (byte) 0xab, (byte) 0xab, 5}, java.util.Arrays.copyOfRange(data, 4, 9));
    }
}
