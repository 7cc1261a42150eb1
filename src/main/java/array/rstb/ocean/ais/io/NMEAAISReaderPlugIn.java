/*
 * Supplies the NMEA file extensions, in the order getValidFiles tries them, and creates readers
 * tied to this plug-in.
 */
package array.rstb.ocean.ais.io;

import java.io.File;

public class NMEAAISReaderPlugIn implements AISReaderPlugIn {

    public NMEAAISReaderPlugIn() {
    }

    @Override
    public String[] getExtensions() {
        return new String[]{".nm4", ".gnm", ".log"};
    }

    @Override
    public AISReader createReader(File file) {
        return new NMEAAISReader(this, file);
    }
}
