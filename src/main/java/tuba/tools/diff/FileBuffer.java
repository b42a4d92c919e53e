/*
 * Presents a file as an editable byte sequence without rewriting it until saved: inserts, removals
 * and overwrites are kept as an ordered list of blocks, and byteAt maps each view position back
 * through that list, newest first, to either a block's own data or a file offset read through a 2
 * KB window. maxPosition tracks the view's last index, and each edit records the previous value so
 * undo can restore it. save and saveAs stream the view back to disk, using root to copy unreadable
 * files to a cache copy, change modes and remount, and restoreAccess puts modes and mounts back
 * afterwards. saveEdits and loadEdits store the block list as a gzip stream.
 */
package tuba.tools.diff;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import tuba.tools.HexApp;
import tuba.tools.HexApp_;
import tuba.tools.R;
import tuba.tools.filechooser.ByteUtils;
import tuba.tools.filechooser.ExternalStorageState;
import tuba.tools.filechooser.FileChooserException;
import tuba.tools.shell.FileMountInfo;
import tuba.tools.shell.RootHelper;

public class FileBuffer implements Serializable, DataProvider {

	private static final String TAG = "j";

	private transient RandomAccessFile raf = null;
	/**
	 * Set by commit and cleared at the start of save and search; the loops in save, writeFile and
	 * search stop once it is set.
	 */
	private AtomicBoolean cancelled = new AtomicBoolean(false);
	private transient ProgressListener listener;
	/**
	 * Ordered oldest to newest: byteAt replays it backwards and undo pops from the end. Being
	 * transient, it is left out of the serialized form, like the open handle and the listener.
	 */
	private transient final ArrayList<DiffBlock> edits = new ArrayList<DiffBlock>();

	/**
	 * File mode and mount state recorded before writing; restoreAccess puts them back and clears
	 * them.
	 */
	private String savedAccess;
	private FileMountInfo savedMount;
	/**
	 * Index of the last byte in the edited view, so size() is maxPosition + 1 and an empty file
	 * gives -1. Each edit changes it and records the old value.
	 */
	private long maxPosition;
	/**
	 * A 2048-byte window of the underlying file, starting at file offset bufferOffset; byteAt
	 * slides it when a mapped position falls outside.
	 */
	private byte[] buffer;
	private long bufferOffset;
	/**
	 * The file actually read and written, which is a cache copy when originalFile is set.
	 */
	private File file;
	/**
	 * The file the user opened, when a cache copy stands in for it; getDisplayPath shows this one
	 * and save copies back to it.
	 */
	private File originalFile;

	FileBuffer(File file) throws IOException, FileChooserException {
		this.file = file;
		// Runs before opening, because it may swap file for a cache copy the app can read.
		ensureReadable();
		this.bufferOffset = 0;
		this.buffer = new byte[2048];
		this.edits.clear();
		this.raf = openFile();
	}

	/**
	 * Opens read-only once and reuses the handle. On first open it resets maxPosition to the
	 * file's length minus one and fills the window at bufferOffset; after close, the next call
	 * reopens and resets the size the same way.
	 */
	private RandomAccessFile openFile() throws IOException {
		if (raf == null) {
			raf = new RandomAccessFile(file, "r");
			maxPosition = raf.length() - 1;
			raf.seek(bufferOffset);
			raf.read(buffer);
		}
		return raf;

	}

	/**
	 * Drops the edit list along with the handle; a failed close is ignored.
	 */
	public synchronized void close() {
		try {
			if (raf != null) {
				raf.close();
				raf = null;
			}
			edits.clear();
		} catch (IOException e) {
		}
	}

	/**
	 * Reopens the same path, which is the temp copy if the source used one, and takes a copy of
	 * the source's edit list. The blocks themselves are shared. As in copyFrom, maxPosition is the
	 * source's, so the copy shows the same view.
	 */
	public FileBuffer(FileBuffer source) throws IOException, FileChooserException {
		this(new File(source.getPath()));
		this.setEdits(source.getEdits());
		this.maxPosition = source.maxPosition;
	}


    public synchronized boolean hasUndo() {
        return (!edits.isEmpty());
    }

