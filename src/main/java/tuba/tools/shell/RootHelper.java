/*
 * Runs file operations through one shared shell process, started either through su or as plain sh.
 * Commands are built as strings with paths single-quoted, and the shell's output lines are parsed
 * for results or errors. executeCommand starts the shell on first use, choosing its mode from the
 * stored "is_root" flag. Before each command it installs the bundled busybox into the app's files
 * directory if that file is missing. installBusybox compares MD5 checksums to decide whether the
 * installed copy must be replaced.
 */
package tuba.tools.shell;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tuba.tools.filechooser.ByteUtils;

public class RootHelper {

	public static final String TAG = "RootHelper";
	/**
	 * Root shells are tried in this order: /system/bin/su with an SELinux context argument, then
	 * /su/bin/su, then /system/xbin/su.
	 */
	private static final String ROOT_SHELL = "/system/xbin/su",
			ROOT_SHELL_3X = "/system/bin/su",
			ROOT_SHELL_6X = "/su/bin/su";

	private static final String DEFAULT_SHELL = "/system/bin/sh";
	/**
	 * Static, so every caller in the process shares one shell; startTerminal and finish replace or
	 * clear it.
	 */
	private static Terminal terminal;
	private static RootHelper instance = null;
	private static final String IS_ROOT = "is_root";

	/**
	 * Lazily creates the single instance under the class lock; the shell it drives lives in the
	 * static field.
	 */
	public static synchronized RootHelper getInstance() {
		if (instance == null) {
			instance = new RootHelper();
		}
		return instance;
	}

	/**
	 *  @param context - context
	 * @param requestRoot - if true, trying to get root, else start sh
	 */
	public void startTerminal(Context context, boolean requestRoot) throws IOException {
		// The old shell is finished before a new one starts, so at most one stays open.
		if (terminal != null) {
			terminal.finish();
			terminal = null;
		}

		if (requestRoot) {
			try {
				// An IOException from one su path moves on to the next. Only the last attempt's
				// IOException reaches the caller. "is_root" is stored as true for whichever
				// attempt is constructed.
				terminal = new Terminal(context, ROOT_SHELL_3X + " --context u:r:system_app:s0");
				PreferenceManager.getDefaultSharedPreferences(context)
						.edit().putBoolean(IS_ROOT, true).commit();
			} catch (IOException e) {
				try {
					terminal = new Terminal(context, ROOT_SHELL_6X);
					PreferenceManager.getDefaultSharedPreferences(context)
							.edit().putBoolean(IS_ROOT, true).commit();
				} catch (IOException ex) {
					terminal = new Terminal(context, ROOT_SHELL);
					PreferenceManager.getDefaultSharedPreferences(context)
							.edit().putBoolean(IS_ROOT, true).commit();
				}
			}

		} else {
			// The flag is written as false before sh starts, so it reads false even if sh then
			// fails.
			PreferenceManager.getDefaultSharedPreferences(context)
					.edit().putBoolean(IS_ROOT, false).commit();
			terminal = new Terminal(context, DEFAULT_SHELL);
		}

		// Constructing a Terminal does not prove the process is alive, so a dead shell is reported
		// as an IOException here.
		if (!terminal.isRunning()) {
			throw new IOException("Can't start shell in terminal");
		}
	}

	private List<String> executeCommand(Context context, String command, boolean isBusyboxCommand)
			throws IOException {
		// For example, if root was enabled before the app process restarted, the first command
		// starts an su shell again.
		if (terminal == null) {
			// Do we want root?
			boolean root = PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean(IS_ROOT, false);
			startTerminal(context, root);
		}

		String busyboxPath = getBusyboxPath(context);
		File busyboxFile = new File(busyboxPath);
		// Only the file's presence is checked here; installBusybox itself decides by checksum
		// whether to rewrite it.
		if (!busyboxFile.exists()) {
			installBusybox(context);
		}

		if (isBusyboxCommand) {
			// Prefixes the installed busybox binary so the command runs through it rather than the
			// system tools.
			return terminal.execute(busyboxPath + " " + command);
		} else {
			return terminal.execute(command);
		}
	}

