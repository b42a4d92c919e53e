/*
 * The test runs in three stages that share two helpers: idle, which drains the main looper so
 * posted work runs, and save, which draws the decor view into a PNG. The splash stage polls until
 * the splash records its next activity, and the main stage builds HexActivity_ from that exact
 * intent. The file stage grants any permission the activity requests, then polls until the file
 * list fills before reading the first row of the hex table.
 */
package tuba.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import tuba.tools.filechooser.ByteUtils;
import tuba.tools.hextable.HexActivity_;
import tuba.tools.splash.Splash_;
import tuba.tools.ui.HexTable;

/**
 * Does the host's part in starting the app: launches Splash_ as the launcher would, follows it to
 * the main screen, and, given -Dapp.file=PATH, opens that file through an ACTION_VIEW intent as
 * another app would. Prints what each screen shows and saves it as target/NAME.png.
 *
 * <pre>mvn -B test -Dtest=StartApp [-Dapp.file=PATH]</pre>
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Splash_ splash = Robolectric.buildActivity(Splash_.class, launcher).setup().get();
        // The shell starts in the background; the splash opens the main screen once it runs.
        for (int i = 0; i < 100 && shadowOf(splash).peekNextStartedActivity() == null; i++) {
            // Polls up to 100 times at 100 ms each, about ten seconds in all, and stops as soon as
            // a started activity is recorded; idle runs the callbacks queued in the meantime.
            Thread.sleep(100);
            idle();
        }
        System.out.println("Splash: " + ((TextView) splash.findViewById(R.id.process_text)).getText());
        save(splash, "splash");

        // Takes the intent peeked above, so the main screen is built with whatever extras the
        // splash put on it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        HexActivity_ main = Robolectric.buildActivity(HexActivity_.class, next).setup().get();
        idle();
        printMain(main);
        save(main, "main");

        String path = System.getProperty("app.file");
        if (path != null && !path.isEmpty()) {
            // Uses an absolute file URI, so a relative PATH is resolved against the working
            // directory.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path).getAbsoluteFile()));
            HexActivity_ withFile = Robolectric.buildActivity(HexActivity_.class, view).setup().get();
            // The app asks for the storage permission; the user grants it.
            ShadowActivity.PermissionsRequest request = shadowOf(withFile).getLastRequestedPermission();
            // A null request means the activity asked for nothing, so the grant step is skipped.
            if (request != null) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                // Granting changes only the permission state of the shadow application, so the
                // result callback is called directly to let the activity react as it would to the
                // system dialog.
                withFile.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[]{PackageManager.PERMISSION_GRANTED});
            }
            // Polls up to 50 times at 100 ms each until the file list has at least one entry.
            for (int i = 0; i < 50 && ((ListView) withFile.findViewById(R.id.file_list)).getCount() == 0; i++) {
                Thread.sleep(100);
                idle();
            }
            idle();
            printMain(withFile);
            ListView files = withFile.findViewById(R.id.file_list);
            if (files.getCount() > 0) {
                // Prints the last list entry, taken to be the file just opened.
                System.out.println("  open file: " + files.getItemAtPosition(files.getCount() - 1));
                HexTable table = withFile.findViewById(R.id.hex_table);
                // The row width is the table's column count capped by the file size. For example,
                // 16 columns and a 10-byte file read bytes 0 to 9.
                int columns = Math.min(table.getColumns(), (int) table.getProvider().size());
                byte[] row = new byte[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = table.getProvider().byteAt(i);
                }
                System.out.println("  first row: " + ByteUtils.toHexString(row));
            } else {
                System.out.println("  no file opened");
            }
            save(withFile, "file");
        }
    }

    private static void printMain(Activity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // A null title prints as empty quotes.
        System.out.println("Main screen: title \"" + (toolbar.getTitle() == null ? "" : toolbar.getTitle()) + "\"");
        Menu menu = toolbar.getMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Puts a separator before every title except the first, giving "A, B, C".
            items.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
        }
        System.out.println("  menu: " + items);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because createBitmap rejects a width or height
        // of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, because FileOutputStream does not create missing
        // folders.
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value of 100 has no effect here, because PNG is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png.getAbsolutePath());
    }
}
