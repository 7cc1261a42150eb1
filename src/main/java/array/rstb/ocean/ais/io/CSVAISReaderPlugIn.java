/*
 * Offers the .csv extension and builds a CSVAISReader for each file, so canRead accepts plain or
 * zipped CSV input.
 */
package array.rstb.ocean.ais.io;

import java.io.File;

public class CSVAISReaderPlugIn implements AISReaderPlugIn {

    public static final String EXT = ".csv";

    @Override
    public String[] getExtensions() {
        return new String[] { EXT };
    }

    @Override
    public AISReader createReader(final File file) {
        return new CSVAISReader(file);
    }
}
