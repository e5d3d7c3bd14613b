/*
 * Zips a folder holding a top-level file and one in a subfolder, first with entries relative to
 * the folder and then under a base folder name. It checks the sorted entry names and the nested
 * file's content.
 */
package net.obsavex.html.output.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class FileToZipUtilTest {

    private static List<String> entries(File zip) throws Exception {
        try (ZipFile zipFile = new ZipFile(zip)) {
            List<String> names = new java.util.ArrayList<String>();
            for (ZipEntry e : Collections.list(zipFile.entries())) {
                names.add(e.getName());
            }
            Collections.sort(names);
            // After sorting, the last name is always the nested file (sub/b.txt after a.txt,
            // rpt/sub/b.txt after rpt/a.txt). Reading it checks the content, not just the names.
            ZipEntry nested = zipFile.getEntry(names.get(names.size() - 1));
            assertEquals("nested", IOUtils.toString(zipFile.getInputStream(nested), StandardCharsets.UTF_8));
            return names;
        }
    }

    @Test
    public void zipsAFolderWithItsSubfolderInBothForms() throws Exception {
        File folder = new File("target/test-data/zip/in");
        FileUtils.writeStringToFile(new File(folder, "a.txt"), "top", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder, "sub/b.txt"), "nested", StandardCharsets.UTF_8);

        File plain = new File("target/test-data/zip/plain.zip");
        // With false, entries are relative to the zipped folder.
        FileToZipUtil.zipMultiFile(folder.getPath(), plain.getPath(), false);
        assertEquals(Arrays.asList("a.txt", "sub/b.txt"), entries(plain));

        File based = new File("target/test-data/zip/based.zip");
        // The string form puts every entry under rpt/.
        FileToZipUtil.zipMultiFile(folder.getPath(), based.getPath(), "rpt");
        assertEquals(Arrays.asList("rpt/a.txt", "rpt/sub/b.txt"), entries(based));
    }
}
