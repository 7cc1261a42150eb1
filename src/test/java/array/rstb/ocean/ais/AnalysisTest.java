/*
 * Tests the analysis built on the store: position prediction by AISAssociation, threat scoring by
 * AISAnomalyDetection, ShipStats output and ShipInfo lookups. Prediction and statistics work on
 * in-memory ships made with AISDBTest.ship. The anomaly test goes through the shared store and
 * restricts its queries to the MMSI prefix 2110021.
 */
package array.rstb.ocean.ais;

import array.rstb.ocean.ais.datamodel.Ship;
import array.rstb.ocean.ais.datamodel.ShipInfo;
import array.rstb.ocean.ais.datamodel.ShipList;
import array.rstb.ocean.ais.datamodel.ShipStats;
import array.rstb.ocean.ais.db.AISDB;
import array.rstb.ocean.ais.db.AISDBQuery;

import com.bc.ceres.core.ProgressMonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AnalysisTest {

    @BeforeClass
    public static void openDB() throws IOException {
        AISDB.instance();
    }

    @Test
    public void predictPositions() {
        final ShipList shipList = new ShipList();
        // A track of two fixes, at 5000.0 (10, 20) and at 5000.1 (10, 21).
        shipList.add(AISDBTest.ship(211002001, null, null, null, 0, 5000.0, 10.0, 20.0, 5000.1, 10.0, 21.0));
        shipList.get(211002001).getCurrentPositions()[0].setSpeedOnGround((short) 8);
        shipList.get(211002001).getCurrentPositions()[1].setSpeedOnGround((short) 12);
        shipList.get(211002001).getCurrentPositions()[1].setHeading((short) 100);
        shipList.add(AISDBTest.ship(211002002, null, null, null, 0, 5000.02, -5.0, -6.0));

        // Window start 5000.0, window end 5000.2, prediction time 5000.025.
        final Map<Integer, AISAssociation.Predictions> predictions =
                new AISAssociation(shipList, 5000.0, 5000.2, 5000.025).getPosPredictions();

        final AISAssociation.Predictions track = predictions.get(211002001);
        // The start time coincides with the first fix, so imageStart takes that fix's longitude 20
        // and speed 8.
        assertEquals(20.0, track.imageStart.geoPos.getLon(), 0.0);
        assertEquals(8.0f, track.imageStart.speed, 0.0f);
        // No end image is given, because 5000.2 lies after the last fix at 5000.1.
        assertNull(track.imageEnd);
        // 5000.025 is a quarter of the way from 5000.0 to 5000.1. So longitude is 20 + 0.25 * 1 =
        // 20.25, speed is 8 + 0.25 * 4 = 9 and heading is 0 + 0.25 * 100 = 25, while latitude
        // stays 10.
        assertEquals(10.0, track.linearPosition.geoPos.getLat(), 1e-3);
        assertEquals(20.25, track.linearPosition.geoPos.getLon(), 1e-3);
        assertEquals(9.0f, track.linearPosition.speed, 1e-4f);
        assertEquals(25.0f, track.linearPosition.heading, 1e-4f);
        // With a single fix at 5000.02, the start image and the linear prediction both take that
        // fix's values.
        final AISAssociation.Predictions single = predictions.get(211002002);
        assertEquals(-6.0, single.imageStart.geoPos.getLon(), 0.0);
        assertEquals(-5.0, single.linearPosition.geoPos.getLat(), 0.0);
        assertNull(single.imageEnd);
    }

    @Test
    public void flagAnomalies() throws Exception {
        final AISDB aisDB = AISDB.instance();
        // Type 70 is Cargo; type 5 lies in the reserved block 1 to 19.
        aisDB.addShip(AISDBTest.ship(211002101, "OKAY", "OKAY", "A", 70));
        aisDB.addShip(AISDBTest.ship(211002102, "ODD", "ODD", "A", 5));
        final AISDBQuery query = new AISDBQuery(aisDB);
        query.setMMSI("2110021");

        final ShipList unverified = query.queryDatabase();
        // With false the detector leaves the threat level at 0.
        new AISAnomalyDetection(false).verify(unverified, ProgressMonitor.NULL);
        assertEquals(0, unverified.get(211002102).getThreatLevel());

        final ShipList ships = query.queryDatabase();
        // With true, OKAY gets level 1 and, as checked below, ODD gets level 2.
        new AISAnomalyDetection(true).verify(ships, ProgressMonitor.NULL);
        assertEquals(1, ships.get(211002101).getThreatLevel());
        for (Ship ship : ships.getShips()) {
            // The levels are written back, so the threat-level query below can find them.
            aisDB.updateShip(ship);
        }
        // The MMSI prefix filter set earlier stays active, so only this test's ships are counted.
        query.setThreatLevel((short) 2);
        final ShipList threats = query.queryDatabase();
        assertEquals(1, threats.size());
        assertEquals(2, threats.get(211002102).getThreatLevel());
    }

    @Test
    public void shipStatistics() throws Exception {
        final Ship known =
                AISDBTest.ship(211002201, "CALL", "LONGEST NAME", "A", 70, 5000.0, 1.0, 1.0, 5000.1, 1.1, 1.1);
        // Length 100 plus 20 gives 120, which the statistics report as the longest length.
        known.setLength(100, 20);
        final Ship unknown = AISDBTest.ship(211002202, null, null, null, 0, 5000.0, 2.0, 2.0);
        final Ship silent = AISDBTest.ship(211002203, null, "X", null, 0);

        // Total positions are 2 + 1 + 0 = 3. The longest name, "LONGEST NAME", has 12 characters
        // and the longest call sign, "CALL", has 4.
        assertEquals("Number of ships: 3\nNumber of unknown ships: 2\nNumber of unknown ships with positions: 1\n" +
                     "Number of ships with positions: 2\nNumber of tracks: 0\nNumber of total positions: 3\n" +
                     "Longest name: 12\nLongest callSign: 4\nLongest length: 120\n",
                     new ShipStats(new Ship[]{known, unknown, silent}).printShipStats());

        // Captures what debugShip prints; System.out is restored in finally, so a failure does not
        // leave later output captured.
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ShipStats.debugShip(known);
        } finally {
            System.setOut(out);
        }
        final String[] lines = printed.toString().split("\n");
        // The first line holds the MMSI, the name and the group name of type 70; the last of the
        // three lines contains the second fix's coordinate 1.1.
        assertEquals("211002201 LONGEST NAME Cargo, all ships of this type", lines[0]);
        assertEquals(3, lines.length);
        assertTrue(lines[2].contains("[1.1"));
    }

    @Test
    public void shipInformation() {
        // Code 71 gives its detailed name, while the basic lookups give its group entry 70.
        assertEquals("Cargo, Hazardous category A", ShipInfo.getShipType((short) 71));
        assertEquals("Cargo, all ships of this type", ShipInfo.getBasicShipType((short) 71));
        assertEquals(70, ShipInfo.getBasicShipTypeValue((short) 71));
        // Tug is a single-code entry whose base is its own code, so its basic name is its own
        // name.
        assertEquals("Tug", ShipInfo.getBasicShipType((short) 52));
        // Code 120 lies outside 0 to 99 and falls back to "Not available" with basic value 0.
        assertEquals("Not available", ShipInfo.getShipType((short) 120));
        assertEquals(0, ShipInfo.getBasicShipTypeValue((short) 120));
        assertEquals("Europe", ShipInfo.getContenent(211002301));
        // The MID is the MMSI's first three digits; MID 211 maps to Europe.
        assertEquals(366, ShipInfo.getMID(366002301));
    }
}
