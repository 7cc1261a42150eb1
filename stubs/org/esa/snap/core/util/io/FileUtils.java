package org.esa.snap.core.util.io;

import java.io.File;

/**
 * Stand-in for the host platform's file utilities: only the extension exchange.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * Replaces the extension of the file's name, or appends one where it has none. The new
     * extension is given with its dot, for example ".zip".
     */
    public static File exchangeExtension(File file, String extension) {
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        return new File(file.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + extension);
    }
}
