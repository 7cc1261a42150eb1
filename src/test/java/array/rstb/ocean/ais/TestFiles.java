/*
 * Writes test input: text files from lines, zips of such files, and UTC times from Unix seconds.
 */
package array.rstb.ocean.ais;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.esa.snap.core.datamodel.ProductData;

/**
 * Input files that the tests write, plain or zipped.
 */
class TestFiles {

    static File write(File folder, String name, String... lines) throws IOException {
        final File file = new File(folder, name);
        // Each line ends with the platform line separator and is written as UTF-8, replacing any
        // existing file of the same name.
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    static File zip(File folder, String name, File... entries) throws IOException {
        final File zipFile = new File(folder, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File entry : entries) {
                // Entries are named by file name only, so the zip has no folders, and two files
                // with the same name make putNextEntry throw.
                out.putNextEntry(new ZipEntry(entry.getName()));
                Files.copy(entry.toPath(), out);
            }
        }
        return zipFile;
    }

    static ProductData.UTC utc(long unixSeconds) {
        return ProductData.UTC.create(new Date(unixSeconds * 1000), 0);
    }
}
