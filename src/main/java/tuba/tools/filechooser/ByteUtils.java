/*
 * Static byte and hex helpers for the file chooser, plus a few Android conveniences for fragments,
 * streams, screen density and store links. A static initializer builds two lookup tables once at
 * class load: a two-digit hex string for each of the 256 byte values, and a display character for
 * each byte. byteToHex, toHexString and byteToChar index these tables directly. The remaining
 * methods are independent and keep no state.
 */
package tuba.tools.filechooser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ByteUtils {

    /**
     * Indexed by byte value plus 128, so -128 maps to slot 0 and 127 to slot 255.
     */
    private static final String[] HEX_STRINGS;

    private static boolean initialized;
    /**
     * Keyed by the signed byte value. The initializer fills every byte from -128 to 127, so any
     * lookup by a byte finds an entry.
     */
    private static final SparseArray<Character> CHAR_MAP;

    static {
        HEX_STRINGS = new String[256];
        int i = Byte.MIN_VALUE; // -128
        while (i <= Byte.MAX_VALUE) { // 127
            // Masking turns the signed value into 0-255, so -1 becomes 255 and gives "ff".
            int integer = i & 0xff; // 0-255
            String hex = Integer.toHexString(integer);
            // Values below 16 give a single digit, so a leading zero keeps every entry two
            // characters wide: 10 becomes "0a".
            if (hex.length() == 1) {
                hex = "0" + hex.charAt(0);
            }
            HEX_STRINGS[i + 128] = hex;
            i++;
        }

        CHAR_MAP = new SparseArray<Character>();
        for (int j = Byte.MIN_VALUE; j <= Byte.MAX_VALUE; j++) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTypeface(Typeface.MONOSPACE);
            // Reference width of a digit in the monospace face. Any character that measures
            // differently would break column alignment, so it is shown as '.' instead.
            float width = paint.measureText("0");

            char c;
            //Control characters
            if ((j > 0 && j < 32) || (j > -97 && j < -32) || (j > -25 && j < -4) || j == -2 || j == -1 || j == 127) { //control characters
                c = '.';
            } else {
                // A negative value wraps to a char near 0xFFFF rather than landing in 128-255.
                c = (char) j;
                if (width != paint.measureText(String.valueOf(c))) { //Not drawn with the monospace width, so replace it
                    c = '.';
                }
            }
            CHAR_MAP.put((byte) j, c);
        }
    }

    /**
     * Naive search that returns the start index of the first occurrence of search in src, or -1 if
     * there is none. The outer bound stops once fewer than search.length bytes remain. An empty
     * search matches at 0 when src is non-empty, but returns -1 when src is empty.
     */
    public static int indexOf(final byte[] src, final byte[] search) {
        int number = -1;

        if (search.length > src.length) {
            return number;
        }

        for (int i = 0; i < src.length && search.length + i <= src.length; i++) {
            int matchedLength = 0;
            for (int j = 0; j < search.length; j++) {
                if (search[j] == src[i + j]) {
                    matchedLength++;
                } else {
                    break;
                }
            }

            if (matchedLength == search.length) {
                number = i;
                break;
            }
        }

        return number;
    }

    /**
     * Commits while allowing state loss, so showing a dialog after the host has saved its state
     * does not throw, though the dialog may not survive a restore.
     */
    public static void showFragment(FragmentManager fragmentManager, DialogFragment fragment, String tag) {
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(fragment, tag);
        transaction.commitAllowingStateLoss();
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(byteToHex(b));
        }
        return sb.toString();
    }

    /**
     * Big-endian order: 0x01020304 becomes {1, 2, 3, 4}.
     */
    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value >>> 24);
        bytes[1] = (byte) (value >>> 16);
        bytes[2] = (byte) (value >>> 8);
        bytes[3] = (byte) value;
        return bytes;
    }

    /**
     * Swaps elements in place, working inward from both ends; with an odd length the middle
     * element stays put.
     */
    public static void reverse(final byte[] array) {
        byte b;
        for (int i = 0; i < array.length / 2; i++) {
            b = array[i];
            array[i] = array[array.length - i - 1];
            array[array.length - i - 1] = b;
        }
    }

    /**
     * -1 becomes 255 and -128 becomes 128; non-negative values pass through unchanged.
     */
    public static int unsignedByte(final byte b) {
        int signed = b;

        if (signed < 0) {
            signed = 256 + signed;
        }

        return signed;
    }

    /**
     * Zero-fills to length. With left true, data stays at index 0 and zeros follow it; with left
     * false, data is right-aligned, so {1, 2} padded to 4 gives {0, 0, 1, 2}. Throws if data is
     * already longer than length.
     */
    public static byte[] padBytes(final byte[] data, final int length, final boolean left) {
        if (length < data.length) {
            throw new IllegalArgumentException();
        }
        final byte[] padded = new byte[length];
        if (left) {
            System.arraycopy(data, 0, padded, 0, data.length);
        } else {
            System.arraycopy(data, 0, padded, length - data.length, data.length);
        }
        return padded;
    }

    /**
     * digits counts bytes, so the result has digits*2 hex characters: 255 with digits 2 gives
     * "00ff". A longer raw string keeps only its low-order characters, so 0x12345 with digits 1
     * gives "45".
     */
    public static String toPaddedHex(final long data, final int digits) {
        final String raw = Long.toHexString(data);
        final int padding = digits * 2 - raw.length();
        if (padding < 0) {
            return raw.substring(padding * -1, raw.length());
        } else if (padding == 0) {
            return raw;
        } else {
            final StringBuilder formatted = new StringBuilder();
            for (int i = 0; i < padding; i++) {
                formatted.append("0");
            }
            formatted.append(raw);
            return formatted.toString();
        }
    }

    public static String byteToHex(byte b) {
        return HEX_STRINGS[b + 128];
    }


    /**
     * Reads up to seven bytes as a big-endian unsigned value, so {0x01, 0x02} gives 258 and an
     * empty array gives 0. Eight or more bytes are refused, which keeps the result non-negative.
     */
    public static long bytesToLong(byte[] data) {
        if (data.length > 7) {
            throw new IllegalArgumentException("data");
        }
        long raw = 0;
        int ex = 0;
        for (int i = data.length - 1; i >= 0; i--) {
            raw |= (long) unsignedByte(data[i]) << ex * 8;
            ex++;
        }
        return raw;
    }

    /**
     * The argument is unboxed, so a null argument throws.
     */
    public static char byteToChar(final Byte b) {
        return CHAR_MAP.get(b);
    }

    /**
     * Inclusive at both ends, and the bounds may come in either order: inRange(5, 10, 1) is true.
     */
    public static boolean inRange(final long number, final long boundOne, final long boundTwo) {
        boolean result;

        if (boundOne <= boundTwo) {
            result = number >= boundOne && number <= boundTwo;
        } else {
            result = number >= boundTwo && number <= boundOne;
        }

        return result;
    }

    /**
     * Each word character is taken as one hex digit and any whitespace after it is skipped, so "0a
     * 1b" and "0a1b" both give {0x0a, 0x1b}. Callers must pass only hex digits, since any other
     * word character makes parseInt throw.
     */
    public static byte[] hexStringToBytes(final String hex) {
        if (TextUtils.isEmpty(hex)) {
            return new byte[]{};
        }

        List<Byte> bytes = new ArrayList<Byte>();

        Pattern p = Pattern.compile("(\\w)\\s*");
        Matcher m = p.matcher(hex);

        List<String> values = new ArrayList<String>();
        while (m.find()) {
            values.add(m.group(1));
        }
        if (values.size() == 0) {
            return new byte[]{};
        }
        //Pad it
        int start = 0;
        // An odd count turns the first digit into a byte of its own, so "abc" gives {0x0a, 0xbc}.
        // This also keeps the pairing loop below from reading past the end.
        if (values.size() % 2 != 0) {
            bytes.add((byte) Integer.parseInt(values.get(0), 16));
            start = 1;
        }
        for (int i = start; i < values.size(); i += 2) {
            String octet = values.get(i) + values.get(i + 1);
            // The cast keeps only the low eight bits, so "ff" becomes -1.
            bytes.add((byte) Integer.parseInt(octet, 16));
        }

        byte[] intBytes = new byte[bytes.size()];
        for (int i = 0; i < intBytes.length; i++) {
            intBytes[i] = bytes.get(i);
        }

        return intBytes;
    }

    /**
     * Closes the stream, tolerating null and swallowing IOException; the two overloads below do
     * the same for the other stream types.
     */
    public static void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void closeQuietly(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void closeQuietly(RandomAccessFile stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static float dpToPx(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline density, so at 480 dpi, 10 dp becomes 30 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Tries the store app's own URI scheme first. If no activity handles it, a web store page is
     * opened instead, and if that also fails, the activity is finished.
     */
    public static void openMarketPage(Activity activity, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (Throwable ex) {
                activity.finish();
            }
        }
    }

    /**
     * Reads the whole stream into a byte array.
     *
     * @param input The input stream
     * @return The bytes of that stream; null on error
     */
    public static byte[] readAllBytes(InputStream input) {
        byte[] result;
        try {
            ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();

            // Reads in 2048-byte chunks until read returns -1. The input is not closed here, so
            // the caller still owns it.
            byte[] buffer = new byte[2048];
            int len;
            while ((len = input.read(buffer, 0, buffer.length)) != -1) {
                objOutStream.write(buffer, 0, len);
            }

            objOutStream.flush();
            result = objOutStream.toByteArray();
        } catch (Throwable ignored) {
            result = null;
        }
        return result;
    }

}
