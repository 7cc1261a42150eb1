package org.esa.snap.engine_utilities.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.esa.snap.core.util.SystemUtils;

/**
 * Stand-in for the host platform's zip utilities, through java.util.zip.
 */
public class ZipUtils {

    private ZipUtils() {
    }

    public static boolean isZip(File file) {
        return file.getName().toLowerCase().endsWith(".zip");
    }

    /**
     * Whether the zip holds an entry whose lower-case name starts with prefix and ends with ext.
     * A file that is no readable zip holds none.
     */
    public static boolean findInZip(File file, String prefix, String ext) {
        try (ZipFile zipFile = new ZipFile(file)) {
            return zipFile.stream().map(entry -> entry.getName().toLowerCase())
                    .anyMatch(name -> name.startsWith(prefix) && name.endsWith(ext));
        } catch (IOException e) {
            SystemUtils.LOG.warning("Unable to read zip " + file + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Writes the file into a new zip as its only entry, under its own name.
     */
    public static void zipFile(File file, File zipFile) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            out.putNextEntry(new ZipEntry(file.getName()));
            Files.copy(file.toPath(), out);
            out.closeEntry();
        }
    }
}
