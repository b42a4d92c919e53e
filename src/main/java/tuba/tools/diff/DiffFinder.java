/*
 * Walks an original and a modified file and yields one difference block per nextBlock call,
 * resuming from origPos and modifPos, which every find method overwrites. Each call skips equal
 * bytes, then reads the gap three ways from the same pair: a replace run of pairwise different
 * bytes, a remove run of original bytes up to one equal to the current modified byte, and an
 * append run the other way round. The shortest reading is returned and the positions it left are
 * restored.
 */
package tuba.tools.diff;

import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DiffFinder {

    private RandomAccessFile origFile;
    private RandomAccessFile modifFile;
    private long modifPos;
    private long origPos;

    public DiffFinder(File original, File modified) throws FileNotFoundException {
        this(new RandomAccessFile(original, "r"), new RandomAccessFile(modified, "r"));
    }

    public DiffFinder(RandomAccessFile origFile, RandomAccessFile modifFile) {
        this.origFile = origFile;
        this.modifFile = modifFile;
    }

    /**
     * Counts differing pairs from the start pair on, stopping at the first equal pair or when one
     * file runs out, and returns those bytes, taken from the modified file, placed at origStart.
     * Returns null, with the positions left at the starts, when the first pair is already equal.
     */
    public ReplaceBlock findChange(long origStart, long modifStart) throws IOException {
        int origByte, modifByte;
        origFile.seek(origStart);
        modifFile.seek(modifStart);
        modifPos = modifStart;
        origPos = origStart;
        try {
            origByte = origFile.read();
            modifByte = modifFile.read();
            int bytesChanged = 0;
            while (origByte != modifByte) {
                if (origByte == -1 || modifByte == -1) {
                    break;
                }
                origByte = origFile.read();
                modifByte = modifFile.read();
                bytesChanged++;
            }
            if (bytesChanged == 0)
                return null;
            modifFile.seek(modifStart);
            byte[] changedBytes = new byte[bytesChanged];
            modifFile.read(changedBytes);
            // The +1 steps past the equal pair: 3 differing bytes from 100 resume both files at
            // 104. A run that stopped at the end of a file resumes at 103.
            int step = origByte == modifByte ? 1 : 0;
            origPos = origStart + bytesChanged + step;
            modifPos =  modifStart + bytesChanged + step;
            return new ReplaceBlock(origStart, changedBytes, -1);
        } catch (EOFException e) {
            return null;
        }
    }

    /**
     * Holds the one original byte at origStart and reads modified bytes until one matches it or
     * the modified file ends; the bytes before the match count as inserted. Example: original byte
     * x at 50 and modified bytes a, b, x from 50 give a two-byte block at 50, origPos 51 and
     * modifPos 53, just past the matched pair.
     */
    public AppendBlock findAppend(long origStart, long modifStart) throws IOException {
        int origByte, modifByte;
        origFile.seek(origStart);
        modifFile.seek(modifStart);
        modifPos = modifStart;
        origPos = origStart;
        origByte = origFile.read();
        try {
            modifByte = modifFile.read();
            int bytesAppended = 0;
            while (modifByte != origByte) {
                // With the original at its end origByte is -1, so every remaining modified byte
                // becomes the append.
                if (modifByte == -1) {
                    break;
                }
                modifByte = modifFile.read();
                bytesAppended++;
            }
            if (bytesAppended == 0)
                return null;
            modifFile.seek(modifStart);
            byte[] appendedBytes = new byte[bytesAppended];
            modifFile.read(appendedBytes);
            origPos =  (origStart + 1);
            modifPos =  modifStart + bytesAppended + 1;
            return new AppendBlock(origStart, appendedBytes, -1);
        } catch (EOFException e) {
            return null;
        }
    }

    /**
     * Mirror of findAppend: holds the modified byte at modifStart and reads original bytes until
     * one matches. Example: modified byte z at 30 and original bytes p, q, z from 30 give a remove
     * block 30..31, origPos 33 and modifPos 31.
     */
    public RemoveBlock findRemove(long origStart, long modifStart) throws IOException {
        int origByte, modifByte;
        origFile.seek(origStart);
        modifFile.seek(modifStart);
        modifPos =  modifStart;
        origPos = origStart;
        modifByte = modifFile.read();
        try {
            origByte = origFile.read();
            int bytesRemoved = 0;
            while (modifByte != origByte) {
                if (origByte == -1) {
                    break;
                }
                origByte = origFile.read();
                bytesRemoved++;
            }
            if (bytesRemoved == 0)
                return null;
            origPos = (origStart + bytesRemoved + 1);
            modifPos = (modifStart + 1);
            return new RemoveBlock(origStart, origStart + bytesRemoved-1, -1);
        } catch (EOFException e) {
            return null;
        }
    }

    public DiffBlock nextBlock() throws IOException {
        int origByte;
        int modifByte;
        origFile.seek(getOrigPos());
        modifFile.seek(getModifPos());

        Log.d("DiffFinder","lastOrigin="+getOrigPos());
        Log.d("DiffFinder","lastModif="+getModifPos());
        Log.d("DiffFinder","-------------------------------------------");
        origByte = origFile.read();
        modifByte = modifFile.read();
        // A finder that stepped past the end of the original is taken back one step.
        if(origByte <0 && getOrigPos() > origFile.length()){
            // Example: an append found with a 200-byte original at its end leaves origPos 201 and
            // modifPos one past the modified end; both drop by one, and with -1 read on both sides
            // this call returns null below.
            origPos--;
            modifPos--;
        }

        if ( origByte < 0 && modifByte < 0) {
            return null;
        }

        // Each step keeps origPos and modifPos on the pair just read, so the loop ends on the
        // first unequal pair or with both files ended together.
        while (origByte == modifByte && origByte != -1) {
            origByte = origFile.read();
            modifByte = modifFile.read();
            origPos+=1;
            modifPos+=1;
        }

        long startOrigPos = getOrigPos();
        long startModifPos = getModifPos();

        // Each find call overwrites origPos and modifPos, so the pair is saved after every call
        // and the chosen block's pair is restored below.
        ReplaceBlock rb = findChange(startOrigPos, startModifPos);

        long changeOrigPos = getOrigPos();
        long changeModifPos = getModifPos();

        RemoveBlock rmb = findRemove(startOrigPos, startModifPos);

        long removeOrigPos = getOrigPos();
        long removeModifPos = getModifPos();

        AppendBlock ab = findAppend(startOrigPos, startModifPos);

        long appendOrigPos = getOrigPos();
        long appendModifPos = getModifPos();

        if (rb != null || rmb != null || ab != null) {
            List<DiffBlock> list = new ArrayList<>();
            if (rb != null) {
                list.add(rb);
            }
            if (rmb != null) {
                list.add(rmb);
            }
            if (ab != null) {
                list.add(ab);
            }
            // shortest block first; on equal length a replace block goes first
            Collections.sort(list, new Comparator<DiffBlock>() {
                @Override
                public int compare(DiffBlock o1, DiffBlock o2) {
                    return compareBlocks(o1, o2);
                }

                // A remove and an append of equal length compare as 0; Collections.sort is stable,
                // so the remove, added first, wins. A replace of 4 against an append of 2 gives
                // the append.
                public int compareBlocks(DiffBlock o1, DiffBlock o2) {
                    if (o1.getLength() <= o2.getLength()) {
                        if (o1.getLength() < o2.getLength() || o1 instanceof ReplaceBlock) {
                            return -1;
                        }
                        if (!(o2 instanceof ReplaceBlock)) {
                            return 0;
                        }
                    }
                    return 1;
                }
            });
            DiffBlock blockToReturn = list.get(0);

            if (blockToReturn instanceof ReplaceBlock) {
                origPos = changeOrigPos;
                modifPos = changeModifPos;
            } else if (blockToReturn instanceof RemoveBlock) {
                origPos = removeOrigPos;
                modifPos = removeModifPos;
            } else if (blockToReturn instanceof AppendBlock) {
                origPos = appendOrigPos;
                modifPos = appendModifPos;
            }
            return blockToReturn;
        }
        // Reached when the skip loop ran both files out together: each find then sees -1 on both
        // sides and finds no run.
        return null;
    }

    /**
     *
     * @return absolute position in original file
     */
    public long getOrigPos() {
        return origPos;
    }

    /**
     *
     * @return absolute position in modified file
     */
    public long getModifPos() {
        return modifPos;
    }
}