    /**
     * Removes the newest edit and returns the range it covered. An append or a replace restores
     * the maxPosition it recorded as its marker, so a replace past the end gives its growth back,
     * and a removal gives its length back.
     */
    public synchronized PlainBlock undo(){
        if (edits.isEmpty()) return null;

        final DiffBlock lastBlock = edits.get(edits.size() - 1);

        if (lastBlock instanceof  AppendBlock || lastBlock instanceof ReplaceBlock) {
            maxPosition = lastBlock.getMarker();
        } else
        if (lastBlock instanceof  RemoveBlock) {
            // Example: removing bytes 4..6 took a 10-byte view (maxPosition 9) to maxPosition 6,
            // and undo adds the 3 back.
            maxPosition = maxPosition + lastBlock.getLength();
        }
        if (edits.size() < 1) { edits.clear();}
        else {
           edits.remove(edits.size()-1);
        }
        return new PlainBlock(lastBlock.getStart(),lastBlock.getEnd());
    }

    public String getDisplayPath() {
		if (originalFile != null)
			return originalFile.getAbsolutePath();
		return file.getAbsolutePath();

	}

	@Override
	public long size() {
		return maxPosition + 1;
	}

	@Override
	public int colorAt(long position) {
		// Every position gets the transparent color.
		return HexApp_.getInstance().getResources().getColor(android.R.color.transparent);
	}

	/**
	 * Collects byteAt results from start and stops at the view's end, so the array can be shorter
	 * than length or empty: start 8 and length 5 with maxPosition 9 give 2 bytes.
	 */
	public byte[] readBytes(long start, int length) {

		ByteArrayOutputStream baOut = new ByteArrayOutputStream();
		for (long i = start; i < length + start; i++) {

			if (i <= this.maxPosition) {
				baOut.write(byteAt(i));
			} else {
				break;
			}
		}
		return baOut.toByteArray();
	}

