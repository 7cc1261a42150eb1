/*
 * Wraps the AIS.POSITION table: creates it with an MMSI index, checks its layout, and runs
 * inserts, deletes and reads through prepared statements built once by prepareStatements(). Those
 * statements are shared per instance, so the methods that set their parameters and execute them
 * are synchronized. Coordinates are written shifted into non-negative ranges, which the
 * bounding-box filter in AISDBQuery relies on, and read methods turn each row into a Position,
 * returning an empty or partial array when SQL fails.
 */
package array.rstb.ocean.ais.db;

import array.rstb.ocean.ais.datamodel.AISRecord;
import array.rstb.ocean.ais.datamodel.Position;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.esa.snap.engine_utilities.db.TableInterface;

public class PositionTable implements TableInterface  {

    /**
     * All statements are created on this connection; the class never closes it.
     */
    private final Connection dbConnection;

    // prepared statements

    private PreparedStatement stmtSaveNewRecord;
    private PreparedStatement stmtDeleteRecord;
    private PreparedStatement stmtGetAllEntries;
    private PreparedStatement stmtGetPositionWithMMSI;
    private PreparedStatement stmtGetUniquePosition;
    private PreparedStatement stmtCountAll;

    public static final String TABLE = "AIS.POSITION";

    public static final String MMSI = "MMSI";
    public static final String TIME = "TIME";
    public static final String LAT = "LAT";
    public static final String LNG = "LNG";

    public static final String COURSE = "COURSE";
    public static final String HEADING = "HEADING";
    public static final String SOG = "SOG";

    /**
     * colNames and colTypes are parallel: entry i of one gives the type of entry i of the other,
     * and the order of colNames fixes the parameter order addRecord follows (MMSI is parameter 1,
     * SOG parameter 7).
     */
    private static final String[] colNames = {
            MMSI, TIME,
            LAT, LNG,
            COURSE, HEADING, SOG
    };

    private static final String[] colTypes = {
            "INTEGER", "DOUBLE",
            "FLOAT", "FLOAT",
            "SMALLINT", "SMALLINT", "SMALLINT"
    };

    /**
     * Built once from the column arrays by TableInterface helpers when the class loads.
     */
    private static final String strCreateTable = TableInterface.createTableString(TABLE, colNames, colTypes);
    private static final String strSaveRecord = TableInterface.createSaveString(TABLE, colNames);
    private static final String strCreateIndex = "CREATE INDEX AIS.POSITION_INDEX_MMSI ON AIS.POSITION(MMSI)";

    private static final String strGetAllEntries = "SELECT * FROM AIS.POSITION";
    /**
     * Rows are deleted by the ID column, which deleteRecord takes from the first column of SELECT
     * *.
     */
    private static final String strDeleteRecord = "DELETE FROM AIS.POSITION WHERE ID = ?";
    private static final String strGetPositionWithMMSI = "SELECT * FROM AIS.POSITION WHERE MMSI = ?";
    private static final String strGetUniquePosition = "SELECT * FROM AIS.POSITION WHERE MMSI = ? AND TIME = ?";
    private static final String strCountAll = "SELECT COUNT(*) FROM AIS.POSITION";



    public PositionTable(final Connection dbConnection) {
        this.dbConnection = dbConnection;
    }

    /**
     * The MMSI index is created right after the table, which it needs to exist; it serves the
     * by-MMSI lookups.
     */
    @Override
    public void createTable() throws SQLException {
        try (final Statement statement = dbConnection.createStatement();
             final Statement indexStatement = dbConnection.createStatement()) {
            statement.execute(strCreateTable);
            indexStatement.execute(strCreateIndex);
        }
    }

    @Override
    public void validateTable() throws SQLException {
        validateTable(dbConnection, TABLE, colNames, colTypes);
    }

    @Override
    public void prepareStatements() throws SQLException {
        // Generated keys are requested so addRecord can read back the new row's ID.
        stmtSaveNewRecord = dbConnection.prepareStatement(strSaveRecord, Statement.RETURN_GENERATED_KEYS);
        stmtGetAllEntries = dbConnection.prepareStatement(strGetAllEntries);
        stmtDeleteRecord = dbConnection.prepareStatement(strDeleteRecord);
        stmtGetPositionWithMMSI = dbConnection.prepareStatement(strGetPositionWithMMSI);
        stmtGetUniquePosition = dbConnection.prepareStatement(strGetUniquePosition);
        stmtCountAll = dbConnection.prepareStatement(strCountAll);
    }

