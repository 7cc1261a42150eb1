/*
 * Reads AIS messages from a CSV file, given directly or as the first .csv entry inside a zip, and
 * hands the collected ShipList to the registered listeners. The first line names the columns; read
 * maps each name to its index and looks up every field by name, so the column order in the file
 * does not matter. Position reports (message types 1-3) become Position entries and type 5 becomes
 * Ship entries in the same list. A row with an unparsable number or time, or with too few fields,
 * is logged and skipped. A needed column that is absent from the header ends the read with an
 * IOException before listeners are notified.
 */
package array.rstb.ocean.ais.io;

import array.rstb.ocean.ais.datamodel.AISConstants;
import array.rstb.ocean.ais.datamodel.Position;
import array.rstb.ocean.ais.datamodel.Ship;
import array.rstb.ocean.ais.datamodel.ShipList;

import com.bc.ceres.core.ProgressMonitor;
import com.bc.ceres.core.VirtualDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.esa.snap.core.datamodel.GeoPos;
import org.esa.snap.core.datamodel.ProductData;
import org.esa.snap.core.util.SystemUtils;
import org.esa.snap.engine_utilities.util.ZipUtils;

public class CSVAISReader implements AISReader {

    private final File inputFile;
    private final VirtualDir dir;
    private final DateFormat dateFormat = ProductData.UTC.createDateFormat("yyyyMMdd_HHmmss");

    private final static String mmsiStr = "MMSI";
    private final static String msgTypeStr = "Message_ID";
    private final static String timeStr = "Time";
    private final static String millisecondStr ="Millisecond";
    private final static String regionStr ="Region";
    private final static String countryStr ="Country";
    private final static String vessel_nameStr ="Vessel_Name";
    private final static String callsignStr ="Call_sign";
    private final static String imoStr ="IMO";
    private final static String ship_typeStr ="Ship_Type";
    private final static String dim_to_bowStr ="Dimension_to_Bow";
    private final static String dim_to_sternStr ="Dimension_to_stern";
    private final static String dim_to_portStr ="Dimension_to_port";
    private final static String dim_to_starboardStr ="Dimension_to_starboard";
    private final static String destinationStr ="Destination";
    private final static String nav_statusStr ="Navigational_status";
    private final static String rotStr ="ROT";
    private final static String sogStr ="SOG";
    private final static String lonStr ="Longitude";
    private final static String latStr ="Latitude";
    private final static String courseStr ="COG";
    private final static String headingStr ="Heading";
   

    /**
     * A zip is opened as its own VirtualDir; a plain file is reached through its parent directory,
     * where findDataFile looks it up by name.
     */
    public CSVAISReader(File file) {
        inputFile = file;
        if (ZipUtils.isZip(file)) {
            dir = VirtualDir.create(file);
        } else {
            dir = VirtualDir.create(file.getParentFile());
        }
    }

