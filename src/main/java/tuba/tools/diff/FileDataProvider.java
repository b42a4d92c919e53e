/*
 * Presents one file as seen through a list of diff blocks, for a read-only viewer. Positions
 * passed to byteAt, isUnchanged, toOriginalPosition and colorAt are view positions: each walks the
 * blocks in list order and subtracts the length of every append ending before the position, so
 * later blocks are compared in file terms. When inverted is false, append and replace ranges are
 * served from the blocks; when true, the file's own bytes show and appended ranges are gaps. File
 * bytes come through a 400-byte window that byteAt moves, and every editing call throws
 * UnsupportedOperationException.
 */
package tuba.tools.diff;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

import tuba.tools.HexApp_;
import tuba.tools.R;
import tuba.tools.filechooser.ByteUtils;

public class FileDataProvider implements DataProvider {

    /**
     * Walked front to back by every lookup; an append's shift only affects blocks after it in this
     * list.
     */
    private ArrayList<DiffBlock> blocks;
    private boolean inverted;
    /**
     * Set by openFile; size() adds it to the append lengths.
     */
    private long fileLength;
    /**
     * Cached file bytes starting at bufferStart; byteAt moves the window and openFile fills it on
     * first open.
     */
    private byte[] buffer;
    private long bufferStart;
    private transient RandomAccessFile raf = null;
    private File file;

    public FileDataProvider(File file, ArrayList<DiffBlock> blocks, boolean inverted) throws IOException {
        this.file = file;
        this.blocks = blocks;
        this.inverted = inverted;
        this.bufferStart = 0;
        this.buffer = new byte[400];
        // Runs after buffer and bufferStart are set, since openFile fills the window from them and
        // records fileLength, which size() needs.
        openFile();
    }

    @Override
    public long size() {
        long siz = 0;
        for(DiffBlock b : blocks){
            if(b instanceof AppendBlock){
                siz+=b.getLength();
            }
        }
        return siz+fileLength;
    }

