package array.rstb.ocean.ais.io;

import array.rstb.ocean.ais.datamodel.GeoPosUtils;
import array.rstb.ocean.ais.datamodel.ShipList;

import com.bc.ceres.core.ProgressMonitor;
import com.bc.ceres.core.VirtualDir;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.esa.snap.core.datamodel.GeoPos;
import org.esa.snap.core.datamodel.ProductData;

public interface AISReader {
    /**
     * An interface field is implicitly static and final, so every reader instance shares this one
     * listener list.
     */
    List<Listener> listeners = new ArrayList<>();

    /**
     * Performs the actual reading of the AIS data. After reading is complete, the notifyShipDataRead interface method
     * is called.
     *
     * @param constraints selected geographic area and time range
     * @param pm The Ceres ProgressMonitor
     *
     * @throws IOException general IO problems
     */
    void read(final Constraints constraints, final ProgressMonitor pm) throws IOException;

    void extract(final Constraints constraints,
                 final File outputFile,
                 final com.bc.ceres.core.ProgressMonitor pm) throws IOException;

    /**
     * Finds the given file. The file must have the given ending and can either directly be the inputFile if the file is
     * not compressed or an item of the inputFile, if the file is compressed.
     * @param dir The root directory.
     * @param inputFile The inputFile.
     * @param ending The file ending.
     * @return  An input stream to the file.
     * @throws IOException In case of any exception.
     */
    default InputStream findDataFile(final VirtualDir dir, final File inputFile, final String ending) throws IOException {
        // In an archive, the first entry whose name ends with the given ending is used. Otherwise
        // inputFile's name is opened in dir, whatever its ending.
        if (dir.isCompressed()) {
            final String[] files = dir.listAllFiles();
            for (String file : files) {
                if (file.endsWith(ending)) {
                    return dir.getInputStream(file);
                }
            }
            throw new IOException(ending + " not found in zip file");
        }
        return dir.getInputStream(inputFile.getName());
    }


    /**
     * contains uses equals, so an equal listener is not registered twice.
     */
    default void addListener(final Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    default void notifyShipDataRead(final ShipList shipList, final com.bc.ceres.core.ProgressMonitor pm) {
        for (final Listener listener : listeners) {
            listener.shipDataRead(shipList, pm);
        }
    }

    default void notifyDataExtracted(int numMessages, File outputFile) {
        for (final Listener listener : listeners) {
            listener.dataExtracted(numMessages, outputFile);
        }
    }

    /**
     * Any field may be null, which means that side of the constraint was not given.
     */
    class Constraints {
        final Double startTimeMJD;
        final Double endTimeMJD;
        final Rectangle2D.Double selectionRectangle;

        public Constraints(final GeoPos[] mapSelection, final ProductData.UTC startTime, final ProductData.UTC endTime) {
            if (mapSelection != null) {
                // The points are normalised before the bounding box is taken.
                selectionRectangle = GeoPosUtils.getBoundingRect(GeoPosUtils.nomalize(mapSelection));
            } else {
                selectionRectangle = null;
            }

            if (startTime != null) {
                startTimeMJD = startTime.getMJD();
            } else {
                startTimeMJD = null;
            }

            if (endTime != null) {
                endTimeMJD = endTime.getMJD();
            } else {
                endTimeMJD = null;
            }
        }
    }

    interface Listener {
        void shipDataRead(final ShipList shipList, final ProgressMonitor pm);

        void dataExtracted(final int numExtractedRecords, final File outputFile);

    }

}
