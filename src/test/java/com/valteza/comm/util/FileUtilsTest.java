/*
 * Exercises FileUtils in a JUnit temporary folder. copyFile copies a file to a file, into a
 * missing or an existing folder, and whole folder trees. getFileSize sums a tree, merge joins
 * files while skipping missing ones, deleteFile removes folders recursively, and formatFileSize
 * steps through units. A second test covers bare file names, dots in folder names and sources that
 * cannot be read.
 */
package com.valteza.comm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
    }

    @Test
    public void copyMergeDeleteAndSizes() throws Exception {
        String root = tmp.getRoot().getPath(), a = root + "/src/a.txt", b = root + "/src/deep/er/b.txt";
        new File(b).getParentFile().mkdirs();
        Files.write(new File(a).toPath(), "alpha".getBytes());
        Files.write(new File(b).toPath(), "beta".getBytes());

        assertTrue(FileUtils.copyFile(a, root + "/copy.txt"));
        assertEquals("alpha", read("copy.txt"));
        // The trailing slash marks the missing path as a folder, so the copy keeps the name a.txt
        // inside it.
        assertTrue(FileUtils.copyFile(a, root + "/newdir/"));       // a missing folder
        assertTrue(FileUtils.copyFile(b, root + "/newdir"));        // an existing folder
        assertEquals("alpha", read("newdir/a.txt"));
        assertEquals("beta", read("newdir/b.txt"));
        // Copies the whole tree, including the nested deep/er folders.
        assertTrue(FileUtils.copyFile(root + "/src", root + "/dst"));
        assertEquals("beta", read("dst/deep/er/b.txt"));
        // 9 is the 5 bytes of "alpha" plus the 4 of "beta": the size sums every file in the tree.
        assertEquals(9, FileUtils.getFileSize(root + "/dst"));
        // A missing source returns false instead of throwing.
        assertFalse(FileUtils.copyFile(root + "/nothing", root + "/x"));

        // The first argument is the output; the missing source is skipped and the merge still
        // succeeds.
        assertTrue(FileUtils.merge(root + "/m.txt", a, root + "/missing", b));
        assertEquals("alphabeta", read("m.txt"));
        assertTrue(FileUtils.deleteFile(root + "/dst"));
        assertFalse(new File(root, "dst").exists());

        // 1000 stays in bytes; 1536/1024 = 1.5 KB; 2<<20 is exactly 2 MB with no decimals; 5L<<28
        // = 1342177280, which is 1.25 in the G unit.
        assertEquals("1000B", FileUtils.formatFileSize(1000));
        assertEquals("1.5KB", FileUtils.formatFileSize(1536));
        assertEquals("2MB", FileUtils.formatFileSize(2 << 20));
        assertEquals("1.25G", FileUtils.formatFileSize(5L << 28));
        // The "0.00" pattern keeps trailing zeros, giving 1.50 instead of 1.5.
        assertEquals("1.50KB", FileUtils.formatFileSize(1536, "0.00"));
    }

    @Test
    public void bareNamesDottedFoldersAndUnreadableSources() throws Exception {
        String root = tmp.getRoot().getPath(), a = root + "/a.txt";
        Files.write(new File(a).toPath(), "alpha".getBytes());
        File bare = new File("FileUtilsTest-bare.tmp");     // no folder part: made in the working folder
        try {
            // A path with no parent folder must still be created; the true argument is passed
            // unchanged.
            assertTrue(FileUtils.createFile(bare.getPath(), true));
            assertTrue(bare.isFile());
        } finally {
            bare.delete();
        }
        // Only the extension of the last name is replaced; the dot in the folder name stays.
        assertEquals("dir.v2/a.mp4", FileUtils.replaceEndWith("dir.v2/a.txt", ".mp4"));
        // a file that opens but fails to read stops the merge as a failure
        assertFalse(FileUtils.merge(root + "/m.txt", a, "/proc/self/mem"));
        // The failed merge leaves no output file behind.
        assertFalse(new File(root, "m.txt").exists());
    }
}
