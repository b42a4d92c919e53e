/*
 * Tests that turn one file into another with a list of diff blocks, and that show that list from
 * either side. The static file helper writes bytes to a temporary file, and DiffFinderTest uses it
 * as well. DiffBuilder.build returns the blocks, an empty list for equal files, or null once
 * cancelled. FileDataProvider lays those blocks over the original file: with its flag false it
 * shows the modified bytes, and with it true it shows the original bytes. On each side, bytes that
 * exist only on the other side appear as null gaps, which view renders as underscores and
 * assertShows checks through isUnchanged and toOriginalPosition.
 */
package tuba.tools.diff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Resources;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tuba.tools.R;
import tuba.tools.filechooser.FileChooserException;

@RunWith(RobolectricTestRunner.class)
public class DiffBuilderTest {

    /**
     * Against MODIFIED, "23" is replaced by "XX", "ZZZZ" is inserted before "f", and "op" is
     * removed.
     */
    private static final byte[] ORIGINAL = "0123456789abcdefghijklmnopqrstuv".getBytes();
    private static final byte[] MODIFIED = "01XX456789abcdeZZZZfghijklmnqrstuv".getBytes();

    /**
     * Package-visible so DiffFinderTest can reuse it; the file is deleted when the JVM exits.
     */
    static File file(byte[] data) throws Exception {
        File file = File.createTempFile("diff", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Draws every position of the provider as one character, so gaps stay visible next to real
     * bytes.
     */
    private static String view(DataProvider provider) {
        StringBuilder text = new StringBuilder();
        for (long i = 0; i < provider.size(); i++) {
            Byte value = provider.byteAt(i);
            // The double cast unboxes the Byte before widening it to a char, which is enough for
            // the ASCII test data.
            text.append(value == null ? '_' : (char) (byte) value);
        }
        return text.toString();
    }

    /** Builds the blocks for a pair and checks the modified and the original view against it. */
    private static void assertRebuilds(String original, String modified) throws Exception {
        File file = file(original.getBytes());
        // Both providers wrap the same original file, so the blocks alone must produce either
        // side.
        ArrayList<DiffBlock> blocks = new DiffBuilder(file, file(modified.getBytes())).build();
        assertShows(new FileDataProvider(file, blocks, false), modified);
        assertShows(new FileDataProvider(file, blocks, true), original);
    }

    /**
     * Without its gaps a view holds its file; each other position is unchanged and maps to its
     * place in that file.
     */
    private static void assertShows(DataProvider provider, String expected) {
        StringBuilder shown = new StringBuilder();
        for (long i = 0; i < provider.size(); i++) {
            Byte value = provider.byteAt(i);
            // A gap is the only position that reports changed, so replaced or inserted bytes that
            // are present still count as unchanged here.
            assertEquals(expected + " at " + i, value != null, provider.isUnchanged(i));
            if (value != null) {
                // The n-th byte that is present must map to offset n of the file shown. In the
                // inverted view, 'f' at 19 follows four gaps and maps to 15.
                assertEquals(expected + " at " + i, shown.length(), provider.toOriginalPosition(i));
                shown.append((char) (byte) value);
            }
        }
        assertEquals(expected, shown.toString());
    }

    @Test
    public void blocksTurnOneFileIntoTheOther() throws Exception {
        List<DiffBlock> blocks = new DiffBuilder(file(ORIGINAL), file(MODIFIED)).build();
        // One block per change in ORIGINAL versus MODIFIED, in file order.
        assertEquals(3, blocks.size());
        assertTrue(blocks.get(0) instanceof ReplaceBlock);
        assertEquals(2, blocks.get(0).getStart());
        assertArrayEquals("XX".getBytes(), ((ReplaceBlock) blocks.get(0)).data);
        assertTrue(blocks.get(1) instanceof AppendBlock);
        // The insertion sits before original offset 15, the 'f' after "abcde".
        assertEquals(15, blocks.get(1).getStart());
        assertArrayEquals("ZZZZ".getBytes(), ((AppendBlock) blocks.get(1)).data);
        assertTrue(blocks.get(2) instanceof RemoveBlock);
        assertEquals(24, blocks.get(2).getStart());
        // The end is inclusive: "op" is at offsets 24 and 25 of the original.
        assertEquals(25, blocks.get(2).getEnd());

        // Replaced, inserted and removed bytes, a change cut short by either end, appends, and an
        // empty original.
        assertRebuilds(new String(ORIGINAL), new String(MODIFIED));
        // Here the change runs into the end of the shorter modified file; the next pair runs past
        // the end of the original.
        assertRebuilds("abcdefgh", "abcXY");
        assertRebuilds("abcd", "abXYZW");
        assertRebuilds("abc", "abcXYZ");
        // Several interleaved inserts and one replacement in a single pair.
        assertRebuilds("0123456789", "01ZZ234YYY5X789");
        assertRebuilds("", "abc");

        // Equal files give an empty list rather than null.
        assertTrue(new DiffBuilder(file(ORIGINAL), file(ORIGINAL)).build().isEmpty());
        DiffBuilder cancelled = new DiffBuilder(file(ORIGINAL), file(MODIFIED));
        cancelled.cancel();
        // Cancelling before build makes build return null instead of blocks.
        assertNull(cancelled.build());
    }

    @Test
    public void filesTooDifferentAreRefused() throws Exception {
        // Against 300 zero bytes, every odd byte differs, so the 150 scattered changes are more
        // than the builder accepts.
        byte[] alternating = new byte[300];
        for (int i = 1; i < alternating.length; i += 2) {
            alternating[i] = 1;
        }
        try {
            new DiffBuilder(file(new byte[300]), file(alternating)).build();
            fail();
        } catch (FileChooserException expected) {
            // Refusal is reported as a FileChooserException, checked here by part of its message.
            assertTrue(expected.getMessage().contains("to different"));
        }
    }

    @Test
    public void providerOverlaysTheBlocksOnEitherSide() throws Exception {
        File original = file(ORIGINAL);
        ArrayList<DiffBlock> blocks = new DiffBuilder(original, file(MODIFIED)).build();
        FileDataProvider modified = new FileDataProvider(original, blocks, false);
        // 36 is the 34 modified bytes plus the two gaps for the removed "op", and also the 32
        // original bytes plus four gaps for "ZZZZ".
        assertEquals(36, modified.size());
        assertEquals("01XX456789abcdeZZZZfghijklmn__qrstuv", view(modified));
        FileDataProvider inverted = new FileDataProvider(original, blocks, true);
        assertEquals("0123456789abcde____fghijklmnopqrstuv", view(inverted));

        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // Each change has its own colour: the replaced byte at 2, an inserted byte at 16, and the
        // removal gap at 28. Unchanged byte 0 is transparent.
        assertEquals(resources.getColor(R.color.blue), modified.colorAt(2));
        assertEquals(resources.getColor(R.color.material_blue_grey_800), modified.colorAt(16));
        assertEquals(resources.getColor(R.color.red), modified.colorAt(28));
        assertEquals(resources.getColor(android.R.color.transparent), modified.colorAt(0));

        // The diff view cannot be edited and reports the path of the original file.
        assertFalse(modified.isEditable());
        assertEquals(original.getPath(), modified.getPath());
    }
}
