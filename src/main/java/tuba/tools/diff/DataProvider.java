/*
 * Declares what a viewer needs from its data: size, bytes, position mapping, colors and editing
 * calls.
 */
package tuba.tools.diff;

public interface DataProvider {

    long size();
    Byte byteAt(long position);
    void patchRange(long start,long end);
    void writeBytes(long offset, byte [] data);
    String getPath();
    boolean isUnchanged(long position);
    long toOriginalPosition(long position);
    void commit();
    int colorAt(long position);
    boolean isEditable();
}