    @Override
    public Byte byteAt(long offset) {
        if(offset<0 || offset>=size()){
            return (byte)0;
        }
        long currentOffset = offset;
        if(blocks.size()>0){
            for(int i=0;i<blocks.size();i++){
                DiffBlock b = blocks.get(i);
                try {
                    if (b instanceof RemoveBlock) {
                        RemoveBlock rmb = (RemoveBlock) b;
                        if (ByteUtils.inRange(currentOffset, rmb.getStart(), rmb.getEnd())) {
                            if (!inverted) {
                                return null;
                            } else {
                                // Inverted, removed and replaced bytes are the file's own, so the
                                // loop stops and the file is read at the current shifted position.
                                break;
                            }
                        }
                    } else if (b instanceof AppendBlock) {
                        AppendBlock apb = (AppendBlock) b;
                        if (ByteUtils.inRange(currentOffset, apb.getStart(), apb.getEnd())) {
                            if (!inverted) {
                                return apb.data[(int) (currentOffset - apb.getStart())];
                            } else {
                                return null;
                            }
                        } else if (currentOffset > apb.getEnd()) {
                            // Example: an append at 100 of length 4 turns view position 120 into
                            // 116 for the blocks after it and for the file read.
                            currentOffset -= apb.getLength();
                        }
                    } else if (b instanceof ReplaceBlock) {
                        ReplaceBlock rpb = (ReplaceBlock) b;
                        if (ByteUtils.inRange(currentOffset, rpb.getStart(), rpb.getEnd())) {
                            if (!inverted) {
                                return rpb.data[(int) (currentOffset - rpb.getStart())];
                            } else {
                                break;
                            }
                        }
                    }
                }catch (ArrayIndexOutOfBoundsException e){
                    Log.d("DiffDataProvider","start = "+b.getStart());
                    Log.d("DiffDataProvider","end = "+b.getEnd());
                    Log.d("DiffDataProvider","length = "+b.getLength());
                    System.exit(0);
                }
            }
        }

        int buffSide = buffer.length/2;
        // A position at or past the window end restarts the window there: window 0..399 and
        // position 450 load 450..849.
        if(currentOffset>=(bufferStart+buffer.length)) {
            if(currentOffset>(bufferStart +buffSide)){
                bufferStart = currentOffset;
            }else{
                bufferStart +=buffSide;
            }
            try {
                RandomAccessFile ra = openFile();
                ra.seek(bufferStart);
                // Zeroing first keeps old bytes out when a read near the file end fills only part
                // of the window.
                Arrays.fill(buffer, (byte) 0);
                ra.read(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else if(currentOffset < bufferStart){
            if(currentOffset <( bufferStart-buffSide)){
                bufferStart = currentOffset;
            }else{
                bufferStart -=buffSide;
            }
            if(bufferStart <0){
                bufferStart =0;
            }
            try {
                RandomAccessFile ra = openFile();
                ra.seek(bufferStart);
                Arrays.fill(buffer, (byte) 0);
                ra.read(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        int offsetInBuffer = (int) (currentOffset - bufferStart);
        // An index past the window ends in IllegalStateException carrying the position, window
        // start, window size and file length.
        if(offsetInBuffer <buffer.length) {
            return buffer[offsetInBuffer];
        }else{
            throw new IllegalStateException("Some shit happens, need to debug this : \nposition = "+currentOffset+"\n" +
                "currentFileOffset = "+bufferStart +"\n" +
                "buffer.length = "+buffer.length+"\n" +
                "file.length = "+fileLength
            );
        }
    }

    @Override
    public String getPath() {
        return file.getPath();
    }

    @Override
    public void commit() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isUnchanged(long offset) {
        long currentOffset = offset;
        if(blocks.size()>0){
            for(int i=0;i<blocks.size();i++) {
                DiffBlock b = blocks.get(i);
                if(b instanceof AppendBlock){
                    AppendBlock apb = (AppendBlock) b;
                    if (ByteUtils.inRange(currentOffset, apb.getStart(), apb.getEnd())) {
                        if (!inverted) {
                            return true;
                        } else {
                            return false;
                        }
                    } else if (currentOffset > apb.getEnd()) {
                        currentOffset -= apb.getLength();
                    }
                }else if (b instanceof RemoveBlock) {
                    RemoveBlock rmb = (RemoveBlock) b;
                    if (ByteUtils.inRange(currentOffset, rmb.getStart(), rmb.getEnd())) {
                        if (!inverted) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                }  else if (b instanceof ReplaceBlock) {
                    ReplaceBlock rpb = (ReplaceBlock) b;
                    if (ByteUtils.inRange(currentOffset, rpb.getStart(), rpb.getEnd())) {
                        return true;

                    }
                }
            }
        }
        return true;
    }

    /**
     * Maps a view position back to a position in the shown file. Shifts are summed in add and
     * applied at the end, on a replace hit too.
     */
    @Override
    public long toOriginalPosition(long position) {
        // add collects the shift applied at the end: with inverted false, earlier appends raise it
        // and earlier removes lower it, while inverted leaves it at 0.
        long add = 0;
        long currentOffset = position;
        if(blocks.size()>0){
            for(int i=0;i<blocks.size();i++){
                DiffBlock b = blocks.get(i);
                try {
                    if (b instanceof RemoveBlock) {
                        RemoveBlock rmb = (RemoveBlock) b;
                        if (ByteUtils.inRange(currentOffset, rmb.getStart(), rmb.getEnd())) {
                            if (!inverted) {
                                // Not inverted, a position inside a removed range moves to the
                                // range start; inverted, it stays. Either way the walk stops and
                                // add is applied.
                                currentOffset = rmb.getStart();
                            }

                            break;
                        }else if( currentOffset> rmb.getEnd() && !inverted ){
                            // Not inverted, each remove ending before the position lowers the
                            // result by its length: remove 10..14 and view 30 give 25.
                            add -=rmb.getLength();
                        }
                    } else if (b instanceof AppendBlock) {
                        AppendBlock apb = (AppendBlock) b;
                        if (ByteUtils.inRange(currentOffset, apb.getStart(), apb.getEnd())) {
                            if (inverted) {
                                // Inverted, a position inside an append moves to the append start;
                                // not inverted, it stays.
                                currentOffset = apb.getStart();
                            }

                            break;
                        } else if (currentOffset > apb.getEnd()) {
                            // An earlier append lowers currentOffset so later blocks compare in
                            // file terms. When not inverted it raises add by the same amount: an
                            // append at 10 of length 5 with view 20 gives 15 + 5 = 20, and 15
                            // inverted.
                            if(!inverted) {
                                add += apb.getLength();
                                currentOffset -= apb.getLength();

                            }else{
                                currentOffset -= apb.getLength();
                            }
                            continue;
                        }
                    } else if (b instanceof ReplaceBlock) {
                        ReplaceBlock rpb = (ReplaceBlock) b;
                        if (ByteUtils.inRange(currentOffset, rpb.getStart(), rpb.getEnd())) {
                            return currentOffset + add;
                        }
                    }
                }catch (ArrayIndexOutOfBoundsException e){
                    Log.d("DiffDataProvider","start = "+b.getStart());
                    Log.d("DiffDataProvider","end = "+b.getEnd());
                    Log.d("DiffDataProvider","Length = "+b.getLength());
                    System.exit(0);
                }
            }

        }

        return currentOffset+add;
    }

    @Override
    public int colorAt(long offset) {
        Context context = HexApp_.getInstance();
        long currentOffset = offset;
        if(offset<0 || offset>=size()){
            return context.getResources().getColor(android.R.color.transparent);
        }
        if(blocks.size()>0){
            for(int i=0;i<blocks.size();i++){
                DiffBlock b = blocks.get(i);
                try {
                    if (b instanceof AppendBlock) {
                        AppendBlock apb = (AppendBlock) b;
                        if (ByteUtils.inRange(currentOffset, apb.getStart(), apb.getEnd())) {
                            return context.getResources().getColor(R.color.material_blue_grey_800);
                        } else if (currentOffset > apb.getEnd()) {
                            currentOffset -= apb.getLength();
                        }
                    } else if (b instanceof RemoveBlock) {
                        RemoveBlock rmb = (RemoveBlock) b;
                        if (ByteUtils.inRange(currentOffset, rmb.getStart(), rmb.getEnd())) {
                            return context.getResources().getColor(R.color.red);
                        }
                    } else if (b instanceof ReplaceBlock) {
                        ReplaceBlock rpb = (ReplaceBlock) b;
                        if (ByteUtils.inRange(currentOffset, rpb.getStart(), rpb.getEnd())) {
                            return context.getResources().getColor(R.color.blue);
                        }

                    }
                }catch (ArrayIndexOutOfBoundsException e){
                    Log.d("DiffDataProvider","start = "+b.getStart());
                    Log.d("DiffDataProvider","end = "+b.getEnd());
                    Log.d("DiffDataProvider","length = "+b.getLength());
                    System.exit(0);
                }
            }
        }
        return context.getResources().getColor(android.R.color.transparent);
    }

    private RandomAccessFile openFile() throws IOException {
        // Opened once and kept; the first open also records fileLength and fills the window at
        // bufferStart, and later calls just return it.
        if(raf==null){
            raf = new RandomAccessFile(file,"r");
            fileLength = raf.length();
            raf.seek(bufferStart);
            raf.read(buffer);
        }
        return raf;
    }

    @Override
    public void writeBytes(long offset, byte[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void patchRange(long start, long end) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEditable() {
        return false;
    }
}
