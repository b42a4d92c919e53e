/*
 * Checks how touch gestures move and reshape the hex table. One test scrolls a 64 KiB file of
 * zeros three ways: a slow drag, a fast swipe that flings, and drags on the scrollbar strip at the
 * right edge. Each move is measured through the table's data pointer. A second test pinches with
 * two fingers to change the number of columns. It checks that the new count is stored in the
 * default shared preferences under HexTable.TAG + ".columns" and that a newly built HexTable picks
 * it up.
 */
package tuba.tools.hextable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tuba.tools.ui.HexTable;

@RunWith(RobolectricTestRunner.class)
public class TableGesturesTest extends Screen {

    @Test
    public void dragFlingAndScrollbarMoveTheTable() throws Exception {
        // 64 KiB gives the table room to scroll far in both directions.
        open(file("big.bin", new byte[64 * 1024]));
        HexTable table = table();
        float x = table.getWidth() / 2f;
        float h = table.getHeight();
        // Screen's drag sends ten moves 30 ms apart, slow enough to scroll without a fling; moving
        // the finger up 30% of the height moves the pointer forward.
        drag(x, h * 0.8f, x, h * 0.5f);
        long dragged = table.getDataPointer();
        assertTrue(dragged > 0);

        // Down, move and up within 20 ms, with the lift still moving upward, make a fast swipe
        // whose lift starts a fling.
        long now = SystemClock.uptimeMillis();
        table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, h * 0.8f, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, h * 0.5f, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, h * 0.2f, 0));
        // The pause and the looper idle let the fling carry the pointer past where the drag left
        // it.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(table.getDataPointer() > dragged);
        table.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_DOWN, x, h * 0.8f, 0));

        // 4 px from the right edge is the scrollbar's strip; dragging it from the top to half
        // height moves the pointer to about the middle of the file.
        float edge = table.getWidth() - 4;
        drag(edge, 10, edge, table.getHeight() / 2f);
        long pointer = table.getDataPointer();
        // The bounds 20..44 KiB sit around the 32 KiB midpoint, and the pointer must fall on a row
        // start.
        assertTrue(String.valueOf(pointer), pointer > 20 * 1024 && pointer < 44 * 1024);
        assertEquals(0, pointer % table.getColumns());
        // At the bottom the file's last row stays on screen (read before a lift could fling).
        now = SystemClock.uptimeMillis();
        table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, edge, 10, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_MOVE, edge, h / 2, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_MOVE, edge, h - 1, 0));
        // Dragging to the bottom edge puts the last row's start in the pointer: with 8 columns
        // that is 65536 − 8 = 65528.
        assertEquals(64 * 1024 - table.getColumns(), table.getDataPointer());
    }

    @Test
    public void pinchChangesAndKeepsColumnCount() throws Exception {
        open(file("p.bin", new byte[256]));
        HexTable table = table();
        // A fresh table starts with 8 columns.
        assertEquals(8, table.getColumns());
        // The fingers move from 300 px apart to 200 px apart, which raises the count from 8 to 12.
        pinch(table, 300, 200);
        assertEquals(12, table.getColumns());
        // The stored count is 12; the default of 8 would only be returned if nothing had been
        // saved.
        assertEquals(12, PreferenceManager.getDefaultSharedPreferences(activity).getInt(HexTable.TAG + ".columns", 8));
        assertEquals(12, new HexTable(activity).getColumns());
        // Moving the fingers back from 200 px to 300 px returns the table to 8 columns.
        pinch(table, 200, 300);
        assertEquals(8, table.getColumns());
    }

    /** Two fingers moving from one distance apart to another. */
    private static void pinch(HexTable table, float from, float to) {
        long now = SystemClock.uptimeMillis();
        float cy = table.getHeight() / 2f;
        float[] distances = {from, to};
        for (int i = 0; i < distances.length; i++) {
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
            for (int p = 0; p < 2; p++) {
                properties[p] = new MotionEvent.PointerProperties();
                properties[p].id = p;
                coords[p] = new MotionEvent.PointerCoords();
                coords[p].x = table.getWidth() / 2f;
                // The two fingers sit one above the other, centred on the table's middle and the
                // given distance apart.
                coords[p].y = cy + (p == 0 ? -distances[i] / 2 : distances[i] / 2);
            }
            // The first event puts down the second pointer, with index 1 in the action's
            // pointer-index bits; the second event is a move with both fingers at the new
            // distance.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            table.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, action, 2, properties, coords,
                    0, 0, 1, 1, 0, 0, 0, 0));
        }
        // A single up event ends the gesture before the looper runs what it posted.
        table.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, table.getWidth() / 2f, cy, 0));
        idle();
    }
}
