/*
 * Checks DataSave.data directly on the plain JVM, with no Robolectric runner. An archive built in
 * memory is unpacked into a temporary folder, and the resulting tree is compared with what the
 * archive holds.
 */
package com.WelvaVan.SaveTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataSaveTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void unzipsArchiveIntoFolderAndKeepsFilesThatWereThere() throws IOException {
        File folder = new File(temp.getRoot(), "save");
        // This file is already on disk at a path the archive also holds; the final assertion
        // requires it to keep its own text.
        File kept = new File(folder, "a/kept.txt");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), "mine".getBytes(StandardCharsets.UTF_8));

        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            // A name ending in a slash is a directory entry and must become an empty folder.
            zip.putNextEntry(new ZipEntry("empty/"));
            put(zip, "a/kept.txt", "theirs");
            put(zip, "a/b/one.txt", "one");
            put(zip, "c/two.txt", "two");
        }
        // The first argument is passed as null here, so the extraction must work without it.
        DataSave.data(null, folder.getPath(), new ByteArrayInputStream(archive.toByteArray()));

        assertTrue(new File(folder, "empty").isDirectory());
        assertEquals("one", read(new File(folder, "a/b/one.txt")));
        assertEquals("two", read(new File(folder, "c/two.txt")));
        assertEquals("mine", read(kept));
    }

    /**
     * No closeEntry is needed: putNextEntry closes the previous entry, and closing the stream
     * finishes the last one.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
