package tuba.tools.hextable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import tuba.tools.R;
import tuba.tools.browser.HexFileBrowseActivity_;
import tuba.tools.diff.ProviderManager;
import tuba.tools.shell.RootHelper;
import tuba.tools.ui.HexTable;

/**
 * Drives the main screen as a user does: menu items, taps and presses on the table, dialogs'
 * buttons. Tasks run their background part in place, so each step ends when the main looper is
 * idle.
 */
public abstract class Screen {

    protected HexActivity_ activity;

    @Before
    public void startScreen() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(HexActivity_.class,
                HexActivity_.intent(RuntimeEnvironment.getApplication()).get()).setup().get();
        idle();
    }

    @After
    public void closeFiles() {
        ProviderManager.getInstance().clear();
        RootHelper.getInstance().finish();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected File file(String name, byte[] data) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    protected void menu(int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Answers the file browser that the last menu action opened, with the given request code. */
    protected void browserReturns(int requestCode, String path) {
        Intent browser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(HexFileBrowseActivity_.class.getName(), browser.getComponent().getClassName());
        shadowOf(activity).receiveResult(browser, Activity.RESULT_OK, new Intent().putExtra("file_name", path));
        idle();
    }

    protected void open(File file) {
        menu(R.id.open_file);
        browserReturns(1, file.getAbsolutePath());
    }

    protected TableFragment fragment() {
        return (TableFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    protected HexTable table() {
        return fragment().getHexTable();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void click(Dialog dialog, int which) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** A tap on the byte at the given offset from the first shown one. */
    protected void tap(int offset) {
        press(offset, Duration.ofMillis(50));
    }

    /** Touches the byte at the given offset from the first shown one and lifts after a while. */
    private void press(int offset, Duration held) {
        HexTable table = table();
        float x = table.getFirstColumnOffset() + (offset % table.getColumns()) * table.getColumnWidth() + 2;
        float y = (offset / table.getColumns()) * table.getRowHeight() + table.getRowHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(held);
        table.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A drag on the table from one point to another, with a move between. */
    protected void drag(float x1, float y1, float x2, float y2) {
        drag(table(), x1, y1, x2, y2);
    }

    /** A drag on a view from one point to another, with a move between. */
    protected static void drag(View table, float x1, float y1, float x2, float y2) {
        long now = SystemClock.uptimeMillis();
        table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            table.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 30, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        table.dispatchTouchEvent(MotionEvent.obtain(now, now + 330, MotionEvent.ACTION_UP, x2, y2, 0));
        idle();
    }

    /** Drags the paste or fill marker so that it lands on the given offset. */
    protected void dragMarkerTo(int offset) {
        HexTable table = table();
        // The marker sits two rows above the finger; rows count from the first text baseline.
        int row = offset / table.getColumns() + 2;
        float x = table.getFirstColumnOffset() + (offset % table.getColumns()) * table.getColumnWidth() + 2;
        float y = (row + 1) * table.getRowHeight() + 1;
        drag(x, y + 4 * table.getRowHeight(), x, y);
    }

    /** A long press on the byte at the given offset, which starts the selection mode. */
    protected void longPress(int offset) {
        press(offset, Duration.ofSeconds(1));
    }

    /** Picks an item of the selection mode's menu. */
    protected void action(int id) throws ReflectiveOperationException {
        Field field = TableFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(fragment())).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The first text field inside a view, such as a dialog's window. */
    protected static EditText field(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = field(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected <T extends View> T view(int id) {
        return fragment().getView().findViewById(id);
    }
}
