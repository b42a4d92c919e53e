/*
 * Reports whether external storage can be written, re-reading the environment's storage state on
 * every query so that a later mount or unmount is picked up. Only a fully mounted medium counts as
 * writable; a read-only mount leaves it false.
 */
package tuba.tools.filechooser;

import android.os.Environment;

/**
 * External storage state.
 */
public class ExternalStorageState {

	private boolean writable;
	private boolean readable;

	public ExternalStorageState() {
		super();
	}

	private void updateState() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			writable = true;
			readable = true;
		} else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			readable = true;
			writable = false;
		} else {
			writable = false;
			readable = false;
		}
	}

	public boolean isWritable() {
		updateState();
		return writable;
	}

}
