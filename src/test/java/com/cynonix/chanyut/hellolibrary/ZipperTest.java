/*
 * Checks Zipper's three operations, zip, zipWithPassword and unzip, on files in a JUnit temporary
 * folder. write creates a file with any missing parent folders and returns its path, the form
 * Zipper takes. read returns a file's UTF-8 text. Plain archives are read back with java.util.zip;
 * the password archive is checked and extracted with zip4j's ZipFile.
 */
package com.cynonix.chanyut.hellolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String write(String relativePath, String text) throws IOException {
        File file = new File(tmp.getRoot(), relativePath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void zipNamesEntriesRelativeToTheFilesCommonRoot() throws IOException {
        String deep = write("save/b/c.txt", "deep");
        String top = write("save/d.txt", "top");
        String archive = new File(tmp.getRoot(), "out.zip").getPath();

        Zipper.zip(archive, new String[] {deep, top});

        List<String> names = new ArrayList<>();
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(archive)) {
            Collections.list(zip.entries()).forEach(entry -> names.add(entry.getName()));
            assertEquals("deep", new String(zip.getInputStream(zip.getEntry("b/c.txt")).readAllBytes(), StandardCharsets.UTF_8));
        }
        // Here the entries follow the order in which the paths were passed.
        assertEquals(List.of("b/c.txt", "d.txt"), names);

        String[] siblings = {write("save/aa/f.txt", "f"), write("save/b/g.txt", "g")};
        // Files in sibling folders aa/ and b/ keep their folder in the entry name. Writing to the
        // same archive path again leaves only the two new entries.
        Zipper.zip(archive, siblings);
        names.clear();
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(archive)) {
            Collections.list(zip.entries()).forEach(entry -> names.add(entry.getName()));
        }
        assertEquals(List.of("aa/f.txt", "b/g.txt"), names);
    }

    @Test
    public void zipWithPasswordMakesAnAesArchiveThatOpensOnlyWithThatPassword() throws Exception {
        String file = write("save/secret.txt", "secret");
        String archive = new File(tmp.getRoot(), "locked.zip").getPath();

        // An empty string back means the archive was written.
        assertEquals("", Zipper.zipWithPassword("pa55word", archive, new String[] {file}));

        ZipFile zip = new ZipFile(archive);
        assertTrue(zip.isEncrypted());
        zip.setPassword("wrong");
        try {
            zip.extractAll(tmp.newFolder("wrong").getPath());
            // A wrong password has to make extraction throw ZipException; reaching fail() would
            // mean the archive opened.
            fail("opened with the wrong password");
        } catch (ZipException expected) {
        }
        File out = tmp.newFolder("right");
        // A fresh ZipFile is used for the right password, so nothing from the failed attempt
        // carries over.
        zip = new ZipFile(archive);
        zip.setPassword("pa55word");
        zip.extractAll(out.getPath());
        assertEquals("secret", read(new File(out, "secret.txt")));
    }

    @Test
    public void unzipRestoresFilesAndFoldersAndSkipsEntriesOutsideTheOutputFolder() throws IOException {
        File archive = new File(tmp.getRoot(), "in.zip");
        // The archive is built by hand: a folder entry with no data, a file inside a folder, and
        // an entry whose name climbs out of the output folder with ../.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archive))) {
            zos.putNextEntry(new ZipEntry("empty/"));
            zos.putNextEntry(new ZipEntry("dir/a.txt"));
            zos.write("a".getBytes(StandardCharsets.UTF_8));
            zos.putNextEntry(new ZipEntry("../escaped.txt"));
            zos.write("x".getBytes(StandardCharsets.UTF_8));
        }
        File out = new File(tmp.getRoot(), "out");

        Zipper.unzip(archive.getPath(), out.getPath());

        assertTrue(new File(out, "empty").isDirectory());
        assertEquals("a", read(new File(out, "dir/a.txt")));
        // ../escaped.txt would resolve to the temporary root beside out/, so its absence shows
        // unzip skipped it.
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }

    @Test
    public void unzipOfAMissingArchiveThrows() {
        try {
            // A missing archive has to surface as IOException rather than a quiet return.
            Zipper.unzip(new File(tmp.getRoot(), "missing.zip").getPath(), new File(tmp.getRoot(), "out").getPath());
            fail("no exception for a missing archive");
        } catch (IOException expected) {
        }
    }
}
