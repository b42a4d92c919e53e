/*
 * Tests FileBuffer, the editable view of a file handed out by ProviderManager. Edits come from
 * replaceBytes, writeBytes (insert) and patchRange (remove). Undo pops them in reverse order, and
 * the buffer can save in place or to another file, search in chunks in both directions, and save
 * and load edit lists. Buffers are shared through the manager's singleton by absolute path, so
 * tearDown clears it and finishes RootHelper after each test to keep one test's buffers and helper
 * state out of the next. Test files are written to the application's files directory.
 */
package tuba.tools.diff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tuba.tools.filechooser.FileChooserException;
import tuba.tools.shell.RootHelper;

@RunWith(RobolectricTestRunner.class)
public class FileBufferTest {

    private static final byte[] DATA = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    @After
    public void tearDown() {
        ProviderManager.getInstance().clear();
        RootHelper.getInstance().finish();
    }

    /**
     * Overwrites any earlier file of the same name, so each test starts from fresh bytes.
     */
    private static File file(String name, byte[] data) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static FileBuffer open(File file) throws Exception {
        // The manager is keyed by absolute path; the same path returns the buffer already open.
        return ProviderManager.getInstance().getProvider(file.getAbsolutePath());
    }

    private static byte[] view(FileBuffer buffer) {
        // Reads the whole visible range; the int cast holds for the sizes used here.
        return buffer.readBytes(0, (int) buffer.size());
    }

    @Test
    public void editsShapeTheViewAndUndoRevertsThemInOrder() throws Exception {
        FileBuffer buffer = open(file("e.bin", DATA));
        buffer.replaceBytes(true, 1, new byte[]{11, 12});
        buffer.writeBytes(4, new byte[]{40, 41});
        buffer.patchRange(0, 0);
        // Trace: the replace gives 0 11 12 3 ..., inserting 40 41 at 4 gives 12 bytes, and
        // removing offset 0 to 0 leaves 11.
        assertArrayEquals(new byte[]{11, 12, 3, 40, 41, 4, 5, 6, 7, 8, 9}, view(buffer));
        assertEquals(11, buffer.size());
        // Reads outside the buffer give zero rather than null.
        assertEquals(0, (byte) buffer.byteAt(-1));
        assertEquals(0, (byte) buffer.byteAt(11));

        // Undoing the removal returns the block that started at 0 and restores the 12 bytes.
        assertEquals(0, buffer.undo().getStart());
        assertEquals(12, buffer.size());
        PlainBlock inserted = buffer.undo();
        assertEquals(4, inserted.getStart());
        // The insert block's end is inclusive, so two bytes at 4 end at 5.
        assertEquals(5, inserted.getEnd());
        assertEquals(10, buffer.size());
        buffer.undo();
        assertArrayEquals(DATA, view(buffer));
        assertFalse(buffer.hasUndo());
        // With the stack empty, undo returns null instead of failing.
        assertNull(buffer.undo());
    }

    @Test
    public void replacingTheSameCellKeepsOneUndoStepAndEqualBytesAddNone() throws Exception {
        FileBuffer buffer = open(file("r.bin", DATA));
        buffer.replaceBytes(true, 2, new byte[]{20});
        // A second replace of the same cell merges into the first undo step.
        buffer.replaceBytes(true, 2, new byte[]{21});
        // Writing the byte already there adds no step, so one undo below clears every change.
        buffer.replaceBytes(false, 5, new byte[]{5});
        assertEquals(21, (byte) buffer.byteAt(2));
        buffer.undo();
        assertFalse(buffer.hasChanges());
        // Writing at 12 in a 10-byte buffer grows it to 13 bytes.
        buffer.replaceBytes(false, 12, new byte[]{7});
        assertEquals(13, buffer.size());
        assertEquals(7, (byte) buffer.byteAt(12));
        // Three bytes from 12 extend the buffer to 15, and one undo returns it to 13, so that
        // write is a single step.
        buffer.replaceBytes(false, 12, new byte[]{8, 9, 10});
        assertEquals(15, buffer.size());
        assertEquals(10, (byte) buffer.byteAt(14));
        buffer.undo();
        assertEquals(13, buffer.size());
    }

