/*
 * Tests importing CSV and XML files, both bare and inside a zip, through AISServer into the shared
 * store. csv() and xml() write the same content. It is two position reports an hour apart for one
 * MMSI, a static record with name, call sign, type and dimensions, and one position for the next
 * MMSI, and assertStored checks all of it. Other tests show that a bad row or message is skipped
 * on its own and that an XML document without aismessage elements is refused with IOException.
 * Every test uses its own MMSIs because the store is shared.
 */
package array.rstb.ocean.ais;

import array.rstb.ocean.ais.datamodel.Position;
import array.rstb.ocean.ais.datamodel.Ship;
import array.rstb.ocean.ais.db.AISDB;

import com.bc.ceres.core.ProgressMonitor;

import java.io.File;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class CSVXMLImportTest {

    /**
     * The rows in this file list their 16 values in this column order.
     */
    private static final String CSV_HEADER = "MMSI,Message_ID,Time,Latitude,Longitude,COG,Heading,SOG,Vessel_Name," +
            "Call_sign,IMO,Ship_Type,Dimension_to_Bow,Dimension_to_stern,Dimension_to_port,Dimension_to_starboard";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void openDB() throws IOException {
        AISDB.instance();
    }

    /**
     * Message ids 1 and 3 are reports at 05:22:22 and 06:22:22; the id 5 row carries the static
     * data with dimensions 100, 20, 10 and 12; the last row is an id 2 report for the next MMSI.
     */
    private File csv(String name, int mmsi) throws IOException {
        return TestFiles.write(folder.getRoot(), name, CSV_HEADER,
                mmsi + ",1,20130317_052222,54.5,10.25,45.6,44,12.3,x,x,0,0,0,0,0,0",
                mmsi + ",3,20130317_062222,54.6,10.35,45.6,44,12.3,x,x,0,0,0,0,0,0",
                mmsi + ",5,20130317_052222,0,0,0,0,0,NORDIC STAR,DABC,9100101,70,100,20,10,12",
                (mmsi + 1) + ",2,20130317_052222,-33.9,-151.2,270,271,5,x,x,0,0,0,0,0,0");
    }

    /**
     * The static message here has no date_time element.
     */
    private File xml(String name, int mmsi) throws IOException {
        return TestFiles.write(folder.getRoot(), name, "<aisdata>",
                position(mmsi, "20130317_052222", 54.5, 10.25),
                position(mmsi, "20130317_062222", 54.6, 10.35),
                "<aismessage><msg_type>5</msg_type><mmsi>" + mmsi + "</mmsi><imo>9100101</imo>" +
                "<callsign>DABC</callsign><vessel_name>NORDIC STAR</vessel_name><ship_type>70</ship_type>" +
                "<dim_to_bow>100</dim_to_bow><dim_to_stern>20</dim_to_stern><dim_to_port>10</dim_to_port>" +
                "<dim_to_starboard>12</dim_to_starboard></aismessage>",
                position(mmsi + 1, "20130317_052222", -33.9, -151.2),
                "</aisdata>");
    }

    private static String position(int mmsi, String time, double lat, double lon) {
        return "<aismessage><msg_type>1</msg_type><mmsi>" + mmsi + "</mmsi><date_time>" + time + "</date_time>" +
                "<lat>" + lat + "</lat><lon>" + lon + "</lon><course>45.6</course><heading>44</heading>" +
                "<sog>12.3</sog></aismessage>";
    }

    /**
     * Both ships of csv() or xml() are stored, with their positions and the static data.
     */
    private static void assertStored(int mmsi) throws IOException {
        final AISDB aisDB = AISDB.instance();
        final Ship ship = aisDB.query("S.MMSI = " + mmsi).get(mmsi);
        assertEquals("NORDIC STAR", ship.getShipName());
        assertEquals("DABC", ship.getCallSign());
        // Length 120 is bow 100 plus stern 20; width 22 is port 10 plus starboard 12.
        assertEquals(120, ship.getLength());
        assertEquals(22, ship.getWidth());
        // Only the two position reports are counted; the static record, even with its zero
        // latitude and longitude in the CSV form, adds no position.
        assertEquals(2, ship.getCurrentPositions().length);
        // In these files the next MMSI has exactly one position.
        final Position other = aisDB.getPositions(mmsi + 1)[0];
        assertEquals(-33.9, other.getGeoPos().getLat(), 1e-4);
        assertEquals(-151.2, other.getGeoPos().getLon(), 1e-4);
    }

    @Test
    public void importCSV() throws Exception {
        AISServer.instance().importFile(csv("ships.csv", 211000301), null, ProgressMonitor.NULL);
        assertStored(211000301);

        // The zipped file uses a different MMSI, so the assertions cannot be met by the earlier
        // bare import.
        final File zip = TestFiles.zip(folder.getRoot(), "ships.zip", csv("zipped.csv", 211000311));
        AISServer.instance().importFile(zip, null, ProgressMonitor.NULL);
        assertStored(211000311);
    }

    @Test
    public void badCSVNumberSkipsOnlyItsRow() throws Exception {
        // Row one has an unparsable latitude, row three has blank position cells, and row four has
        // only two columns.
        final File file = TestFiles.write(folder.getRoot(), "bad.csv", CSV_HEADER,
                "211000321,1,20130317_052222,5x.5,10.25,45.6,44,12.3,x,x,0,0,0,0,0,0",
                "211000322,1,20130317_052222,54.5,10.25,45.6,44,12.3,x,x,0,0,0,0,0,0",
                "211000323,5,20130317_052222,,,,,,NORDIC STAR,DABC,9100101,70,100,20,10,12",
                "211000324,1");

        AISServer.instance().importFile(file, null, ProgressMonitor.NULL);

        // The bad latitude drops the whole row, so no ship is created for that MMSI.
        assertFalse(AISDB.instance().getShipList().exists(211000321));
        assertEquals(1, AISDB.instance().getPositions(211000322).length);
        // Blank position cells do not stop the static data of their row from being stored.
        final Ship blankCells = AISDB.instance().getShipList().get(211000323);
        assertEquals("NORDIC STAR", blankCells.getShipName());
        assertEquals(70, blankCells.getShipType());
        assertEquals(22, blankCells.getWidth());
    }

    @Test
    public void xmlMessageWithoutAFieldSkipsOnlyItself() throws Exception {
        final File file = TestFiles.write(folder.getRoot(), "partial.xml", "<aisdata>",
                position(211000421, "20130317_052222", 54.5, 10.25).replace("<heading>44</heading>", ""),
                position(211000422, "20130317_052222", 54.5, 10.25), "</aisdata>");

        // The first message lacks a heading element.
        AISServer.instance().importFile(file, null, ProgressMonitor.NULL);

        // The message without a heading is skipped as a whole, while the next one is stored.
        assertFalse(AISDB.instance().getShipList().exists(211000421));
        assertEquals(1, AISDB.instance().getPositions(211000422).length);
    }

    @Test
    public void importXML() throws Exception {
        AISServer.instance().importFile(xml("ships.xml", 211000401), null, ProgressMonitor.NULL);
        assertStored(211000401);

        final File zip = TestFiles.zip(folder.getRoot(), "ships.zip", xml("zipped.xml", 211000411));
        AISServer.instance().importFile(zip, null, ProgressMonitor.NULL);
        assertStored(211000411);
    }

    @Test
    public void xmlWithoutMessagesIsRefused() throws Exception {
        // The aisdata root holds no aismessage element.
        final File file = TestFiles.write(folder.getRoot(), "empty.xml", "<aisdata><other/></aisdata>");
        try {
            AISServer.instance().importFile(file, null, ProgressMonitor.NULL);
            fail("an aisdata document without aismessage was read");
        } catch (IOException expected) {
            assertEquals("No AIS data found in XML", expected.getMessage());
        }
    }
}
