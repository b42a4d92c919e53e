/*
 * Orders file entries for display: root entries first, then the parent entry, then directories
 * before files. Entries in the same group are sorted by name, ignoring case.
 */
package tuba.tools.filechooser;

import java.io.File;
import java.util.Comparator;

/**
 * File comparator. Used to order file entries for display.
 */
public class FileComparator implements Comparator {

	@Override
	public int compare(Object left, Object right) {
		return compareEntries((FileItem) left, (FileItem) right);
	}

	/**
	 * The checks run in priority order, and the first one that tells the two entries apart decides
	 * the result.
	 */
	public int compareEntries(FileItem left, FileItem right) {
		File fileLeft = left.getFile();
		File fileRight = right.getFile();
		if (left.isRoot())
			return -1;
		if (right.isRoot())
			return 1;
		if (left.isParent()) {
			return -1;
		}
		if (right.isParent()) {
			return 1;
		}
		if (fileLeft.isDirectory() && !fileRight.isDirectory())
			return -1;
		if (!fileLeft.isDirectory() && fileRight.isDirectory())
			return 1;
		return fileLeft.getName().compareToIgnoreCase(fileRight.getName());
	}
}
