package array.rstb.ocean.ais.io;

import java.io.File;

/**
 * Plug-in for .xml files, either bare or packed inside a zip.
 */
public class XMLAISReaderPlugIn implements AISReaderPlugIn {

    /**
     * The .xml extension is also what is expected for entries inside a zip.
     */
    public static final String EXT = ".xml";

    @Override
    public String[] getExtensions() {
        return new String[] { EXT };
    }

    @Override
    public AISReader createReader(final File file) {
        // Each call returns a new reader for the given file.
        return new XMLAISReader(file);
    }
}
