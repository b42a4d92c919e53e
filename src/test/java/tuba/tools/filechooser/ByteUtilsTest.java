/*
 * Tests ByteUtils conversions: hex text to bytes and back, big-endian packing of numbers, padding,
 * reversing, searching inside arrays, range checks, and mapping bytes to printable characters.
 */
package tuba.tools.filechooser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteUtilsTest {

    @Test
    public void hexTextToBytesAndBack() {
        // With an odd number of digits the first byte takes one digit, so "abc" becomes 0a bc.
        assertArrayEquals(new byte[]{0x0a, (byte) 0xbc}, ByteUtils.hexStringToBytes("abc"));
        // Spaces are ignored, so "12 3 4" reads as 1234.
        assertArrayEquals(new byte[]{0x12, 0x34}, ByteUtils.hexStringToBytes("12 3 4"));
        assertArrayEquals(new byte[0], ByteUtils.hexStringToBytes(""));
        assertEquals("00ff10", ByteUtils.toHexString(new byte[]{0, -1, 16}));
        assertEquals("ff", ByteUtils.byteToHex((byte) -1));
        // The second argument counts bytes: 0x1234 cut to one byte gives "34", and 0xa padded to
        // two bytes gives "000a".
        assertEquals("34", ByteUtils.toPaddedHex(0x1234, 1));
        assertEquals("000a", ByteUtils.toPaddedHex(0xa, 2));
    }

    @Test
    public void numbersToBytesAndBack() {
        assertArrayEquals(new byte[]{1, 2, 3, 4}, ByteUtils.intToBytes(0x01020304));
        // Bytes are read big-endian, first byte highest.
        assertEquals(0x0102L, ByteUtils.bytesToLong(new byte[]{1, 2}));
        assertEquals(0x12345678L, ByteUtils.bytesToLong(new byte[]{0x12, 0x34, 0x56, 0x78}));
        // Each byte counts as unsigned, so a leading 0xff gives a positive long.
        assertEquals(0xff000001L, ByteUtils.bytesToLong(new byte[]{-1, 0, 0, 1}));
        // More than four bytes still fit, up to the width of a long.
        assertEquals(0x0102030405L, ByteUtils.bytesToLong(new byte[]{1, 2, 3, 4, 5}));
        assertEquals(255, ByteUtils.unsignedByte((byte) -1));
        // The flag picks the side: false adds zeros in front, true adds them after.
        assertArrayEquals(new byte[]{0, 0, 1, 2}, ByteUtils.padBytes(new byte[]{1, 2}, 4, false));
        assertArrayEquals(new byte[]{1, 2, 0, 0}, ByteUtils.padBytes(new byte[]{1, 2}, 4, true));
        byte[] reversed = {1, 2, 3};
        ByteUtils.reverse(reversed);
        assertArrayEquals(new byte[]{3, 2, 1}, reversed);
    }

    @Test
    public void searchesAndRanges() {
        assertEquals(2, ByteUtils.indexOf(new byte[]{1, 2, 3, 4}, new byte[]{3, 4}));
        assertEquals(-1, ByteUtils.indexOf(new byte[]{1, 2, 3}, new byte[]{3, 4}));
        assertEquals(-1, ByteUtils.indexOf(new byte[]{1}, new byte[]{1, 2}));
        assertTrue(ByteUtils.inRange(5, 9, 5));
        assertFalse(ByteUtils.inRange(10, 5, 9));
        assertEquals('A', ByteUtils.byteToChar((byte) 'A'));
        // A control byte such as 10 is shown as '.'.
        assertEquals('.', ByteUtils.byteToChar((byte) 10));
    }
}