	/**
	 * Reports only that a shell object is held, not that its process is still running.
	 */
	public boolean isHasTerminal() {
		return terminal != null;
	}

	public void finish() {
		if (terminal == null) return;

		terminal.finish();
		terminal = null;
	}

	private List<String> executeCommand(Context context, String command) throws IOException {
		return executeCommand(context, command, false);
	}

	public List<File> listFiles(Context context, String path) throws IOException {
		// With -1 each name is on its own line, and -a includes the dot entries, which are
		// filtered out below. The trailing slash makes ls list a symlinked directory's contents.
		List<String> lines = executeCommand(context, "ls -1a " + escaping(path) + '/');
		if (lines == null) return Collections.emptyList();

		List<File> files = new ArrayList<>(lines.size());

		for (String name : lines) {
			// The first error line aborts the whole listing; for example "ls: /x: Permission
			// denied" becomes the message "/x: Permission denied".
			if (name.startsWith("ls:")) {
				// ls error occurred
				throw new IOException(name.replaceAll("ls:", "").trim());
			} else {
				if (!".".equals(name) && !"..".equals(name)) {
					// Names are trimmed and joined to the given path as passed in, so "/data" and
					// "app" give "/data/app".
					files.add(new File(path + '/' + name.trim()));
				}
			}
		}

		return files;
	}

	public void copy(Context context, String src, String dest) throws IOException {
		List<String> list = executeCommand(context,
				"cp -f " + escaping(src) + " " + escaping(dest));
		// Check if an errors are occurred
		for (String e : list) {
			// cp prints nothing on success, so any non-blank line counts as an error; the first
			// one is thrown with "cp: " removed.
			if (e.trim().length() != 0)
				throw new IOException(e.replace("cp: ", ""));
		}
	}

	public void remount(Context context, FileMountInfo mountInfo) throws IOException {
		// For example, a read-write info for /dev/block/x mounted on /system yields "mount -o
		// rw,remount /dev/block/x /system".
		executeCommand(context, "mount -o " + (mountInfo.isRw() ? "rw" : "ro") + ",remount "
				+ mountInfo.getDevice() + " " + mountInfo.getMountPoint());
	}

	public void setOctalFileAccess(Context context, String path, String octalAccess)
			throws IOException {
		// octalAccess is passed through unchanged, for example "644".
		executeCommand(context, "chmod " + octalAccess + " " + escaping(path));
	}

	/**
	 * Copies the owner and group of the app's own busybox file onto path, giving it the app's
	 * ownership.
	 */
	public void ownByFile(Context context, String path) throws IOException {
		List<String> resultList = executeCommand(context,
				"ls -la " + escaping(getBusyboxPath(context)));
		if (resultList == null || resultList.isEmpty()) {
			throw new IOException("Can't get file permissions");
		}
		String unparcedPerm = resultList.get(0);
		Log.d(TAG, "Unparced Perm = " + unparcedPerm);
		if (unparcedPerm.length() == 0 || !unparcedPerm.contains(" ")) {
			throw new IOException("Can't get file permissions");
		}

		// Indices 2 and 3 assume a link-count column at index 1, as in "-rwxr-xr-x 1 owner group
		// ...".
		String[] splits = unparcedPerm.split("\\s+");

		//[2] = owner
		//[3] = group
		String cmd = "chown " + splits[2] + ':' + splits[3] + " " + escaping(path);
		executeCommand(context, cmd);
	}

