/*
 * Turns an append block into bytes and back. toBytes writes a tag byte, the start position, the
 * data length, the data and the marker through a DataOutputStream. read parses the same fields in
 * the same order but begins after the tag, so the tag must already have been taken off the stream.
 * readData fills the payload in reads of at most 8192 bytes.
 */
package tuba.tools.diff;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import tuba.tools.filechooser.FileChooserException;

public class AppendBlock extends ByteBlock {

    public AppendBlock(long start, byte[] data, long marker) {
        super(start,data,marker);
    }

    @Override
    public byte[] toBytes() throws FileChooserException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(out);
        try {
            dataOut.writeByte(0xf1);
            dataOut.writeLong(getStart());
            // The length goes ahead of the data so read knows how many bytes follow; an empty
            // array writes 0 and reads back as an empty block.
            dataOut.writeInt(data.length);
            dataOut.write(data);
            dataOut.writeLong(getMarker());
        }catch (IOException e){
            throw new FileChooserException(e.getMessage());
        }
        return out.toByteArray();
    }

    public static AppendBlock read(InputStream in) throws IOException {
        DataInputStream dataIn = new DataInputStream(in);
        long start = dataIn.readLong();
        int dataLength = dataIn.readInt();
        // Rejects a negative length before readData allocates anything.
        if (dataLength < 0) {
            throw new IOException("Invalid data length: " + dataLength);
        }
        byte[] appendData = readData(dataIn, dataLength);
        long marker = dataIn.readLong();
        return new AppendBlock(start,appendData,marker);
    }

    private static byte[] readData(DataInputStream in, int length) throws IOException {
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
        int remaining = length;
        while (remaining > 0) {
            // A read can return fewer bytes than asked, so the loop repeats until remaining
            // reaches 0; -1 before that means the stream ended short.
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    @Override
    public String toString(){
        String s = "";
        s+= "Block type     : APPEND\n";
        s+= "start position : "+getStart()+"\n";
        s+= "end position   : "+getEnd()+"\n";
        s+= "data length    : "+getLength()+"\n";
        return s;
    }
}
