package com.bc.ceres.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the host platform's virtual directory: a folder, or a zip file read through
 * java.util.zip.
 */
public class VirtualDir {

    private final File file;
    private final boolean compressed;

    private VirtualDir(File file, boolean compressed) {
        this.file = file;
        this.compressed = compressed;
    }

    /**
     * A folder stays a folder, null being the working folder; any other file is opened as a zip.
     */
    public static VirtualDir create(File file) {
        return new VirtualDir(file, file != null && !file.isDirectory());
    }

    public boolean isCompressed() {
        return compressed;
    }

    /**
     * The paths of every file in the zip, folders left out.
     */
    public String[] listAllFiles() throws IOException {
        // A folder is opened as a zip and throws here; the platform's VirtualDir lists a folder's
        // files.
        try (ZipFile zipFile = new ZipFile(file)) {
            return zipFile.stream().filter(entry -> !entry.isDirectory()).map(ZipEntry::getName)
                    .toArray(String[]::new);
        }
    }

    /**
     * Closing the stream closes the zip file.
     */
    public InputStream getInputStream(String path) throws IOException {
        if (!compressed) {
            return new FileInputStream(new File(file, path));
        }
        final ZipInputStream zipStream = new ZipInputStream(new FileInputStream(file));
        for (ZipEntry entry = zipStream.getNextEntry(); entry != null; entry = zipStream.getNextEntry()) {
            if (entry.getName().equals(path)) {
                return zipStream;
            }
        }
        zipStream.close();
        throw new FileNotFoundException(path + " not found in " + file);
    }
}