    @Override
    public void read(final Constraints constraints, final ProgressMonitor pm) throws IOException {

        final ShipList shipList = new ShipList();

        try(Reader reader = new BufferedReader(new InputStreamReader(findDataFile(dir, inputFile, ".csv")))) {
            final LineNumberReader lineReader = new LineNumberReader(reader);

            String[] header = readLine(lineReader);
            // If a header name appears twice, its last occurrence wins, because put overwrites the
            // earlier index.
            Map<String, Integer> headerMap = new HashMap<>(header.length);
            for (int i = 0; i < header.length; i++) {
                headerMap.put(header[i], i);
            }

            String[] data = readLine(lineReader);
            while (data != null) {
                try {
                    // An empty or non-numeric cell makes parseInt throw NumberFormatException,
                    // which the catch below turns into a skipped row.
                    final int msgType = getInt(headerMap, data, msgTypeStr);
                    // message types 1-3 are position reports, 5 is static and voyage data
                    if (msgType == 1 || msgType == 2 || msgType == 3) {
                        final Position pos = new Position();
                        pos.setMMSI(getInt(headerMap, data, mmsiStr));
                        pos.setTime(getTime(headerMap, data));
                        pos.setGeoPos(new GeoPos(getDouble(headerMap, data, latStr),
                                getDouble(headerMap, data, lonStr)));
                        // Casting to short truncates, so a COG of 123.9 is stored as 123; heading
                        // and SOG are cut the same way.
                        pos.setCourse((short) getDouble(headerMap, data, courseStr));
                        pos.setHeading((short) getDouble(headerMap, data, headingStr));
                        pos.setSpeedOnGround((short) getDouble(headerMap, data, sogStr));
                        shipList.add(pos);
                    } else if (msgType == 5) {
                        final Ship ship = new Ship();
                        ship.setMMSI(getInt(headerMap, data, mmsiStr));
                        ship.setIMO(getInt(headerMap, data, imoStr));
                        ship.setCallSign(getString(headerMap, data, callsignStr));
                        ship.setShipName(getString(headerMap, data, vessel_nameStr));
                        ship.setShipType((short) getInt(headerMap, data, ship_typeStr));
                       ship.setLength(getInt(headerMap, data, dim_to_bowStr),
                                getInt(headerMap, data, dim_to_sternStr));
                        ship.setWidth(getInt(headerMap, data, dim_to_portStr),
                                getInt(headerMap, data, dim_to_starboardStr));
                        shipList.add(ship);
                    }
                    // Codes above 5 are only logged. The log indexes MSG_TYPE by the code, so a
                    // code beyond that array's range skips the row, as a row shorter than the
                    // header does.
                    if(msgType > 5) {
                        SystemUtils.LOG.warning("Unhandled MsgType " +msgType + " : " +    AISConstants.MSG_TYPE[msgType]);
                    }
                } catch (NumberFormatException | ParseException | ArrayIndexOutOfBoundsException ex){
                    SystemUtils.LOG.warning("Unable to read aisMessage " + ex.getMessage());
                }
                data = readLine(lineReader);
            }
        }

        // Listeners get the list only after the whole file has been read, even when every row was
        // skipped.
        notifyShipDataRead(shipList, pm);
    }

    @Override
    public void extract(Constraints constraints, File outputFile, ProgressMonitor pm) throws IOException {

    }

    /**
     * Returns null at end of input, which ends the read loop in read.
     */
    private static String[] readLine(LineNumberReader lineReader) throws IOException {
        String line = lineReader.readLine();
        if (line == null) {
            return null;
        }
        // Turning comma-space into semicolon-space keeps such commas from splitting a field: the
        // line "SEA, STAR",5 becomes "SEA; STAR",5 and splits into SEA; STAR and 5.
        line = line.replaceAll(", ", "; ");
        final List<String> strList = new ArrayList<>();

        // Empty fields are kept, so a row with blank cells stays in line with the header indexes.
        for (String token : StringUtils.splitPreserveAllTokens(line, ',')) {
            // Quote marks are stripped, not parsed, so quoting does not protect a comma that has
            // no space after it.
            token = token.replaceAll("\"", "");
            token = token.replaceAll("'", "");
            strList.add(token);
        }
        return strList.toArray(new String[strList.size()]);
    }

    /**
     * The Time cell must match the yyyyMMdd_HHmmss pattern; any other layout raises
     * ParseException, and read skips the row.
     */
    private ProductData.UTC getTime(Map<String, Integer> headerMap, String[] data) throws IOException, ParseException {
        final String time = getString(headerMap, data, timeStr);
        return ProductData.UTC.parse(time, dateFormat);
    }

    /**
     * The three getters share one rule: a column missing from the header is an IOException for the
     * whole file, while a missing cell in a short row is an ArrayIndexOutOfBoundsException for
     * that row only.
     */
    private static int getInt(Map<String, Integer> headerMap, String[] data, String name) throws IOException {
        final Integer index = headerMap.get(name);
        if (index == null) {
            throw new IOException(name + " not found in csv file");
        }
        final String value = data[index];
        return Integer.parseInt(value);
    }

    private static double getDouble(Map<String, Integer> headerMap, String[] data, String name) throws IOException {
        final Integer index = headerMap.get(name);
        if (index == null) {
            throw new IOException(name + " not found in csv file");
        }
        final String value = data[index];
        return Double.parseDouble(value);
    }

    private static String getString(Map<String, Integer> headerMap, String[] data, String name) throws IOException {
        final Integer index = headerMap.get(name);
        if (index == null) {
            throw new IOException(name + " not found in csv file");
        }
        // The cell is returned without parsing, so a blank cell is accepted here, unlike in getInt
        // or getDouble.
        return data[index];
    }

}