    /**
     * Sets parameters in colNames order. Latitude and longitude are stored shifted, e.g. latitude
     * -33.9 is stored as 56.1 and longitude -70 as 110.
     */
    public synchronized void addRecord(final Position record) throws SQLException {
        stmtSaveNewRecord.clearParameters();
        int i = 1;
        stmtSaveNewRecord.setInt(i++, record.getMMSI());
        stmtSaveNewRecord.setDouble(i++, record.getTimeMJD());
        stmtSaveNewRecord.setFloat(i++, normalizeLat(record.getGeoPos().getLat()));
        stmtSaveNewRecord.setFloat(i++, normalizeLon(record.getGeoPos().getLon()));
        stmtSaveNewRecord.setShort(i++, record.getCourse());
        stmtSaveNewRecord.setShort(i++, record.getHeading());
        stmtSaveNewRecord.setShort(i++, record.getSpeedOnGround());
        stmtSaveNewRecord.executeUpdate();
        // The row is inserted either way; the generated ID is copied back only for records whose
        // ID is still 0.
        if(record.getId() == 0) { // new entry
            final ResultSet result = stmtSaveNewRecord.getGeneratedKeys();
            result.next();
            record.setId(result.getInt(1));
        }
        // Clearing the flag keeps AISDB.addPositions from inserting this position again.
        record.setModified(false);
    }

    /**
     * With a known ID the row is deleted directly. With ID 0 the record must be a Position: the
     * row is looked up by MMSI and time and, if found, deleted by the first column of that row;
     * only the first match is deleted.
     */
    public synchronized void deleteRecord(final AISRecord record) throws SQLException {
        if(record.getId() == 0) {
            stmtGetUniquePosition.clearParameters();
            stmtGetUniquePosition.setInt(1, record.getMMSI());
            stmtGetUniquePosition.setDouble(2, ((Position) record).getTimeMJD());
            final ResultSet results = stmtGetUniquePosition.executeQuery();
            final boolean exists = results.next();
            if(exists) {// delete
                stmtDeleteRecord.clearParameters();
                stmtDeleteRecord.setInt(1, results.getInt(1));
                stmtDeleteRecord.executeUpdate();
            }
        } else {
            stmtDeleteRecord.clearParameters();
            stmtDeleteRecord.setInt(1, record.getId());
            stmtDeleteRecord.executeUpdate();
        }
    }

    private synchronized ResultSet executeGetPositions(final int mmsi)
                                             throws SQLException {
        stmtGetPositionWithMMSI.clearParameters();
        stmtGetPositionWithMMSI.setInt(1, mmsi);
        stmtGetPositionWithMMSI.setFetchSize(2000);
        return stmtGetPositionWithMMSI.executeQuery();
    }

    /**
     * Builds the same by-MMSI query as plain text, replacing the placeholder with the decimal
     * MMSI, e.g. 123 gives "SELECT * FROM AIS.POSITION WHERE MMSI = 123".
     */
    private synchronized ResultSet executeGetPositionsStmt(final int mmsi)
                                             throws SQLException {
        final Statement queryStatement = dbConnection.createStatement();
        queryStatement.setFetchSize(2000);
        return queryStatement.executeQuery(strGetPositionWithMMSI.replace("?", mmsi+""));
    }

    /**
     * SQL errors are swallowed: rows read before a failure are kept and the rest dropped, so an
     * empty array can also mean a failed query.
     */
    public synchronized Position[] getPositions(final int mmsi) {
        final List<Position> listEntries = new ArrayList<>();
        try {
            final ResultSet results = executeGetPositions(mmsi);
            while(results.next()) {
                final Position position = new Position(results);
                listEntries.add(position);
            }
        } catch (SQLException ignore) {}
        return listEntries.toArray(new Position[listEntries.size()]);
    }

    /**
     * Not synchronized itself; getAllRecords calls it while holding the lock that guards the
     * shared statement.
     */
    private ResultSet executeGetAllRecords() throws SQLException {
        stmtGetAllEntries.clearParameters();
        stmtGetAllEntries.setFetchSize(1000000);
        return stmtGetAllEntries.executeQuery();
    }

    public synchronized Position[] getAllRecords() {
        final List<Position> listEntries = new ArrayList<>();
        try {
            final ResultSet results = executeGetAllRecords();
            while (results.next()) {
                listEntries.add(new Position(results));
            }
        } catch (SQLException ignore) {
        }
        return listEntries.toArray(new Position[listEntries.size()]);
    }

    /**
     * Returns 0 both for an empty table and when the count fails.
     */
    public synchronized int countNumPositions() {
        try {
            stmtCountAll.clearParameters();
            final ResultSet results = stmtCountAll.executeQuery();
            return results.next() ? results.getInt(1) : 0;
        } catch (SQLException ignore) {
            return 0;
        }
    }

    /**
     * The value is cast to float before the shift, so the stored value has float precision; valid
     * latitudes map to 0 to 180 and longitudes to 0 to 360.
     */
    private static float normalizeLat(final double l) {
        return (float)l + 90.0f;
    }

    private static float normalizeLon(final double l) {
        return (float)l + 180.0f;
    }

}
