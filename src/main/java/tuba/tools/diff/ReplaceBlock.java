package tuba.tools.diff;

import java.io.IOException;
import java.io.InputStream;

import tuba.tools.filechooser.FileChooserException;

/**
 * Overwritten bytes. Serialized in AppendBlock's layout under the tag 0xf3.
 */
public class ReplaceBlock extends ByteBlock {

    public ReplaceBlock(long start, byte[] data, long marker) {
        super(start, data, marker);
    }

    @Override
    public byte[] toBytes() throws FileChooserException {
        byte[] bytes = new AppendBlock(getStart(), data, getMarker()).toBytes();
        bytes[0] = (byte) 0xf3;
        return bytes;
    }

    /**
     * Expects the 0xf3 tag to be already consumed.
     */
    public static ReplaceBlock read(InputStream in) throws IOException {
        AppendBlock block = AppendBlock.read(in);
        return new ReplaceBlock(block.getStart(), block.data, block.getMarker());
    }
}