	public String getOctalFileAccess(Context context, String path) throws IOException {
		// The directory check uses the app's own view of the path; only paths the app can see as
		// directories are rejected here.
		if (new File(path).isDirectory()) {
			throw new IOException("Can't get directory permissions");
		}

		List<String> resultList = executeCommand(context,
				"ls -la " + escaping(path));
		if (resultList == null || resultList.isEmpty()) {
			throw new IOException("Can't get file permissions");
		}
		String parsedUnperm = resultList.get(0);
		Log.d(TAG, "Unparced Perm = " + parsedUnperm);
		if (parsedUnperm.length() == 0 || !parsedUnperm.contains(" ")) {
			throw new IOException("Can't get file permissions");
		}

		// Drops the file-type character and keeps everything up to the first space, so "-rw-r--r--
		// ..." gives "rw-r--r--".
		String perm = parsedUnperm.substring(1, parsedUnperm.indexOf(" "));
		Log.d(TAG, "Perm = " + perm);

		//rwxrwxrwx
		//rwxrw---x
		if (perm.length() != 9) {
			throw new IOException("Wrong file permission : " + perm + "\nTell it to the developer!");
		}

		StringBuilder octalPermission = new StringBuilder();

		// Each triple becomes one digit, with any non-'-' character adding 4, 2 or 1 by position.
		// "rw-r--r--" gives 6, 4 and 4, so the result is "644"; an 's' counts like an 'x'.
		for (int block = 0; block < 3; block++) {
			int octalBlock = 0;

			for (int i = 0; i < 3; i++) {
				if (perm.charAt(block * 3 + i) != '-') {
					octalBlock += Math.pow(2, 2 - i);
				}
			}
			octalPermission.append(octalBlock);
		}

		return octalPermission.toString();
	}

	public void delete(Context context, String path) throws IOException {
		executeCommand(context, "rm -r " + escaping(path));
	}

	public void createNewFile(Context context, String path) throws IOException {
		// As with cp, touch prints nothing on success, so any non-blank output is thrown as an
		// error.
		List<String> list = executeCommand(context, "touch " + escaping(path));

		// Check if an errors are occurred
		for(String e : list)
			if(e.trim().length()!=0)
				throw new IOException(e.replace("touch: ", ""));
	}

	public void createNewFile(Context context, File file) throws IOException {
		createNewFile(context, file.getAbsolutePath());
	}

	public void createNewDirectory(Context context, String path) throws IOException {
		// -p creates missing parents and succeeds silently when the directory exists, so only real
		// failures print.
		List<String> list = executeCommand(context, "mkdir -p " + escaping(path));

		// Check if an errors are occurred
		for (String e : list)
			if (e.trim().length() != 0)
				throw new IOException(e.replace("mkdir: ", ""));
	}

	// Single-quotes the argument so the shell takes it literally
	private static String escaping(String str) {
		// For example, it's becomes 'it'\''s': the quote closes, an escaped quote follows, and the
		// quote reopens.
		return "'" + str.replace("'", "'\\''") + "'";
	}

	/**
	 * Resolves the path's real parent directory through symlinks and then picks the longest mount
	 * point in the mount table that prefixes it.
	 */
	public FileMountInfo getMountPoint(Context context, String path)
			throws IOException {
		FileMountInfo mountInfo = new FileMountInfo();
		// The parent is used because cd needs a directory; for /system/app/x.apk the command is cd
		// '/system/app'&& busybox pwd -P.
		String cd = new File(path).getParent();
		StringBuilder tempSB = new StringBuilder();

		if (cd != null) {
			tempSB.append("cd ").append(escaping(cd)).append("&&");
		}

		tempSB.append(getBusyboxPath(context)).append(" pwd -P");
		// Starts the shell first when none is running, as every command does.
		List<String> answer = executeCommand(context, tempSB.toString());
		if (answer == null || answer.isEmpty()) {
			// With no resolved path, the fresh object is returned without any device or mount
			// point set.
			return mountInfo;
		}
		String absolutePath = answer.get(0);

		for (String row : executeCommand(context, "mount")) {
			Log.d(TAG, "mount row > " + row);
			// Two row layouts are handled. "dev on /system type ext4 (ro,...)" puts the mount
			// point at 2 and the options at 5. "dev /system ext4 ro,... 0 0" puts them at 1 and 3.
			// Rows with fewer than six tokens are skipped.
			String[] mountInfoArgs = row.split(" ");
			if (mountInfoArgs.length < 6) continue;

			int mountPointArgNumb;
			int readWriteArgNumb;

			if ("on".equals(mountInfoArgs[1])) {
				mountPointArgNumb = 2;
			} else {
				mountPointArgNumb = 1;
			}

			if ("type".equals(mountInfoArgs[3])) {
				readWriteArgNumb = 5;
			} else {
				readWriteArgNumb = 3;
			}

			// The longest matching prefix wins: for /system/app, both "/" and "/system" match, and
			// "/system" replaces "/".
			if (absolutePath.startsWith(mountInfoArgs[mountPointArgNumb])
					&& mountInfo.getMountPoint().length() < mountInfoArgs[mountPointArgNumb].length()) {

				mountInfo.setDevice(mountInfoArgs[0]);
				mountInfo.setMountPoint(mountInfoArgs[mountPointArgNumb]);
				// Writability is read as the substring "rw" anywhere in the options token.
				mountInfo.setRw(mountInfoArgs[readWriteArgNumb].contains("rw"));
			}
		}

		return mountInfo;
	}

