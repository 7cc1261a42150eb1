/*
 * Checks what AISServer.importFile stores in the AISDB singleton when it reads NMEA logs, either
 * plain or as a zip of several logs, with or without area and time constraints. Each test writes
 * its log with NMEALines into a temporary folder, imports it, and then reads the ships and
 * positions back through AISDB queries. Every test uses its own MMSIs, so no check depends on what
 * another test stored.
 */
package array.rstb.ocean.ais;

import array.rstb.ocean.ais.datamodel.Position;
import array.rstb.ocean.ais.datamodel.Ship;
import array.rstb.ocean.ais.db.AISDB;
import array.rstb.ocean.ais.io.AISReader;

import com.bc.ceres.core.ProgressMonitor;

import java.io.File;
import java.io.IOException;

import org.esa.snap.core.datamodel.GeoPos;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class NMEAImportTest {

    private static final long T0 = 1363497742L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void openDB() throws IOException {
        AISDB.instance();
    }

    /**
     * Queries by MMSI and picks that ship from the result; the assertNull checks below expect null
     * for a ship that was never stored.
     */
    private static Ship stored(int mmsi) throws IOException {
        return AISDB.instance().query("S.MMSI = " + mmsi).get(mmsi);
    }

    @Test
    public void importNMEALog() throws Exception {
        // Bow 100 plus stern 20 gives the length of 120 checked below; port 10 and starboard 12
        // are not checked.
        final String[] shipData = NMEALines.shipData(211000101, 9100101, "DABC", "NORDIC STAR", 70, 100, 20, 10, 12);
        // Mixes both time forms: a tag block before the sentence and a time after the checksum.
        // Ship 311000102 tests negative coordinates, and two type 19 reports 600 seconds apart
        // give one class B ship two positions.
        final File log = TestFiles.write(folder.getRoot(), "import.nm4",
                NMEALines.tagBlock(T0, NMEALines.position(1, 211000101, 54.5, 10.25, 12.3, 45.6, 44)),
                NMEALines.trailingTime(NMEALines.position(2, 211000101, 54.6, 10.35, 12.3, 45.6, 44), T0 + 3600),
                NMEALines.trailingTime(shipData[0], T0 + 60),
                NMEALines.trailingTime(shipData[1], T0 + 60),
                NMEALines.tagBlock(T0, NMEALines.position(3, 311000102, -33.9, -151.2, 5, 270, 271)),
                NMEALines.tagBlock(T0, NMEALines.extendedClassB(244556677, 52.1, 4.1, "WIND DANCER", 36)),
                NMEALines.tagBlock(T0 + 600, NMEALines.extendedClassB(244556677, 52.2, 4.2, "WIND DANCER", 36)));

        AISServer.instance().importFile(log, null, ProgressMonitor.NULL);

        final Ship ship = stored(211000101);
        assertEquals("NORDIC STAR", ship.getShipName());
        assertEquals("DABC", ship.getCallSign());
        assertEquals(70, ship.getShipType());
        assertEquals(120, ship.getLength());
        final Position[] positions = ship.getCurrentPositions();
        // The test expects the T0 report first and the report an hour later second.
        assertEquals(2, positions.length);
        assertEquals(TestFiles.utc(T0).getMJD(), positions[0].getTimeMJD(), 1e-8);
        assertEquals(54.5, positions[0].getGeoPos().getLat(), 1e-4);
        assertEquals(10.35, positions[1].getGeoPos().getLon(), 1e-4);
        // The speed 12.3 is written as 123 tenths and is expected back in whole units, as 12.
        assertEquals(12, positions[1].getSpeedOnGround());
        final Position other = stored(311000102).getCurrentPositions()[0];
        assertEquals(-33.9, other.getGeoPos().getLat(), 1e-4);
        assertEquals(-151.2, other.getGeoPos().getLon(), 1e-4);
        assertEquals(270, other.getCourse());
        final Ship classB = stored(244556677);
        assertEquals("WIND DANCER", classB.getShipName());
        assertEquals("B", classB.getShipClass());
        assertEquals(2, classB.getCurrentPositions().length);
    }

    @Test
    public void constraintsDropWhatLiesOutside() throws Exception {
        // Both reports of ship 201 lie inside the area, two hours apart; ship 202 lies at latitude
        // 40, outside the area.
        final File log = TestFiles.write(folder.getRoot(), "constrained.nm4",
                NMEALines.tagBlock(T0, NMEALines.position(1, 211000201, 55.0, 10.0, 10, 90, 90)),
                NMEALines.tagBlock(T0 + 7200, NMEALines.position(1, 211000201, 55.1, 10.1, 10, 90, 90)),
                NMEALines.tagBlock(T0, NMEALines.position(1, 211000202, 40.0, 10.0, 10, 90, 90)));
        // The time window runs from one minute before T0 to one minute after it, so the report at
        // T0 + 7200 falls outside.
        final AISReader.Constraints constraints = new AISReader.Constraints(
                new GeoPos[]{new GeoPos(50.0, 0.0), new GeoPos(60.0, 20.0)},
                TestFiles.utc(T0 - 60), TestFiles.utc(T0 + 60));

        AISServer.instance().importFile(log, constraints, ProgressMonitor.NULL);

        assertEquals(1, AISDB.instance().getPositions(211000201).length);
        // Ship 202 had no report inside the area, and the test expects no ship record for it at
        // all.
        assertNull(stored(211000202));
        assertFalse(AISDB.instance().getShipList().exists(211000202));
    }

    @Test
    public void importZipOfLogs() throws Exception {
        final File first = TestFiles.write(folder.getRoot(), "first.nm4",
                NMEALines.tagBlock(T0, NMEALines.position(1, 211000501, 54.5, 10.25, 10, 90, 90)));
        final File second = TestFiles.write(folder.getRoot(), "second.nm4",
                NMEALines.tagBlock(T0, NMEALines.position(1, 211000502, 54.5, 10.25, 10, 90, 90)));
        final File other = TestFiles.write(folder.getRoot(), "other.log",
                NMEALines.tagBlock(T0, NMEALines.position(1, 211000503, 54.5, 10.25, 10, 90, 90)));

        // The zip holds first.nm4, other.log and second.nm4; the test expects both .nm4 entries to
        // be imported and other.log to be skipped.
        AISServer.instance().importFile(TestFiles.zip(folder.getRoot(), "logs.zip", first, other, second), null,
                                        ProgressMonitor.NULL);

        assertEquals(1, AISDB.instance().getPositions(211000501).length);
        assertEquals(1, AISDB.instance().getPositions(211000502).length);
        assertNull(stored(211000503));
    }

    @Test
    public void classBStaticDataFillsTheShip() throws Exception {
        final File log = TestFiles.write(folder.getRoot(), "classb.nm4",
                NMEALines.tagBlock(T0, NMEALines.staticPartA(211000601, "SEA BREEZE")),
                NMEALines.trailingTime(NMEALines.staticPartB(211000602, 37, "OXYZ", 8, 4, 2, 3), T0));

        AISServer.instance().importFile(log, null, ProgressMonitor.NULL);

        final Ship partA = stored(211000601);
        assertEquals("SEA BREEZE", partA.getShipName());
        assertEquals("B", partA.getShipClass());
        final Ship partB = stored(211000602);
        assertEquals(37, partB.getShipType());
        assertEquals("OXYZ", partB.getCallSign());
        // The length is bow 8 plus stern 4, and the width below is port 2 plus starboard 3.
        assertEquals(12, partB.getLength());
        assertEquals(5, partB.getWidth());
    }

    @Test
    public void messageMissingItsLastFragmentIsDropped() throws Exception {
        // Only the first of the two ship data fragments is written; the test expects this ship to
        // be absent while the position line before it is still stored.
        final String[] shipData = NMEALines.shipData(211000701, 9100701, "DXYZ", "LOST", 70, 1, 1, 1, 1);
        final File log = TestFiles.write(folder.getRoot(), "fragment.nm4",
                NMEALines.tagBlock(T0, NMEALines.position(1, 211000702, 54.5, 10.25, 10, 90, 90)),
                NMEALines.trailingTime(shipData[0], T0));

        AISServer.instance().importFile(log, null, ProgressMonitor.NULL);

        assertEquals(1, AISDB.instance().getPositions(211000702).length);
        assertNull(stored(211000701));
    }
}
