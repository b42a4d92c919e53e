package tuba.tools.diff;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tuba.tools.filechooser.FileChooserException;

/**
 * Removed bytes, start to end inclusive. Serialized as tag 0xf2, 8-byte start, 8-byte end, then
 * an 8-byte marker.
 */
public class RemoveBlock extends DiffBlock {

    public RemoveBlock(long start, long end, long marker) {
        super(start, end, marker);
    }

    @Override
    public byte[] toBytes() throws FileChooserException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(out);
        try {
            dataOut.writeByte(0xf2);
            dataOut.writeLong(getStart());
            dataOut.writeLong(getEnd());
            dataOut.writeLong(getMarker());
        } catch (IOException e) {
            throw new FileChooserException(e.getMessage());
        }
        return out.toByteArray();
    }

    /**
     * Expects the 0xf2 tag to be already consumed.
     */
    public static RemoveBlock read(InputStream in) throws IOException {
        DataInputStream dataIn = new DataInputStream(in);
        long start = dataIn.readLong();
        long end = dataIn.readLong();
        return new RemoveBlock(start, end, dataIn.readLong());
    }
}
