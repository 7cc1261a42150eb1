/*
 * Imports an NMEA log into the shared store and then runs analysis steps on it. It lists the cargo
 * ships through a type-range query, predicts each ship's position at one fixed time and scores
 * anomalies, writing the scores back to the store. It then prints statistics and extracts the log
 * lines inside a latitude/longitude box to a zip. The import must come first because every later
 * step reads the store through AISDB.instance(). Threat levels set by verify exist only on the
 * in-memory ShipList until updateShip stores them.
 */
import array.rstb.ocean.ais.AISAnomalyDetection;
import array.rstb.ocean.ais.AISAssociation;
import array.rstb.ocean.ais.AISServer;
import array.rstb.ocean.ais.datamodel.AISConstants;
import array.rstb.ocean.ais.datamodel.Ship;
import array.rstb.ocean.ais.datamodel.ShipList;
import array.rstb.ocean.ais.datamodel.ShipStats;
import array.rstb.ocean.ais.db.AISDB;
import array.rstb.ocean.ais.db.AISDBQuery;
import array.rstb.ocean.ais.io.AISReader;

import com.bc.ceres.core.ProgressMonitor;

import java.io.File;
import java.util.Map;

import org.esa.snap.core.datamodel.GeoPos;
import org.esa.snap.core.datamodel.ProductData;

/**
 * Does the host's part: imports an NMEA log, queries the store, predicts positions, flags
 * anomalies, prints statistics and extracts one area to a zip. Run it as the README says.
 */
public class AISExample {

    public static void main(String[] args) throws Exception {
        // The log defaults to the bundled sample and the output folder to target/example when no
        // arguments are given.
        final File log = new File(args.length > 0 ? args[0] : "examples/sample.nm4");
        final File outputFolder = new File(args.length > 1 ? args[1] : "target/example");
        // Creates the folder so area.zip can be written into it; its return value is ignored, so a
        // folder that already exists is fine.
        outputFolder.mkdirs();

        AISServer.instance().importFile(log, null, ProgressMonitor.NULL);
        final AISDB aisDB = AISDB.instance();
        System.out.println("Stored: " + aisDB.getShipList().size() + " ships, " + aisDB.getNumPositions() +
                           " positions");

        final AISDBQuery cargoQuery = new AISDBQuery(aisDB);
        // Entry 70 is the Cargo group entry, which spans codes 70 to 79, so ships of every cargo
        // sub-type match.
        cargoQuery.setShipTypeRange(AISConstants.shipTypeRangeMap.get(70));
        for (Ship ship : cargoQuery.queryDatabase().getShips()) {
            System.out.println("Cargo ship: " + ship + ", call sign " + ship.getCallSign());
        }

        // A query with no filter set returns every stored ship, including those without positions.
        final ShipList ships = new AISDBQuery(aisDB).queryDatabase();
        // 2013-03-17 05:45 UTC, inside the sample's tracks
        final double time = ProductData.UTC.parse("20130317_054500",
                                                  ProductData.UTC.createDateFormat("yyyyMMdd_HHmmss")).getMJD();
        // The same time is passed as window start, window end and prediction time. AnalysisTest
        // shows the third argument is the moment that linearPosition is computed for.
        final Map<Integer, AISAssociation.Predictions> predictions =
                new AISAssociation(ships, time, time, time).getPosPredictions();
        for (Map.Entry<Integer, AISAssociation.Predictions> entry : predictions.entrySet()) {
            // linearPosition can be null, and that case is printed as "none".
            final AISAssociation.Prediction prediction = entry.getValue().linearPosition;
            System.out.println("Predicted at 05:45 for " + entry.getKey() + ": " + (prediction == null ? "none" :
                    prediction.geoPos.getLat() + ", " + prediction.geoPos.getLon() + " at " + prediction.speed +
                    " knots"));
        }

        // With true the detector assigns threat levels; AnalysisTest shows that false leaves them
        // at 0.
        new AISAnomalyDetection(true).verify(ships, ProgressMonitor.NULL);
        for (Ship ship : ships.getShips()) {
            aisDB.updateShip(ship);
            System.out.println("Threat level of " + ship.getMMSI() + ": " + ship.getThreatLevel());
        }

        System.out.print(new ShipStats(ships.getShips()).printShipStats());

        AISServer.instance().addListener((numMessages, outputFile) ->
                System.out.println("Extracted " + numMessages + " lines to " + outputFile));
        // Two opposite corners: latitude 54.0 to 54.5 and longitude 10.0 to 11.0.
        final GeoPos[] area = {new GeoPos(54.0, 10.0), new GeoPos(54.5, 11.0)};
        AISServer.instance().extractFile(log, new File(outputFolder, "area.zip"),
                                         new AISReader.Constraints(area, null, null), ProgressMonitor.NULL);
    }
}
