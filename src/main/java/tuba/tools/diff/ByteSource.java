/*
 * Declares one call that renders an object as a byte array.
 */
package tuba.tools.diff;

import tuba.tools.filechooser.FileChooserException;

public interface ByteSource {

    public byte[] toBytes() throws FileChooserException;
}
