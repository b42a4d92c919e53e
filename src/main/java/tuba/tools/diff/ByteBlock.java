/*
 * Holds a block's bytes and sets its range from them: end = start + data.length - 1.
 */
package tuba.tools.diff;

import tuba.tools.filechooser.FileChooserException;

public class ByteBlock extends DiffBlock {

    public byte[] data;

    public ByteBlock(long start, byte[] data, long marker) {
        super(start,start+data.length- 1, marker);
        this.data = data;
    }

    @Override
    public byte[] toBytes() throws FileChooserException {
        return this.data;
    }
}
