/*
 * Tests the shared AISDB store: its query filters, concurrent reads, the merging of a ship added
 * twice, updates, deletions, reconnecting and a failed connection. All tests use the one
 * AISDB.instance() and its stored content, so each test works on its own MMSIs. Assertions use
 * contains, exists or counts relative to an earlier reading wherever other tests' ships could also
 * match. ship() builds in-memory fixtures that AnalysisTest reuses.
 */
package array.rstb.ocean.ais;

import array.rstb.ocean.ais.datamodel.AISConstants;
import array.rstb.ocean.ais.datamodel.Position;
import array.rstb.ocean.ais.datamodel.Ship;
import array.rstb.ocean.ais.datamodel.ShipList;
import array.rstb.ocean.ais.db.AISDB;
import array.rstb.ocean.ais.db.AISDBQuery;

import com.bc.ceres.core.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.esa.snap.core.datamodel.GeoPos;
import org.esa.snap.core.datamodel.ProductData;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AISDBTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void openDB() throws IOException {
        // Connects the shared store before any test; instance() can throw IOException, which then
        // fails the class setup.
        AISDB.instance();
    }

    /**
     * timeLatLon holds flat triples of MJD time, latitude and longitude; 5000.0, 10.0, 20.0,
     * 5000.5, 11.0, 21.0 gives two positions. An empty array gives a ship without positions, and a
     * length that is not a multiple of three throws ArrayIndexOutOfBoundsException.
     */
    static Ship ship(int mmsi, String callSign, String name, String shipClass, int shipType, double... timeLatLon) {
        final Ship ship = new Ship();
        ship.setMMSI(mmsi);
        ship.setCallSign(callSign);
        ship.setShipName(name);
        ship.setShipClass(shipClass);
        ship.setShipType((short) shipType);
        for (int i = 0; i < timeLatLon.length; i += 3) {
            final Position position = new Position();
            position.setMMSI(mmsi);
            position.setTimeMJD(timeLatLon[i]);
            position.setGeoPos(new GeoPos(timeLatLon[i + 1], timeLatLon[i + 2]));
            ship.addPosition(position);
        }
        return ship;
    }

    /**
     * Each call builds a fresh AISDBQuery, so a filter set for one assertion never carries over
     * into the next.
     */
    private static ShipList query(Consumer<AISDBQuery> filter) throws IOException, SQLException {
        final AISDBQuery query = new AISDBQuery(AISDB.instance());
        filter.accept(query);
        return query.queryDatabase();
    }

    /**
     * Gives a set of MMSIs, so comparisons ignore the order in which the query returned the ships.
     */
    private static Set<Integer> mmsis(ShipList ships) {
        final Set<Integer> mmsis = new TreeSet<>();
        for (Ship ship : ships.getShips()) {
            mmsis.add(ship.getMMSI());
        }
        return mmsis;
    }

    @Test
    public void queryFilters() throws Exception {
        final AISDB aisDB = AISDB.instance();
        // The apostrophes in Q'RST and BRAVO'S check that filter text containing a quote still
        // matches.
        final Ship first = ship(211001001, "Q'RST", "ALPHA ONE", "A", 71, 5000.0, 10.0, 20.0, 5000.5, 11.0, 21.0);
        final Ship second = ship(211001002, "QWER", "BRAVO'S", "B", 36, 5001.0, -10.0, -20.0);
        second.setThreatLevel((short) 2);
        aisDB.addShip(first);
        aisDB.addShip(second);
        aisDB.addShip(ship(211001003, "QNOP", "CHARLIE", "A", 0));

        // The MMSI filter matches by prefix: "2110010" finds all three ships and, as the exact
        // equality shows, no other stored ship.
        assertEquals(new TreeSet<>(Arrays.asList(211001001, 211001002, 211001003)),
                     mmsis(query(q -> q.setMMSI("2110010"))));
        // The prefix "Q'R" matches Q'RST only, not QWER or QNOP.
        assertEquals(Set.of(211001001), mmsis(query(q -> q.setCallSign("Q'R"))));
        assertEquals(Set.of(211001002), mmsis(query(q -> q.setShipName("BRAVO'S"))));
        // Other tests also store class B ships, so only inclusion and exclusion are checked here.
        final Set<Integer> classB = mmsis(query(q -> q.setShipClass("B")));
        assertTrue(classB.contains(211001002) && !classB.contains(211001001));
        final ShipList cargo = query(q -> q.setShipTypeRange(AISConstants.shipTypeRangeMap.get(70)));
        assertTrue(cargo.exists(211001001) && !cargo.exists(211001002));
        // Every ship returned must lie in 70 to 79, so the group entry selects the whole decade.
        for (Ship ship : cargo.getShips()) {
            assertTrue(ship.getShipType() >= 70 && ship.getShipType() <= 79);
        }
        final Set<Integer> threats = mmsis(query(q -> q.setThreatLevel((short) 2)));
        assertTrue(threats.contains(211001002) && !threats.contains(211001001));
        // The window 4999.9 to 5000.2 keeps the first ship's fix at 5000.0 but drops the one at
        // 5000.5. The second ship's only fix, at 5001.0, is outside, so that ship is not returned
        // at all.
        final ShipList dated = query(q -> q.setDates(new ProductData.UTC(4999.9), new ProductData.UTC(5000.2)));
        assertEquals(1, dated.get(211001001).getCurrentPositions().length);
        assertFalse(dated.exists(211001002));
        // The box from (-11, -21) to (-9, -19) contains only the second ship's fix at (-10, -20).
        assertEquals(Set.of(211001002),
                     mmsis(query(q -> q.setSelectionRect(new GeoPos[]{new GeoPos(-11, -21), new GeoPos(-9, -19)}))));
        // Without filters, the ship that has no positions is still returned, with an empty
        // position array.
        final ShipList all = query(q -> { });
        assertEquals(2, all.get(211001001).getCurrentPositions().length);
        assertEquals(0, all.get(211001003).getCurrentPositions().length);

        // getShips takes its own time window: 5000.9 to 5001.1 contains only the fix at 5001.0.
        final ShipList between = new AISDBQuery(aisDB).getShips(new ProductData.UTC(5000.9),
                                                                new ProductData.UTC(5001.1));
        assertTrue(between.exists(211001002) && !between.exists(211001001));
    }

    @Test
    public void concurrentReadsGetEveryPosition() throws Exception {
        // 300 fixes spaced 0.001 days apart, moving north by 0.01 degrees each.
        final double[] track = new double[3 * 300];
        for (int i = 0; i < 300; i++) {
            track[3 * i] = 6000.0 + i * 0.001;
            track[3 * i + 1] = 1.0 + i * 0.01;
            track[3 * i + 2] = 1.0;
        }
        AISDB.instance().addShip(ship(211001201, "LONG", "LONG", "A", 70, track));
        final Thread[] readers = new Thread[2];
        final AtomicInteger shortReads = new AtomicInteger();
        for (int t = 0; t < readers.length; t++) {
            readers[t] = new Thread(() -> {
                for (int i = 0; i < 50; i++) {
                    // Counts every read that does not return all 300 positions.
                    if (AISDB.inst().getPositions(211001201).length != 300) {
                        shortReads.incrementAndGet();
                    }
                }
            });
            readers[t].start();
        }
        // Joining both readers before the assertion makes all 100 reads count.
        for (Thread reader : readers) {
            reader.join();
        }
        assertEquals(0, shortReads.get());
    }

    @Test
    public void keepTheStore() throws Exception {
        AISDB aisDB = AISDB.instance();
        // The store is shared, so the position count is taken as a baseline first.
        final int numPositions = aisDB.getNumPositions();
        aisDB.addShip(ship(211001101, null, "KEEP", "A", 0, 5000.0, 1.0, 1.0, 5000.5, 1.5, 1.5));
        // Same MMSI again, with a fix at 5000.5 that repeats the first call's. The checks below
        // show the stored name KEEP and class A are kept, the missing call sign is filled in, type
        // 0 becomes 70, and the repeated fix is stored once, giving 3 positions.
        aisDB.addShip(ship(211001101, "CALL", "OTHER", "B", 70, 5000.5, 1.5, 1.5, 5001.0, 2.0, 2.0));

        Ship stored = aisDB.query("S.MMSI = 211001101").get(211001101);
        assertEquals("KEEP", stored.getShipName());
        assertEquals("CALL", stored.getCallSign());
        assertEquals("A", stored.getShipClass());
        assertEquals(70, stored.getShipType());
        final Position[] positions = aisDB.getPositions(211001101);
        assertEquals(3, positions.length);
        assertEquals(numPositions + 3, aisDB.getNumPositions());
        assertEquals(aisDB.getNumPositions(), aisDB.getAllPositions().length);

        final Ship unchanged = ship(211001101, "CALL", "RENAMED", "A", 70);
        // Updating with a different name leaves the stored name KEEP unchanged, while the threat
        // level set on the ship read back from the store is saved.
        aisDB.updateShip(unchanged);
        final Ship threat = aisDB.getShipList().get(211001101);
        threat.setThreatLevel((short) 2);
        aisDB.updateShip(threat);
        stored = aisDB.query("S.MMSI = 211001101").get(211001101);
        assertEquals("KEEP", stored.getShipName());
        assertEquals(2, stored.getThreatLevel());

        // One position is deleted through its stored record and one through a Position carrying
        // only the MMSI and time 5001.0; only the fix at 5000.5 remains.
        aisDB.deleteRecord(positions[0]);
        final Position byTime = new Position();
        byTime.setMMSI(211001101);
        byTime.setTimeMJD(5001.0);
        aisDB.deleteRecord(byTime);
        assertEquals(1, aisDB.getPositions(211001101).length);
        assertEquals(5000.5, aisDB.getPositions(211001101)[0].getTimeMJD(), 0.0);

        // A ship carrying nothing but its MMSI is enough to delete the stored ship.
        aisDB.deleteRecord(ship(211001101, null, null, null, 0));
        assertNull(aisDB.query("S.MMSI = 211001101").get(211001101));

        aisDB.addShip(ship(211001102, "KEPT", "KEPT", "A", 70, 5000.0, 1.0, 1.0));
        final int kept = aisDB.getNumPositions();
        // Dropping and reopening the instance keeps both the position count and the static data.
        AISDB.deleteInstance();
        aisDB = AISDB.instance();
        assertEquals(kept, aisDB.getNumPositions());
        assertEquals("KEPT", aisDB.getShipList().get(211001102).getCallSign());
        // a store that fails to connect leaves no instance behind: the next call connects again
        AISDB.deleteInstance();
        // Opens Derby directly on the same database to remove the SOG column by renaming it.
        try (Connection connection = DriverManager.getConnection("jdbc:derby:aisDB");
             Statement statement = connection.createStatement()) {
            statement.execute("RENAME COLUMN AIS.POSITION.SOG TO SPEED");
            try {
                // instance() must fail with IOException while the column is missing.
                AISDB.instance();
                fail("connected to a store that lacks a column");
            } catch (IOException expected) {
            } finally {
                // The rename is undone in finally, so the reconnect below and later tests see the
                // original schema even if the assertion fails.
                statement.execute("RENAME COLUMN AIS.POSITION.SPEED TO SOG");
            }
        }
        aisDB = AISDB.instance();
        assertEquals("KEPT", aisDB.getShipList().get(211001102).getCallSign());
        // MJD 5000.0 in unix seconds
        final File log = TestFiles.write(folder.getRoot(), "again.nm4",
                NMEALines.tagBlock(1378684800L, NMEALines.position(1, 211001102, 1.0, 1.0, 0, 0, 0)));
        // A report for ship 211001102 at the time and place of its stored fix adds no position, so
        // the count stays at its earlier value.
        AISServer.instance().importFile(log, null, ProgressMonitor.NULL);
        assertEquals(kept, aisDB.getNumPositions());
    }
}