	@Override
	public Byte byteAt(final long  srcPosition) {


		synchronized (this){

		// Positions outside the view read as 0 rather than failing.
		if (srcPosition < 0 || srcPosition > this.maxPosition) {
			return (byte) 0;
		}

		long position = srcPosition;

		if (edits.size() > 0) {

			// Walks the edits newest to oldest, turning a view position into the position it had
			// before each edit, until some block's own data covers it or what is left is a file
			// offset.
			int index = edits.size() - 1;

			while (index >= 0) {
				final DiffBlock diffBlock = edits.get(index);

				try {

					// An insert covering the position returns its own byte, and one ending before
					// it shifts the position down by its length. Example: after inserting 2 bytes
					// at 2 into ABCDEF, view 5 is past end 3, becomes 3 and reads D.
					if (diffBlock instanceof AppendBlock) {
						final AppendBlock bi = (AppendBlock) diffBlock;
						if (ByteUtils.inRange(position, bi.getStart(), bi.getEnd())) {
							return bi.data[((int) (position - bi.getStart()))];
						} else {
							if (position > bi.getEnd()) {
								position -= bi.getLength();
							}
						}
					} else if (diffBlock instanceof RemoveBlock) {
						// A removal starting at or before the position means the byte sat further
						// on before it: after removing 2 bytes at 1 from ABCDEF, view 1 becomes 3,
						// which is D.
						final RemoveBlock ri = (RemoveBlock) diffBlock;
						if (position >= ri.getStart()) {
							position += ri.getLength();
						}
					} else if (diffBlock instanceof ReplaceBlock) {
						// An overwrite answers only the positions it covers and leaves the
						// position unshifted otherwise.
						final ReplaceBlock rei = (ReplaceBlock) diffBlock;
						if (ByteUtils.inRange(position, rei.getStart(), rei.getEnd())) {
							return rei.data[((int) (position - rei.getStart()))];
						}
					}
					index--;
				} catch (ArrayIndexOutOfBoundsException e) {
					Log.d(TAG, "start = " + diffBlock.getStart());
					Log.d(TAG, "end = " + diffBlock.getEnd());
					Log.d(TAG, "Length = " + diffBlock.getLength());
					System.exit(0);
				}

			}
		}

		final long oldPosition = position;
		final long oldCurrentFileOffset = bufferOffset;
		final int step = buffer.length / 2;

		// The outer test already puts position beyond bufferOffset + step, so the window jumps to
		// start at position.
		if (position >= bufferOffset + buffer.length) {
			if (position >= bufferOffset + step) {
				bufferOffset = position;
			} else {
				bufferOffset += step;
			}

			try {
				openFile().seek(bufferOffset);
				// Zeroing first makes bytes past the end of the file, which read leaves untouched,
				// come out as 0 instead of stale window data.
				Arrays.fill(buffer, (byte) 0);
				openFile().read(buffer);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		else if (position < bufferOffset) {

			// Going backward, a near position slides the window back half its size so it lands
			// inside, and a far one starts the window at it. Example: window at 4096, position
			// 3500 is above 3072, so the window moves to 3072 and the byte sits at index 428.
			if (position <= bufferOffset - step) {
				bufferOffset = position;	
			} else {
				bufferOffset -= step;
			}
			
			// Clamped so a slide near the start never seeks before offset 0.
			if (bufferOffset < 0) {
				bufferOffset = 0;
			}

			try {
				RandomAccessFile raf = openFile();
				raf.seek(bufferOffset);
				Arrays.fill(buffer, (byte) 0);
				raf.read(buffer);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		final int positionInBuffer = (int) (position - bufferOffset);

		// The IllegalStateException is not caught here and propagates; only the IOException from
		// raf.length while building its message is handled.
		if ((positionInBuffer < 0 || positionInBuffer >= buffer.length)) {
			try {
				throw new IllegalStateException("Some shit happens, need to debug this : " + 
						"\nposition = " + position + 
						"\ncurrentFileOffset = " + bufferOffset +
						"\nbuffer.length = " + buffer.length + 
						"\nfile.length = " + raf.length() + 
						"\nmaxPosition = " + maxPosition + 
						"\nsrcPosition = " + srcPosition + 
						"\noldPosition = " + oldPosition + 
						"\noldCurrentFileOffset = " + oldCurrentFileOffset);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return buffer[positionInBuffer];

		}

	}

	/**
	 * With replace set, an existing overwrite at the same offset and length is updated in place,
	 * which adds no undo step and keeps maxPosition. Otherwise bytes equal to the current view are
	 * ignored, and anything else becomes a new ReplaceBlock.
	 */
	public void replaceBytes(boolean replace, long offset, byte[] newBytes) {

		synchronized (this){

		if (replace) {
			for (final DiffBlock diffBlock : edits) {
				if (diffBlock instanceof ReplaceBlock && diffBlock.getStart() == offset && diffBlock.getLength() == newBytes.length) {
					ReplaceBlock rep = (ReplaceBlock) diffBlock;
					System.arraycopy(newBytes, 0, rep.data, 0, newBytes.length);
					return;
				}
			}
		}

		boolean isSame = false;
		// The comparison runs only when the range ends before maxPosition, so ranges reaching or
		// passing the end are always recorded.
		if (newBytes.length + offset < maxPosition) {
			isSame = true;
			for (int i = 0; i < newBytes.length; i++) {
				if (byteAt(i + offset) != newBytes[i]) {
					isSame = false;
					break;
				}
			}			
		}

		if (isSame) {
			return;
		} else {
			overwrite(offset, newBytes);
			// Growing past the end: with maxPosition 9, 4 bytes at 8 give 11, a size of 12, while
			// the block's marker keeps 9 for undo.
			if (offset + newBytes.length - 1 > maxPosition) {
				this.maxPosition = offset + newBytes.length - 1;
			}
		}

		}

	}

	/**
	 * If the file can't be read, root copies it to a cache path and makes the copy owned by the
	 * app, which is then read instead. With originalFile already set the copy is skipped, and any
	 * root IOException becomes a FileChooserException.
	 */
	private void ensureReadable() throws FileChooserException {

		final HexApp context = HexApp_.getInstance();

		try {
			RootHelper rootHelper = RootHelper.getInstance();

			if (!file.canRead() && originalFile == null) {

				final String tmpPath = tempPathFor(file);
				rootHelper.copy(context, file.getAbsolutePath(), tmpPath);
				rootHelper.setOctalFileAccess(context, file.getAbsolutePath(), savedAccess);
				rootHelper.ownByFile(context, tmpPath);

				final File tmpFile = new File(tmpPath);

				if (!tmpFile.canRead()) {
					throw new FileChooserException(file.getAbsolutePath());
				}

				this.originalFile = file;
				this.file = tmpFile;
			}

			if (!file.canRead()) {
				throw new FileChooserException(file.getAbsolutePath());
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new FileChooserException(e);
		}

	}

	/**
	 * Acts only when file isn't writable: it records the mount, remounts a read-only one
	 * read-write, saves the mode and sets 666. If the file is still not writable and no cache copy
	 * exists yet, it switches to a cache copy as ensureReadable does.
	 */
	private void ensureWritable() throws FileChooserException {

		final HexApp context = HexApp_.getInstance();

		try {
			RootHelper rootHelper = RootHelper.getInstance();


			if (!file.canWrite()) {

				this.savedMount = rootHelper.getMountPoint(context, file.getAbsolutePath());
				if (!savedMount.isRw()) {
					final FileMountInfo newMountInfo = savedMount.copy();
					newMountInfo.setRw(true);
					rootHelper.remount(context, newMountInfo);
				}

				this.savedAccess = rootHelper.getOctalFileAccess(context, file.getAbsolutePath());
				rootHelper.setOctalFileAccess(context, file.getAbsolutePath(), "666");

				if (!file.canWrite() && originalFile == null) {
					final String tmpPath = tempPathFor(file);
					rootHelper.copy(context, file.getAbsolutePath(), tmpPath);
					rootHelper.setOctalFileAccess(context, file.getAbsolutePath(), savedAccess);
					rootHelper.ownByFile(context, tmpPath);

					final File tmpFile = new File(tmpPath);

					if (!tmpFile.canRead()) {
						throw new FileChooserException(file.getAbsolutePath());
					}

					this.originalFile = file;
					this.file = tmpFile;
				}

				if (!file.canWrite()) {
					throw new FileChooserException(file.getAbsolutePath());
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw new FileChooserException(e);
		}

	}

	public void save() throws FileChooserException {

		synchronized (this){

		final Context context = HexApp_.getInstance();

		// An empty edit list is reported as an error rather than as a silent success.
		if (edits.isEmpty()) {
			throw new FileChooserException(context.getString(R.string.nothing_to_save));
		}

		cancelled.set(false);
		RandomAccessFile randomAccessFile = null;

		try {
			ensureWritable();
			randomAccessFile = new RandomAccessFile(file, "rw");

			// Finds the lowest start of any insert or removal, since those shift every later byte;
			// Long.MAX_VALUE afterwards means the list holds only overwrites.
			long firstBlockOffset = Long.MAX_VALUE;

			for (final DiffBlock diffBlock : edits) {
				if (!(diffBlock instanceof ReplaceBlock) && diffBlock.getStart() < firstBlockOffset) {
					firstBlockOffset = diffBlock.getStart();
				}
			}

			if (firstBlockOffset == Long.MAX_VALUE) {

				// Overwrites only: each block's data goes to its own offset, and the file is
				// extended when a block reaches past its end, e.g. a block ending at 11 on a
				// 10-byte file sets the length to 12.
				for (final DiffBlock diffBlock : edits) {
					long blockEnd = diffBlock.getEnd() + 1;

					if (randomAccessFile.length() < blockEnd) {
						randomAccessFile.setLength(blockEnd);
					}
					randomAccessFile.seek(diffBlock.getStart());
					randomAccessFile.write(((ReplaceBlock)diffBlock).data);
					if (cancelled.get()) {
						break;
					}
				}
			} else {

				// Overwrites lying wholly before the first shift are written in place; every byte
				// from firstBlockOffset on is regenerated from the view by writeFile.
				for (final DiffBlock diffBlock: edits) {
					if (diffBlock instanceof ReplaceBlock) {
						if (diffBlock.getEnd() < firstBlockOffset) {
							randomAccessFile.seek(diffBlock.getStart());
							randomAccessFile.write(((ReplaceBlock)diffBlock).data);
							if (cancelled.get()) {
								return;
							}
						}
					}
				}

				// writeFile reads the view through byteAt from this same file while writing it, so
				// the direction follows whether the file grows: a longer view is written from the
				// end toward firstBlockOffset, otherwise from the start.
				if (randomAccessFile.length() < this.size()) {
					writeFile(firstBlockOffset, file, false, true);
				} else {
					writeFile(firstBlockOffset, file, false, false);
				}

				if (cancelled.get()) {
					return;
				}
			}

			if (originalFile != null) {//копируем временный файл обратно

				RootHelper.getInstance().copy(context, file.getAbsolutePath(), originalFile.getAbsolutePath());

			}

			// The edits now live in the file, so the list is cleared and the window reread from
			// the saved content.
			edits.clear();
			RandomAccessFile raf = openFile();
			raf.seek(bufferOffset);
			raf.read(buffer);

		} catch (IOException e) {
			e.printStackTrace();
			throw new FileChooserException(context.getString(R.string.io_error) + " : " + e.getMessage());
		} finally {
			ByteUtils.closeQuietly(randomAccessFile);
			try {
				// Mode and mount go back in every case; a failure here is only logged and
				// reported, so it can't replace the save's own result or exception.
				restoreAccess();
			} catch (Throwable e) {
				e.printStackTrace();
				com.crashlytics.android.Crashlytics.logException(e);
			}
		}
		}

	}

	/**
	 * Writes the whole view to destFile, directly when canWriteTo succeeds and through a cache
	 * file and a root copy otherwise.
	 */
	public synchronized void saveAs(final File destFile) throws FileChooserException {

		try {
			if (!canWriteTo(destFile)) {
				writeViaTemp(destFile);
			} else {
				writeFile(0, destFile, true, false);
			}
		} finally {
			// Gives destFile back the mode and mount that canWriteTo changed.
			restoreAccess(destFile);
		}
	}

	@Override
	public String getPath(){
		return this.file.getPath();
	}

	@Override
	public void commit() {
		// Only raises the cancel flag that save, writeFile and search poll.
		cancelled.set(true);
	}

	/**
	 * Returns the view position of the first match at or after offset, or with backward of the
	 * last match starting at or before offset, or -1. An empty pattern, a pattern not shorter than
	 * the view, or a range running past its end gives -1 straight away.
	 */
	public long search(long offset, byte[] buffer, boolean backward) {

	    synchronized (this) {

                final long fileSize = this.size();

                if (buffer.length == 0 || buffer.length >= fileSize || offset >= fileSize
                        || buffer.length + offset > fileSize) {
                    return -1;
                }

                cancelled.set(false);

                // Backward, each chunk ends with the bytes of a match starting at offset and is
                // searched reversed, so its first hit is the last match at or before offset.
                final byte[] pattern = buffer.clone();
                if (backward)
                    ByteUtils.reverse(pattern);

                while (!cancelled.get()) {
                    final long start = backward ? Math.max(0, offset - 8192) : offset;
                    // Forward chunks are 8192 bytes plus the pattern length, so a match crossing
                    // into the next chunk is still found in this one.
                    byte[] block = readBytes(start, (backward ? (int) (offset - start) : 8192) + buffer.length);
                    if (block == null || block.length == 0) {
                        return -1;
                    } else {
                        if (backward)
                            ByteUtils.reverse(block);
                        int position = ByteUtils.indexOf(block, pattern);
                        if (position >= 0) {
                            // Maps a hit in the reversed block back: with start 0, offset 100 and
                            // a 4-byte pattern the block has 104 bytes, and a match at 100 sits at
                            // reversed index 0, giving 0 + 104 - 4 - 0 = 100.
                            return backward ? start + block.length - buffer.length - position : offset + position;
                        } else {
                            if (backward) {
                                // The chunk at 0 was the last one before the start of the file.
                                if (start <= 0)
                                    return -1;
                                // Moving offset to start - 1 makes the next chunk overlap this one
                                // by one byte less than the pattern, enough for any match that
                                // starts before start.
                                offset = start - 1;
                            } else
                                offset += 8192;
                        }
                    }
                }
            }
		return -1;
	}

	/**
	 * Inserts bytes at offset, keeping the old maxPosition as the block's marker for undo. An
	 * offset past the end first stretches the view to offset - 1: maxPosition 9 with 3 bytes at 15
	 * becomes 14, then 17.
	 */
	@Override
	public synchronized void writeBytes(long offset, byte[] bytes) {
		AppendBlock addBytesEdit = new AppendBlock(offset, bytes, maxPosition);
		edits.add(addBytesEdit);
		if (offset > maxPosition) {
			maxPosition = offset - 1;
		}
		maxPosition += addBytesEdit.getLength();
	}

	@Override
	public synchronized void patchRange(long offsetBegin, long offsetEnd) {
		RemoveBlock removeEdit = new RemoveBlock(offsetBegin, offsetEnd, maxPosition);
		edits.add(removeEdit);
		maxPosition -= removeEdit.getLength();
	}

	private void overwrite(long offset, byte[] newBytes) {
		edits.add(new ReplaceBlock(offset, newBytes, maxPosition));
	}

	public boolean writeBytesAllowed(long offset) {
		return true;
	}

	@Override
	public long toOriginalPosition(long position) {
		return position;
	}

	/**
	 * Positions are the buffer's own, so every one counts as unchanged.
	 */
	@Override
	public boolean isUnchanged(long position) {
		return true;
	}

	/**
	 * Copies the source's edit list, whose blocks are shared, and its size, leaving this buffer's
	 * file and window as they are.
	 */
	public void copyFrom(final FileBuffer source) {
		this.setEdits(new ArrayList<DiffBlock>(source.getEdits()));
		this.maxPosition = source.maxPosition;
	}

	/**
	 * Writes each block's toBytes output, in list order, into a gzip file that loadEdits reads
	 * back. A destination that can't be made writable, or any IO failure, is reported as
	 * cant_save_file, and access changed by canWriteTo is restored in every case.
	 */
	public void saveEdits(final File diffFile) throws FileChooserException {

		synchronized (this) {

			GZIPOutputStream diffOut = null;

			try {
				if (diffFile.canWrite() || canWriteTo(diffFile)) {

					diffOut = new GZIPOutputStream(new FileOutputStream(diffFile));

					for (final DiffBlock diffBlock: edits) {
						final byte[] data = diffBlock.toBytes();
						diffOut.write(data, 0, data.length);
					}
				} else {
					throw new FileChooserException(R.string.cant_save_file);
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new FileChooserException(R.string.cant_save_file);
			} finally {
				ByteUtils.closeQuietly(diffOut);
				restoreAccess(diffFile);
			}

		}

	}

	public synchronized void loadEdits(final File diffFile) throws FileChooserException {

		// Blocks collect here and replace edits only after the whole file parsed, so a bad file
		// leaves the current edits and size untouched.
		// The loaded blocks replace the current edits, so sizes start from the file's own.
		final List<DiffBlock> diffBlocks = new ArrayList<DiffBlock>();
		long maxPos = this.file.length() - 1;
		DataInputStream in = null;

		final Context context = HexApp_.getInstance();

		try {
			in = new DataInputStream(new GZIPInputStream(new FileInputStream(diffFile)));

			// GZIPInputStream reports 0 available once its end is reached, which ends the loop;
			// each record begins with a one-byte tag naming its block type.
			while (in.available() != 0) {

				int editOperation = in.readByte();

				switch (editOperation) {
				case -13: {
					ReplaceBlock rei = ReplaceBlock.read(in);

					// An overwrite grows the view only when it ends past maxPos.
					if (rei.getEnd() > maxPos) {
						maxPos = rei.getEnd();
					}

					diffBlocks.add(rei);
					break;
				}
				case -15:
					AppendBlock bi = AppendBlock.read(in);
					diffBlocks.add(bi);

					// As in writeBytes, an insert past the end first fills the gap up to start - 1
					// and then adds its length.
					if (maxPos < bi.getStart()) {
						maxPos += bi.getStart() - 1 - maxPos;
					}
					maxPos += bi.getLength();
					break;
				case -14:
					RemoveBlock ri = RemoveBlock.read(in);

					// A removal reaching past the current view can't belong to this file and
					// rejects the whole diff.
					if (maxPos < ri.getEnd()) {
						throw new FileChooserException(context.getString(R.string.diff_format_error));
					}

					diffBlocks.add(ri);
					maxPos -= ri.getLength();
					break;
				default:
					throw new FileChooserException(context.getString(R.string.diff_format_error));
				}

				if (maxPos < 0) {
					new Exception().printStackTrace();
					throw new FileChooserException(context.getString(R.string.diff_format_error));
				}
			}
			//within try block :)
			this.edits.clear();
			this.edits.addAll(diffBlocks);
			this.maxPosition = maxPos;

		} catch (IOException e) {
			throw new FileChooserException(e.getMessage(), e);
		} finally {
			ByteUtils.closeQuietly(in);
		}

	}

	@Override
	public boolean isEditable(){
		return true;
	}

	public boolean hasChanges() {
		return edits.size() != 0;
	}

	public void setListener(final ProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns the live list, not a copy; setEdits then copies its references into this buffer's
	 * own list.
	 */
	private synchronized ArrayList<DiffBlock> getEdits() {
		return edits;
	}

	private synchronized void setEdits(ArrayList<DiffBlock> edits) {
		this.edits.clear();
		this.edits.addAll(edits);
	}

	/**
	 * Copies the view from startPosition to the end into destFile in 2 MB blocks, reporting 0 to
	 * 100. backward writes from the end toward startPosition (see save).
	 */
	private void writeFile(long startPosition, File destFile, boolean useTempFile, boolean backward)
			throws FileChooserException {

		// Progress starts at 0, and the finally block always ends it at 100, even on failure or
		// cancel.
		if (listener != null) listener.onProgressUpdate(0);

		final HexApp context = HexApp_.getInstance();

		if (useTempFile) {
			try {
				// createNewFile returns false for an existing file, so only a thrown IOException
				// leads to the root attempt.
				destFile.createNewFile();
			} catch (IOException e) {

				try {//пробуем получить доступ через рут
					RootHelper.getInstance().createNewFile(context, destFile.getCanonicalPath());
				} catch (IOException ex) {
					ex.printStackTrace();
					throw new FileChooserException(ex);
				}
			}
		}

		RandomAccessFile dstRaf = null;

		try {
			//получаем доступ до того файла, в который попали
			dstRaf = new RandomAccessFile(destFile, "rw");

			final int blockSize = 2 * 1024 * 1024;
			long written = 0;
			long currentOffset = 0;

			if (backward) {

				// The first block ends at the view's end and the last is cut to start at
				// startPosition. Example: a 3 MB view from 0 writes 1,048,576..3,145,727, then a
				// shortened 1 MB block at 0, after which the loop test fails.
				currentOffset = this.size() - blockSize;
				// Bytes per percent, at least 1: 50,000,000 bytes give 500,000, so one 2 MB block
				// (2,097,152) reports 4.
				long percentage = (this.size()-startPosition) / 100;
				if (percentage <= 0)  percentage = 1;

				//читаем с конца файла
				do {

					int dataSize = blockSize;

					if (currentOffset < startPosition) {
						dataSize = (int) (blockSize - (startPosition - currentOffset));
						currentOffset = startPosition;
					}

					byte[] buffer = new byte[dataSize];

					for (int i = 0; i < dataSize;) {

						byte[] bytes = readBytes(i + currentOffset, dataSize - i);
						if (bytes == null) {
							break;
						}

						System.arraycopy(bytes, 0, buffer, i, bytes.length);
						i += bytes.length;
					}

					dstRaf.seek(currentOffset);
					dstRaf.write(buffer);

					currentOffset -= blockSize;

					if (listener != null) {
						// Progress counts whole blocks, so a shortened last block still adds a
						// full block size.
						written += blockSize;
						listener.onProgressUpdate((int) (written / percentage));
					}
				} while (!cancelled.get() && currentOffset + blockSize > startPosition);
			} else {

				long percentage = (this.size()-startPosition) / 100;
				if (percentage <= 0)  percentage = 1;

				currentOffset = startPosition;

				while (currentOffset < this.size()) {

					byte[] readBytes = readBytes(currentOffset, blockSize);
					if (readBytes == null) {
						break;
					}
					dstRaf.seek(currentOffset);
					dstRaf.write(readBytes);
					currentOffset += readBytes.length;
					if (listener != null) {
						written += blockSize;
						listener.onProgressUpdate((int) (written / percentage));
					}
					if (cancelled.get()) {
						break;
					}
				}
			}

			// Truncates a destination longer than the view, as after removals, or extends a
			// shorter one.
			if (dstRaf.length() != this.size()) {
				dstRaf.setLength(this.size());
			}

		} catch (IOException e) {
			throw new FileChooserException(e.getMessage());
		} finally {
			if (listener != null) listener.onProgressUpdate(100);
			ByteUtils.closeQuietly(dstRaf);
		}
	}

	/**
	 * Uses tmp_ plus the file name under the external cache when that storage is writable and a
	 * writable file of that name already exists there, since File.canWrite is false for a missing
	 * path; otherwise it uses the internal cache dir.
	 */
	private String tempPathFor(File file) {
		final Context context = HexApp_.getInstance();
		final ExternalStorageState externalStorageState = new ExternalStorageState();
		String externalCacheRoot = null;

		if (externalStorageState.isWritable()) {
			File root = context.getExternalCacheDir();
			if (root != null && root.exists()) {
				externalCacheRoot = root.getAbsolutePath();
			}
		}

		String cacheRoot = !TextUtils.isEmpty(externalCacheRoot) && new File(externalCacheRoot + "/tmp_" + file.getName()).canWrite()
				? externalCacheRoot
				: context.getCacheDir().getAbsolutePath();

		final String tmpPath = cacheRoot + "/tmp_" + file.getName();
		return tmpPath;
	}

	/**
	 * Writes the whole view into a cache file, then root copies it over destFile; the cache file
	 * is deleted whether or not the copy works. A read-only mount or a root error ends as a
	 * FileChooserException.
	 */
	private void writeViaTemp(File destFile) throws FileChooserException {

		RootHelper rootHelper = RootHelper.getInstance();
		Context context = HexApp_.getInstance();

		try {
			FileMountInfo mountInfo = rootHelper.getMountPoint(context, destFile.getAbsolutePath());

			// A read-only mount is not written, and that is reported as a failed save.
			if (!mountInfo.isRw()) {
				throw new FileChooserException(context.getString(R.string.cant_save_file)
						+ " : " + destFile.getAbsolutePath());
			} else {
				Log.d(TAG, "Using TMP file workaround");
			}

			String tmpPath = tempPathFor(destFile);
			File tmpFile = new File(tmpPath);

			writeFile(0, tmpFile, true, false);

			try {
				rootHelper.copy(context, tmpPath, destFile.getAbsolutePath());
			}catch (IOException e) {
				throw new FileChooserException(e.getMessage());
			} finally {
				tmpFile.delete();
			}

		} catch (IOException e) {
			HexApp_.getInstance().sendException(e);
			throw new FileChooserException(context.getString(R.string.cant_save_file)
					+ " : "
					+ destFile.getAbsolutePath());
		}

	}

	/**
	 * Opening with "rw" creates a missing file. On failure, root remounts read-write, creates the
	 * file, saves its mode in savedAccess and a read-only mount in savedMount, and sets 666.
	 */
	private boolean canWriteTo(File destFile) {

		final HexApp context = HexApp_.getInstance();

		try {
			new RandomAccessFile(destFile, "rw").close();
			return true;
		} catch (final Exception e) {

			try {
				RootHelper rootHelper = RootHelper.getInstance();
				FileMountInfo mountInfo = rootHelper.getMountPoint(context, destFile.getAbsolutePath());

				if (!mountInfo.isRw()) {
					savedMount = mountInfo;
					FileMountInfo newMountInfo = mountInfo.copy();
					newMountInfo.setRw(true);
					rootHelper.remount(context, newMountInfo);
				}

				if (!destFile.exists()) {
					rootHelper.createNewFile(context, destFile);
				}

				savedAccess = rootHelper.getOctalFileAccess(context, destFile.getAbsolutePath());
				rootHelper.setOctalFileAccess(context, destFile.getAbsolutePath(), "666");
			} catch (IOException ex) {
				return false;
			}

			return destFile.canWrite();
		}
	}

	/**
	 * When a cache copy stands in, access is restored on originalFile rather than on the copy.
	 */
	private void restoreAccess() throws FileChooserException {

		if (originalFile != null) {
			restoreAccess(originalFile);
		} else {
			restoreAccess(file);
		}

	}


	private void restoreAccess(File srcFile) throws FileChooserException {

		final HexApp context = HexApp_.getInstance();

		try {

			RootHelper rootHelper = RootHelper.getInstance();

			// Each saved value is cleared once applied, so a second call does nothing unless new
			// values were recorded.
			if (savedAccess != null) {
				rootHelper.setOctalFileAccess(context, srcFile.getAbsolutePath(), savedAccess);
				savedAccess = null;
			}

			if (savedMount != null) {
				rootHelper.remount(context, savedMount);
				savedMount = null;
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw new FileChooserException(e);
		}
	}

}