    @Test
    public void saveWritesInsertsAndRemovalsIntoTheFile() throws Exception {
        File grown = file("g.bin", DATA);
        FileBuffer buffer = open(grown);
        buffer.writeBytes(2, new byte[]{50, 51, 52});
        buffer.replaceBytes(true, 0, new byte[]{99});
        byte[] expected = view(buffer);
        buffer.save();
        assertArrayEquals(expected, Files.readAllBytes(grown.toPath()));
        // After saving, the edits are part of the file and the view still shows the same bytes.
        assertFalse(buffer.hasChanges());
        assertArrayEquals(expected, view(buffer));

        File shrunk = file("s.bin", DATA);
        buffer = open(shrunk);
        // The removal is inclusive, dropping bytes 3, 4, 5 and 6.
        buffer.patchRange(3, 6);
        buffer.save();
        assertArrayEquals(new byte[]{0, 1, 2, 7, 8, 9}, Files.readAllBytes(shrunk.toPath()));

        // Written backward in 2 MB blocks, the lowest block included.
        byte[] big = new byte[5 * 1024 * 1024 + 3];
        for (int i = 0; i < big.length; i++) {
            // Values change every 1000 bytes, so a block written to the wrong place shows up in
            // the comparison.
            big[i] = (byte) (i / 1000);
        }
        // One size just over five megabytes and one a byte short of four.
        for (int size : new int[]{big.length, 4 * 1024 * 1024 - 1}) {
            File large = file("big" + size + ".bin", java.util.Arrays.copyOf(big, size));
            buffer = open(large);
            // Inserting at offset 0 shifts every byte of the file one place on save.
            buffer.writeBytes(0, new byte[]{1});
            expected = view(buffer);
            buffer.save();
            assertArrayEquals(expected, Files.readAllBytes(large.toPath()));
        }
    }

    @Test
    public void saveAsWritesTheViewElsewhere() throws Exception {
        File source = file("src.bin", DATA);
        FileBuffer buffer = open(source);
        // Offset 10 is the end of the 10-byte file, so this appends two bytes.
        buffer.writeBytes(10, new byte[]{10, 11});
        File target = new File(source.getParent(), "dst.bin");
        // Save as goes through a copy of the buffer, as the main screen does.
        new FileBuffer(buffer).saveAs(target);
        assertArrayEquals(view(buffer), Files.readAllBytes(target.toPath()));
        // The source keeps its bytes; only the target receives the edits.
        assertArrayEquals(DATA, Files.readAllBytes(source.toPath()));
    }

    @Test
    public void searchFindsAcrossChunksInBothDirections() throws Exception {
        byte[] data = new byte[20000];
        // This match straddles offset 8192.
        data[8190] = 7;
        data[8191] = 8;
        data[8192] = 9;
        data[15000] = 7;
        data[15001] = 8;
        data[15002] = 9;
        FileBuffer buffer = open(file("big.bin", data));
        byte[] pattern = {7, 8, 9};
        assertEquals(8190, buffer.search(0, pattern, false));
        // A match starting before the offset is skipped, so the next one at 15000 is found.
        assertEquals(15000, buffer.search(8191, pattern, false));
        assertEquals(-1, buffer.search(15001, pattern, false));
        // An empty pattern finds nothing.
        assertEquals(-1, buffer.search(0, new byte[0], false));

        // Backward gives the last match starting at or before the offset, stepping chunks toward
        // the start and stopping after the one at 0.
        assertEquals(15000, buffer.search(17000, pattern, true));
        // A match starting exactly at the offset counts when searching backward.
        assertEquals(15000, buffer.search(15000, pattern, true));
        assertEquals(8190, buffer.search(14999, pattern, true));
        // 8189 lies before the first match, so nothing is found.
        assertEquals(-1, buffer.search(8189, pattern, true));
        assertEquals(-1, buffer.search(17000, new byte[]{1, 2}, true));
    }

    @Test
    public void editListRoundTripsEveryBlockKind() throws Exception {
        FileBuffer buffer = open(file("l.bin", DATA));
        buffer.replaceBytes(true, 1, new byte[]{31});
        buffer.writeBytes(3, new byte[]{32, 33});
        buffer.patchRange(7, 8);
        // After the removal the buffer holds 10 bytes, so offset 10 appends at the end. The list
        // then holds a replace, an insert, a removal and an append.
        buffer.writeBytes(10, new byte[]{34});
        File edits = new File(RuntimeEnvironment.getApplication().getFilesDir(), "l.diff");
        buffer.saveEdits(edits);

        FileBuffer copy = open(file("l2.bin", DATA));
        // The list is applied to a separate buffer over a second file with the same bytes.
        copy.loadEdits(edits);
        assertArrayEquals(view(buffer), view(copy));
        assertEquals(buffer.size(), copy.size());
    }

    @Test
    public void malformedEditListsLeaveTheEditsAlone() throws Exception {
        FileBuffer buffer = open(file("m.bin", DATA));
        buffer.replaceBytes(true, 0, new byte[]{42});
        // Bytes that are not a gzip stream.
        File notGzip = file("plain.diff", new byte[]{1, 2, 3});
        File badRemoval = new File(notGzip.getParent(), "removal.diff");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(badRemoval))) {
            // A well-formed removal, with its tag, whose range runs far past the 10-byte file.
            out.write(new RemoveBlock(5, 50, 0).toBytes());
        }
        for (File edits : new File[]{notGzip, badRemoval}) {
            try {
                buffer.loadEdits(edits);
                fail(edits.getName());
            } catch (FileChooserException expected) {
                // Each failed load leaves the earlier edit and the size as they were.
                assertEquals(42, (byte) buffer.byteAt(0));
                assertEquals(10, buffer.size());
            }
        }
    }
}
