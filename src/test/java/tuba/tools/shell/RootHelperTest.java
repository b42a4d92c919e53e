/*
 * Tests RootHelper's file operations through its shell, which is started before each test and
 * finished after it. The working directory's name contains a space and an apostrophe, so every
 * path must survive being passed through the shell. The tests cover copy, file and directory
 * creation, listing, deletion, and failures reported as IOException naming the path. They also
 * cover octal modes, taking the owner from the busybox file, finding the mount point with no shell
 * running, and MD5 checksums with and without salt.
 */
package tuba.tools.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RootHelperTest {

    /**
     * A shared singleton, which is why tearDown finishes it.
     */
    private final RootHelper shell = RootHelper.getInstance();
    private Context context;
    private File dir;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // The space and the apostrophe test that paths are quoted when passed to the shell.
        dir = new File(context.getFilesDir(), "it's here");
        // mkdirs must create the directory; a leftover from an earlier run would fail here.
        assertTrue(dir.mkdirs());
        shell.startTerminal(context, false);
    }

    @After
    public void tearDown() {
        shell.finish();
    }

    @Test
    public void fileOperationsRunThroughTheShell() throws Exception {
        File source = new File(dir, "a.bin");
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        shell.copy(context, source.getPath(), dir + "/b.bin");
        shell.createNewFile(context, new File(dir, "c.bin"));
        shell.createNewDirectory(context, dir + "/d/e");
        List<String> names = new ArrayList<>();
        for (File file : shell.listFiles(context, dir.getPath())) {
            names.add(file.getName());
        }
        Collections.sort(names);
        // Creating "d/e" makes both levels, and the listing shows only the top-level "d".
        assertEquals(List.of("a.bin", "b.bin", "c.bin", "d"), names);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(dir, "b.bin").toPath()));
        assertTrue(new File(dir, "d/e").isDirectory());

        // Deleting d also removes e inside it.
        shell.delete(context, dir + "/d");
        assertFalse(new File(dir, "d").exists());
        try {
            shell.listFiles(context, dir + "/missing");
            fail();
        } catch (IOException expected) {
            // The error message names the path that could not be listed.
            assertTrue(expected.getMessage(), expected.getMessage().contains("missing"));
        }
        try {
            shell.copy(context, dir + "/missing", dir + "/x");
            fail();
        } catch (IOException expected) {
            // A failed copy leaves no target file behind.
            assertFalse(new File(dir, "x").exists());
        }
        try {
            // The error names the file, as the command does.
            shell.createNewFile(context, new File(context.getFilesDir(), "missing/x"));
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("missing/x"));
        }
    }

    @Test
    public void modesOwnerAndMountPoint() throws Exception {
        File file = new File(dir, "m.bin");
        assertTrue(file.createNewFile());
        shell.setOctalFileAccess(context, file.getPath(), "640");
        // The mode is read back as three octal digits, just as it was set.
        assertEquals("640", shell.getOctalFileAccess(context, file.getPath()));
        shell.setOctalFileAccess(context, file.getPath(), "755");
        assertEquals("755", shell.getOctalFileAccess(context, file.getPath()));
        try {
            // Asking for a directory's mode fails with a message that mentions a directory.
            shell.getOctalFileAccess(context, dir.getPath());
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("directory"));
        }
        // Busybox goes into the files directory, and the next call must give the file the same
        // owner as busybox.
        RootHelper.installBusybox(context);
        shell.ownByFile(context, file.getPath());
        assertEquals(Files.getOwner(new File(context.getFilesDir(), "busybox").toPath()),
                Files.getOwner(file.toPath()));

        // The mount point is found with no shell running yet.
        shell.finish();
        FileMountInfo mount = shell.getMountPoint(context, file.getPath());
        // The canonical path is used because the mount point has to be a prefix of the file's real
        // path.
        assertTrue(mount.getMountPoint(), file.getCanonicalPath().startsWith(mount.getMountPoint()));
        assertFalse(mount.getMountPoint().isEmpty());
    }

    @Test
    public void checksumsOfFilesAndStreams() throws Exception {
        File file = new File(dir, "sum.bin");
        Files.write(file.toPath(), "data".getBytes());
        byte[] plain = MessageDigest.getInstance("MD5").digest("data".getBytes());
        // The salted checksum is the MD5 of the salt followed by the data.
        byte[] salted = MessageDigest.getInstance("MD5").digest("saltdata".getBytes());
        assertArrayEquals(plain, RootHelper.createChecksum(file.getPath()));
        assertArrayEquals(salted, RootHelper.createChecksum(file.getPath(), "salt".getBytes()));
        assertArrayEquals(plain, RootHelper.createChecksum(new ByteArrayInputStream("data".getBytes())));
        assertArrayEquals(salted, RootHelper.createChecksum(new ByteArrayInputStream("data".getBytes()), "salt".getBytes()));
        // A missing file gives null rather than an exception.
        assertNull(RootHelper.createChecksum(dir + "/missing"));
    }
}
