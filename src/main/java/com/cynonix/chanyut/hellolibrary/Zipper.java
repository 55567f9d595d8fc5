/*
 * Archives and extracts files on disk. zip writes plain entries named relative to the deepest
 * directory that all inputs share. zipWithPassword hands the files to zip4j for AES-256 encrypted
 * deflate archiving and reports failure as a returned message. unzip extracts under a directory
 * and skips entries that resolve outside it. The streaming methods copy through a BUFFER_SIZE byte
 * buffer, close their streams in finally blocks and split paths on "/" only.
 */
package com.cynonix.chanyut.hellolibrary;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class Zipper {

    static String TAG = "unity::Zipper";
    /**
     * zip and unzip use this size for every stream buffer and copy chunk.
     */
    static int BUFFER_SIZE = 512;

    public static void zip(String zipFilePath, String[] files) throws IOException {
        // generate the output entry path for each file
        // find min path length

        String rootDirectory = "";
        // This starting value is larger than any real segment count, so the first file always sets
        // the minimum.
        int minPathLength = 10000;
        for (int i = 0; i < files.length; i++) {
            String[] pathDivisions = files[i].split("/");
            if (pathDivisions.length < minPathLength) {
                minPathLength = pathDivisions.length;
            }
        }

        // Only a path made of slashes alone, such as "/", splits into zero segments, because split
        // drops trailing empty strings.
        if (minPathLength == 0) {
            throw new IOException("invalid path");
        }

        // Root is the leading run of files[0]'s first (min - 1) segments that every file shares.
        // For "/a/b/c.txt" (4 segments) and "/a/d.txt" (3), root is "/a/", giving entries
        // "b/c.txt" and "d.txt". An empty files array fails on files[0].
        minPathLength -= 1;
        // Only files[0] supplies candidate segments. The loop checks that files[1] onward share
        // each longer prefix and stops at the first prefix they do not share.
        String[] findRootDirectoryPathDivisions = files[0].split("/");
        for (int j = 0; j < minPathLength; j++) {
            String nextRootDirectory = rootDirectory + findRootDirectoryPathDivisions[j] + "/";
            int i = 1;
            while (i < files.length && files[i].startsWith(nextRootDirectory)) i++;
            if (i < files.length) break;
            rootDirectory = nextRootDirectory;
        }

        Log.i(TAG, "zip: root directory: " + rootDirectory);

        String[] entriesNames = new String[files.length];

        // generate entries names
        for (int i = 0; i < files.length; i++) {
            Log.i(TAG, "zipping file: " + files[i]);

            // Every file starts with the root, so cutting its length leaves the relative path.
            String entryName = files[i].substring(rootDirectory.length());
            Log.i(TAG, "to zip entry: " + entryName);

            entriesNames[i] = entryName;
        }

        // Any existing file at zipFilePath is truncated before inputs are read, so a missing input
        // leaves an archive holding only the entries written so far.
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFilePath)));
        Log.i(TAG, "create zip output stream...");

        try {
            int n;
            byte[] buffer = new byte[BUFFER_SIZE];
            Log.i(TAG, "allocate buffer size: " + BUFFER_SIZE);

            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                Log.i(TAG, "created file input stream: " + files[i]);

                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
                try {
                    Log.i(TAG, "create zipEntry with name: " + entriesNames[i]);
                    ZipEntry entry = new ZipEntry(entriesNames[i]);
                    // putNextEntry closes the previous entry itself. A repeated name, such as the
                    // same path passed twice, makes it throw ZipException, which is an
                    // IOException.
                    zos.putNextEntry(entry);

                    while ((n = origin.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        // read all bytes and write to zip
                        zos.write(buffer, 0, n);
                    }
                } finally {
                    // Each input is closed in its own finally, so one failed file cannot leak its
                    // stream before the outer finally closes the archive.
                    origin.close();
                }
            }
        } finally {
            zos.close();
        }
    }

    /**
     * Returns an empty string on success and the ZipException message on failure. Only
     * ZipException is caught, so other exceptions still reach the caller.
     */
    public static String zipWithPassword(String password, String zipFilePath, String[] files) throws IOException {

        Log.i(TAG, "zip without password...");

        String errorMessage = "";

        try
        {
            ZipFile zipFile = new ZipFile(zipFilePath);

            ArrayList<File> listOfFiles = new ArrayList<File>();
            for (int i = 0; i < files.length; i++) {
                listOfFiles.add(new File(files[i]));
                Log.i(TAG, "add file: " + files[i]);
            }

            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            // Each added file is encrypted with AES using a 256-bit key derived from the given
            // password.
            zipParameters.setEncryptFiles(true);
            zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            zipParameters.setPassword(password);

            Log.i(TAG, "set zip parameter: password");

            zipFile.addFiles(listOfFiles, zipParameters);
            Log.i(TAG, "zip file with password... done without error");

        } catch (ZipException e) {
            errorMessage = e.getMessage();
        }

        return errorMessage;
    }
    
    public static void unzip(String zipFilePath, String outputDirectory) throws IOException {
        int n;
        byte[] buffer = new byte[BUFFER_SIZE];

        try {
            // The trailing slash makes plain concatenation with an entry name yield a path inside
            // the directory.
            if (!outputDirectory.endsWith("/")) outputDirectory += "/";

            File rootDirectory = new File(outputDirectory);
            if (!rootDirectory.isDirectory()) {
                rootDirectory.mkdirs();
            }

            // A missing archive throws here, after the output directory has already been created.
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFilePath), BUFFER_SIZE));
            try {
                BufferedOutputStream dest;
                ZipEntry ze;

                while ((ze = zis.getNextEntry()) != null) {
                    String outputEntryPath = outputDirectory + ze.getName();

                    File outputFile = new File(outputEntryPath);

                    // skip entries that would land outside the output directory
                    if (!outputFile.getCanonicalPath().startsWith(rootDirectory.getCanonicalPath() + File.separator)) {
                        // Requiring a separator after the root also skips an entry that resolves
                        // to the root itself, such as ".".
                        continue;
                    }

                    // if entry is a folder
                    if (ze.isDirectory()) {

                        // create the output directory
                        if (!outputFile.isDirectory()) {
                            // Directory entries only create folders. File entries create any
                            // missing parents below, so archives without directory entries still
                            // extract.
                            outputFile.mkdirs();
                        }

                    }

                    // if entry is a file
                    else {
                        File parent = outputFile.getParentFile();

                        // if output's parent is not directory, create it
                        if (parent != null && !parent.isDirectory()) {
                            parent.mkdirs();
                        }

                        // With append set to false, an existing file of the same name is
                        // overwritten.
                        dest = new BufferedOutputStream(new FileOutputStream(outputFile, false), BUFFER_SIZE);
                        try {
                            while ((n = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                                dest.write(buffer, 0, n);
                            }
                            // Reached only after the entry has been read to its end.
                            zis.closeEntry();
                        } finally {
                            // Runs even when reading the entry fails, so the output file is always
                            // closed.
                            dest.flush();
                            dest.close();
                        }
                    }
                }
            } finally {
                zis.close();
            }
        } catch (Exception e) {
            // Any failure, including a missing archive, is logged and passed on to the caller;
            // already-written files stay on disk.
            Log.e(TAG, "Unzip exception", e);
            throw e;
        }

        // Logged only when extraction succeeded.
        Log.i(TAG, "zipping done...");
    }
}
