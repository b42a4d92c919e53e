/*
 * Tests how DiffFinder picks the first difference between two files, and how each block type
 * writes and reads its bytes. nextBlock returns a replace, remove or append block, or null when
 * the files match. toBytes puts a one-byte type tag first, and each block's static read takes the
 * stream positioned just after that tag.
 */
package tuba.tools.diff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiffFinderTest {

    /**
     * Builds a finder over two temporary files and returns only its first block.
     */
    private static DiffBlock first(String original, String modified) throws Exception {
        return new DiffFinder(DiffBuilderTest.file(original.getBytes()), DiffBuilderTest.file(modified.getBytes())).nextBlock();
    }

    @Test
    public void shortestBlockWinsAndReplaceWinsTies() throws Exception {
        // A single substituted byte gives a one-byte ReplaceBlock rather than a removal plus an
        // insertion.
        DiffBlock replace = first("abcdef", "abXdef");
        assertTrue(replace instanceof ReplaceBlock);
        assertEquals(2, replace.getStart());
        assertArrayEquals("X".getBytes(), ((ReplaceBlock) replace).data);

        // "cde" is dropped, so the removal covers offsets 2 to 4 inclusive before "fghijkl" lines
        // up again.
        DiffBlock remove = first("abcdefghijkl", "abfghijkl");
        assertTrue(remove instanceof RemoveBlock);
        assertEquals(2, remove.getStart());
        assertEquals(4, remove.getEnd());

        // "XYZ" goes in before the original 'c' at offset 2.
        DiffBlock append = first("abcdef", "abXYZcdef");
        assertTrue(append instanceof AppendBlock);
        assertEquals(2, append.getStart());
        assertArrayEquals("XYZ".getBytes(), ((AppendBlock) append).data);

        assertNull(first("same", "same"));
    }

    @Test
    public void blocksSerializeUnderTheirTags() throws Exception {
        // The arguments are start, data and marker.
        byte[] replace = new ReplaceBlock(7, new byte[]{1, 2}, 9).toBytes();
        assertEquals((byte) 0xf3, replace[0]);
        // The stream skips the tag byte, as read expects.
        ReplaceBlock replaceBack = ReplaceBlock.read(new ByteArrayInputStream(replace, 1, replace.length - 1));
        assertEquals(7, replaceBack.getStart());
        // The end is derived as start plus data length minus one: 7 + 2 - 1 = 8.
        assertEquals(8, replaceBack.getEnd());
        assertEquals(9, replaceBack.getMarker());
        assertArrayEquals(new byte[]{1, 2}, replaceBack.data);

        byte[] remove = new RemoveBlock(3, 5, 11).toBytes();
        assertEquals((byte) 0xf2, remove[0]);
        // The tag plus 24 more bytes; a removal carries no data.
        assertEquals(25, remove.length);
        RemoveBlock removeBack = RemoveBlock.read(new ByteArrayInputStream(remove, 1, remove.length - 1));
        assertEquals(3, removeBack.getStart());
        assertEquals(5, removeBack.getEnd());
        // The length counts both inclusive ends: 5 - 3 + 1 = 3.
        assertEquals(3, removeBack.getLength());
        assertEquals(11, removeBack.getMarker());

        byte[] append = new AppendBlock(4, new byte[]{6, 7, 8}, 2).toBytes();
        assertEquals((byte) 0xf1, append[0]);
        assertEquals(24, append.length);
        // Read is given the 23 bytes that follow the tag.
        assertArrayEquals(new byte[]{6, 7, 8}, AppendBlock.read(new ByteArrayInputStream(append, 1, 23)).data);
    }
}