	/**
	 * Copies a raw resource to the destination, then applies chmod and chown through a separate
	 * plain sh shell, which is always finished afterwards.
	 */
	private static void installFromResource(Context context, int sourceId, String destination,
	                                        String uid, String gid, String chmod) throws IOException {
		File file = new File(destination);
		// The old file is deleted first so the new copy fully replaces it.
		if (file.exists()) {
			file.delete();
		}

		OutputStream out = null;
		InputStream source = null;

		Terminal s = new Terminal(context, "/system/bin/sh");
		try {
			out = new FileOutputStream(file);
			source = context.getResources().openRawResource(sourceId);

			byte[] buffer = new byte[4096];
			int read;
			// read returns -1 at end of stream; a zero-length read writes nothing and the loop
			// continues.
			while ((read = source.read(buffer)) >= 0) {
				out.write(buffer, 0, read);
			}
			// Closed before chmod so the file is complete; the quiet close in finally covers paths
			// that throw earlier.
			out.close();

			if (chmod != null)
				s.execute("chmod " + chmod + " " + destination);

			if (uid != null && gid != null)
				s.execute("chown " + uid + ':' + gid + " " + destination);

		} finally {
			s.finish();
			ByteUtils.closeQuietly(source);
			ByteUtils.closeQuietly(out);
		}
	}

	private static String getBusyboxPath(Context context) {
		// Resolves to the app's files directory plus "/busybox".
		return context.getFilesDir() + "/busybox";
	}

	/**
	 * Copies the bundled busybox to the app's files with mode 755, unless the installed copy
	 * already has the same checksum.
	 */
	public static void installBusybox(Context context) {
		String path = getBusyboxPath(context);
		try {
			// Reinstalls when the checksums differ. If both checksums come back null,
			// Arrays.equals counts them as equal and nothing is installed.
			if (new File(path).exists() && Arrays.equals(createChecksum(path),
					createChecksum(context.getResources().openRawResource(tuba.tools.R.raw.busybox)))) {
				return;
			}
			installFromResource(context, tuba.tools.R.raw.busybox, path, null, null, "755");
		} catch (IOException e) {
			// Failures are only logged; executeCommand goes on and runs the command either way.
			Log.e(TAG, "Can't install busybox", e);
		}
	}

	public static byte[] createChecksum(String filename, byte[] salt) {
		InputStream fis = null;
		try {
			// A missing file yields a null checksum rather than an exception.
			fis = new FileInputStream(filename);
		} catch (FileNotFoundException e) {
			return null;
		}

		return createChecksum(fis, salt);
	}

	public static byte[] createChecksum(String filename) {
		return createChecksum(filename, null);
	}

	public static byte[] createChecksum(InputStream fis) {
		return createChecksum(fis, null);
	}


	/**
	 * Digests the optional salt first and then the whole stream, closing it when reading succeeds.
	 * Any exception is printed and turns into a null result.
	 */
	public static byte[] createChecksum(InputStream fis, byte[] salt) {
		byte[] buffer = new byte[1024];
		try {
			MessageDigest complete = MessageDigest.getInstance("MD5");

			if (salt != null && salt.length > 0) {
				complete.update(salt);
			}

			int numRead;

			do {
				numRead = fis.read(buffer);
				// Reads of zero bytes are skipped, and the loop stops only at -1.
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);

			fis.close();
			return complete.digest();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
