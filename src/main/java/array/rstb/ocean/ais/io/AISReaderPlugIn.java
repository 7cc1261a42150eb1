/*
 * Lets a reader plug-in claim a file by extension. canRead lowercases the file name, so extensions
 * must be lowercase to match, and it accepts a direct suffix match or a .zip that ZipUtils finds
 * holding such an entry.
 */
package array.rstb.ocean.ais.io;

import java.io.File;

import org.esa.snap.engine_utilities.util.ZipUtils;

public interface AISReaderPlugIn {

    String[] getExtensions();

    AISReader createReader(final File file);

    default boolean canRead(final File file) {

        final String name = file.getName().toLowerCase();

        for(String ext : getExtensions()) {
            if (name.endsWith(ext)) {
                return true;
            }
            if (name.endsWith(".zip")) {
                if(ZipUtils.findInZip(file, "", ext)) {
                    return true;
                }
            }
        }
        return false;
    }
}
