/*
 * Serves as the single entry point for reading AIS files. It picks the first registered reader
 * plug-in that accepts a file, runs it to import or extract, and receives that reader's callbacks
 * as its listener. Ship data handed back is written to AISDB one ship at a time, and extraction
 * results are passed on to the listeners registered here. The database is obtained before any
 * reader is created, so it is set up before data arrives.
 */
package array.rstb.ocean.ais;

import array.rstb.ocean.ais.datamodel.Ship;
import array.rstb.ocean.ais.datamodel.ShipList;
import array.rstb.ocean.ais.db.AISDB;
import array.rstb.ocean.ais.io.AISReader;
import array.rstb.ocean.ais.io.AISReaderPlugIn;

import com.bc.ceres.core.ProgressMonitor;
import com.bc.ceres.core.ServiceRegistry;
import com.bc.ceres.core.ServiceRegistryManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.esa.snap.core.util.ServiceLoader;
import org.esa.snap.core.util.SystemUtils;

public class AISServer implements AISReader.Listener {
    private static final boolean USE_SINGLE_THREAD = true;
    private ServiceRegistry<AISReaderPlugIn> readerPlugIns;
    /**
     * Created eagerly when the class loads, so the reader plug-ins are loaded once, before the
     * first call to instance.
     */
    private static AISServer instance = new AISServer();
    private final List<Listener> listeners = new ArrayList<Listener>();

    public static AISServer instance() {
        return instance;
    }

    private AISServer() {
        registerAISReaders();
    }

    private void registerAISReaders() {
        final ServiceRegistryManager serviceRegistryManager = ServiceRegistryManager.getInstance();
        readerPlugIns = serviceRegistryManager.getServiceRegistry(AISReaderPlugIn.class);
        ServiceLoader.loadServices(readerPlugIns);
    }

    /**
     * When no plug-in accepts the file, nothing is read and no error is raised.
     */
    public void importFile(File inputFile, AISReader.Constraints constraints, ProgressMonitor pm) throws IOException {
        AISDB.instance(); // ensure the db is ready
        AISReader reader = getReader(inputFile);
        if (reader != null) {
            reader.addListener(this);
            reader.read(constraints, pm);
        }
    }

    public void extractFile(File inputFile, File outputFile, AISReader.Constraints constraints, ProgressMonitor pm) throws IOException {
        AISDB.instance(); // ensure the db is ready
        AISReader reader = getReader(inputFile);
        if (reader != null) {
            reader.addListener(this);
            reader.extract(constraints, outputFile, pm);
        }
    }

    @Override
    public void dataExtracted(int numMessages, File outputFile) {
        for (Listener listener : listeners) {
            listener.dataExtracted(numMessages, outputFile);
        }
    }

    @Override
    public void shipDataRead(ShipList shipList, ProgressMonitor pm) {
        try {
            shipDataReadSingleThreaded(shipList, pm);
        } catch (Exception e) {
            SystemUtils.LOG.severe("Unable to add to AIS DB: " + e.getMessage());
        } finally {
            pm.done();
        }
    }

    /**
     * Deletes each ship's record in turn; a failure stops the loop and propagates to the caller.
     */
    static void removeFromDB(ShipList shipList) throws IOException, SQLException {
        final AISDB aisDB = AISDB.instance();
        for (Ship ship: shipList.getShipsAsList()) {
            aisDB.deleteRecord(ship);
        }
    }

    /**
     * Plug-ins are tried in registry order, and the first whose canRead accepts the file wins;
     * null means none can read it.
     */
    AISReader getReader(File file) {
        for (AISReaderPlugIn readerPlugIn : readerPlugIns.getServices()) {
            if (readerPlugIn.canRead(file)) {
                return readerPlugIn.createReader(file);
            }
        }
        return null;
    }

    private static void shipDataReadSingleThreaded(ShipList shipList, ProgressMonitor pm) throws IOException, SQLException {
        final AISDB aisDB = AISDB.instance();
        // One progress step per ship stored.
        pm.beginTask("Adding ships to db", shipList.size());
        final Ship[] ships = shipList.getShips();
        for (Ship ship : ships) {
            aisDB.addShip(ship);
            pm.worked(1);
        }
        pm.done();
    }

    public interface Listener {

        void dataExtracted(int numMessages, File outputFile);
    }

    /**
     * Stores one list of ships on its own thread, stopping at the first database failure in that
     * list and logging it.
     */
    private static class DBAddThread extends Thread {

        private final List<Ship> partition;
        private final AISDB aisDB;

        public DBAddThread(List<Ship> partition, AISDB aisDB) {
            this.partition = partition;
            this.aisDB = aisDB;
        }

        @Override
        public void run() {
            try {
                for (Ship ship : partition) {
                    aisDB.addShip(ship);
                }
            } catch (IOException | SQLException e) {
                SystemUtils.LOG.warning("Unable to add to AIS DB " + e.getMessage());
            }
        }
    }

    /**
     * Adding the same listener twice, by equals, has no effect, so each one is told once per
     * extraction.
     */
    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
