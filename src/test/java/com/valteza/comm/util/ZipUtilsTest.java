/*
 * Tests ZipUtils in a JUnit temporary folder. Zipping files and an empty folder, with names
 * relative to a root, and then unzipping gives the same tree back. An existing zip is not
 * overwritten, and a bare zip name is allowed. Unzipping skips entries whose names resolve outside
 * the target, and a target that is a file fails.
 */
package com.valteza.comm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
    }

    @Test
    public void zipThenUnzipGivesTheSameFiles() throws Exception {
        // root is the folder that holds a.txt; entry names are made relative to it.
        String root = file("root/a.txt", "alpha").getParent();
        file("root/sub/b.txt", "beta");
        new File(root, "empty").mkdirs();
        String zip = tmp.getRoot() + "/out/pack.zip";
        // Relative naming keeps sub/b.txt in its subfolder; the empty folder is kept as its own
        // entry.
        assertTrue(ZipUtils.zipFile(zip, root, new String[]{root + "/a.txt", root + "/sub/b.txt", root + "/empty"}));
        assertTrue(ZipUtils.unzipFile(zip, tmp.getRoot() + "/unpacked"));
        assertEquals("alpha", read("unpacked/a.txt"));
        assertEquals("beta", read("unpacked/sub/b.txt"));
        assertTrue(new File(tmp.getRoot(), "unpacked/empty").isDirectory());
        assertFalse(ZipUtils.zipFile(zip, root, new String[]{root + "/a.txt"}));    // never overwritten
        File bare = new File("ZipUtilsTest-bare.zip");      // no folder part: made in the working folder
        try {
            assertTrue(ZipUtils.zipFile(bare.getPath(), root, new String[]{root + "/a.txt"}));
            assertTrue(bare.length() > 0);
        } finally {
            bare.delete();
        }
    }

    @Test
    public void entryOutsideTheTargetIsRefused() throws Exception {
        // Builds the zip by hand, so entry names can point outside the target folder.
        File zip = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // "../target2" resolves to a sibling whose path begins with the same characters as
            // "target", so it is refused only if whole folder names are compared.
            for (String name : new String[]{"../escaped.txt", "../target2/sibling.txt", "ok.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        // Still returns true, although two of the three entries are skipped.
        assertTrue(ZipUtils.unzipFile(zip.getPath(), tmp.getRoot() + "/target"));
        assertEquals("ok.txt", read("target/ok.txt"));
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
        assertFalse(new File(tmp.getRoot(), "target2/sibling.txt").exists());
        assertFalse(ZipUtils.unzipFile(zip.getPath(), tmp.getRoot() + "/target/ok.txt"));   // a file, not a folder
    }
}
