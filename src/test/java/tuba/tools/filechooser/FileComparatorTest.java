/*
 * Checks that FileComparator puts the root entry first, then the parent entry, then folders, then
 * files, with names compared ignoring case.
 */
package tuba.tools.filechooser;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class FileComparatorTest {

    @Test
    public void rootThenParentThenFoldersThenFilesByNameIgnoringCase() throws Exception {
        // Real folders and files are created so each FileItem can tell which is which.
        File dir = Files.createTempDirectory("order").toFile();
        new File(dir, "b-dir").mkdir();
        new File(dir, "A-dir").mkdir();
        new File(dir, "a.txt").createNewFile();
        new File(dir, "B.txt").createNewFile();
        List<FileItem> items = new ArrayList<>();
        // Names are added in mixed order, and the root and parent entries last, so the sort has to
        // move every group.
        for (String name : new String[]{"B.txt", "b-dir", "a.txt", "A-dir"}) {
            items.add(new FileItem(new File(dir, name)));
        }
        items.add(new FileItem(dir.getParent(), FileItem.EntryType.PARENT_FILE));
        items.add(new FileItem("/", FileItem.EntryType.ROOT_FILE));
        Collections.sort(items, new FileComparator());
        List<String> order = new ArrayList<>();
        for (FileItem item : items) {
            // Root and parent are labelled explicitly; other items use their toString.
            order.add(item.isRoot() ? "/" : item.isParent() ? ".." : item.toString());
        }
        assertEquals(Arrays.asList("/", "..", "A-dir", "b-dir", "a.txt", "B.txt"), order);
    }
}
