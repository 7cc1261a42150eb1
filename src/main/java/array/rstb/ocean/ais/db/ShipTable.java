/*
 * Stores ship records in the AIS.SHIP table over one JDBC connection, one row per vessel keyed and
 * indexed by MMSI. The table and its index are made with createTable and checked with
 * validateTable. prepareStatements must run before any other call, because the add, update, delete
 * and query methods use the statement fields it fills, and these stay null until then. Those
 * methods share the prepared statements, so they are synchronized to keep one call's parameter
 * binding and execution from interleaving with another's. Each write clears the record's modified
 * flag once its statement has executed.
 */
package array.rstb.ocean.ais.db;

import array.rstb.ocean.ais.datamodel.AISRecord;
import array.rstb.ocean.ais.datamodel.Ship;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.esa.snap.engine_utilities.db.TableInterface;

public class ShipTable implements TableInterface {

    /**
     * Supplied by the caller; nothing in this class closes it or the statements prepared on it.
     */
    private final Connection dbConnection;

    private PreparedStatement stmtSaveNewRecord;
    private PreparedStatement stmtUpdateRecord;
    private PreparedStatement stmtDeleteRecord;
    private PreparedStatement stmtGetAllEntries;
    private PreparedStatement stmtGetShipWithMMSI;

    public static final String TABLE = "AIS.SHIP";
    public static final String MMSI = "MMSI";
    public static final String IMO = "IMO";
    public static final String CALLSIGN = "CALLSIGN";
    public static final String SHIPNAME = "SHIPNAME";
    public static final String SHIPTYPE = "SHIPTYPE";
    public static final String SHIPCLASS = "CLASS";
    public static final String WIDTH = "WIDTH";
    public static final String LENGTH = "LENGTH";
    public static final String THREATLEVEL = "THREATLEVEL";

    /**
     * colNames and colTypes are parallel arrays: entry k of colTypes is the SQL type of column k,
     * so SHIPNAME is VARCHAR(21), and both arrays must change together.
     */
    private static final String[] colNames = {MMSI, IMO, CALLSIGN, SHIPNAME, SHIPTYPE, SHIPCLASS, WIDTH, LENGTH,
            THREATLEVEL};
    private static final String[] colTypes = {"INTEGER", "INTEGER", "VARCHAR(7)", "VARCHAR(21)", "SMALLINT", "CHAR",
            "SMALLINT", "SMALLINT", "SMALLINT"};

    private static final String strCreateTable = TableInterface.createTableString(TABLE, colNames, colTypes);
    private static final String strSaveProduct = TableInterface.createSaveString(TABLE, colNames);
    /**
     * The WHERE clauses of the lookup, update and delete statements all filter on MMSI, which this
     * index covers.
     */
    private static final String strCreateIndex = "CREATE INDEX " + TABLE + "_INDEX_MMSI ON " + TABLE + "(" + MMSI + ")";
    private static final String strGetAllShips = "SELECT * FROM " + TABLE;
    private static final String strDeleteShip = "DELETE FROM " + TABLE + " WHERE " + MMSI + " = ?";
    private static final String strGetShipWithMMSI = "SELECT * FROM " + TABLE + " WHERE " + MMSI + " = ?";
    /**
     * The SET list puts LENGTH before WIDTH, unlike colNames, so updateRecord binds in this order
     * and binds MMSI last, as parameter 9.
     */
    private static final String strUpdateShip = "UPDATE " + TABLE + " SET " +
            IMO + " = ?, " + CALLSIGN + " = ?, " + SHIPNAME + " = ?, " + SHIPTYPE + " = ?, " + SHIPCLASS + " = ?, " +
            LENGTH + " = ?, " + WIDTH + " = ?, " + THREATLEVEL + " = ? " +
            "WHERE " + MMSI + " = ?";

    public ShipTable(Connection dbConnection) {
        this.dbConnection = dbConnection;
    }

    public void createTable() throws java.sql.SQLException {
        try (Statement statement = dbConnection.createStatement();
             Statement indexStatement = dbConnection.createStatement()) {
            // The table must exist before the index that refers to it can be created.
            statement.execute(strCreateTable);
            indexStatement.execute(strCreateIndex);
        }
    }

    public void validateTable() throws SQLException {
        validateTable(dbConnection, TABLE, colNames, colTypes);
    }

    public void prepareStatements() throws java.sql.SQLException {
        stmtSaveNewRecord = dbConnection.prepareStatement(strSaveProduct, Statement.RETURN_GENERATED_KEYS);
        stmtUpdateRecord = dbConnection.prepareStatement(strUpdateShip);
        stmtGetAllEntries = dbConnection.prepareStatement(strGetAllShips);
        stmtDeleteRecord = dbConnection.prepareStatement(strDeleteShip);
        stmtGetShipWithMMSI = dbConnection.prepareStatement(strGetShipWithMMSI);
    }

    public synchronized void addRecord(Ship record) throws java.sql.SQLException {
        stmtSaveNewRecord.clearParameters();
        // Values are bound in colNames order, the same array handed to createSaveString, so the
        // two orders have to stay in step.
        int i = 1;
        stmtSaveNewRecord.setInt(i++, record.getMMSI());
        stmtSaveNewRecord.setInt(i++, record.getIMO());
        stmtSaveNewRecord.setString(i++, record.getCallSign());
        stmtSaveNewRecord.setString(i++, record.getShipName());
        stmtSaveNewRecord.setShort(i++, record.getShipType());
        stmtSaveNewRecord.setString(i++, record.getShipClass());
        stmtSaveNewRecord.setShort(i++, record.getWidth());
        stmtSaveNewRecord.setShort(i++, record.getLength());
        stmtSaveNewRecord.setShort(i++, record.getThreatLevel());
        stmtSaveNewRecord.executeUpdate();

        // Only a record whose id is still 0 takes the first generated key as its id; a record that
        // already has an id keeps it.
        if (record.getId() == 0) {
            ResultSet result = stmtSaveNewRecord.getGeneratedKeys();
            result.next();
            record.setId(result.getInt(1));
        }

        record.setModified(false);
    }

    public synchronized void updateRecord(Ship record) throws SQLException {

        System.out.println("Updating record " + record.getShipName());

        stmtUpdateRecord.clearParameters();
        int i = 1;
        stmtUpdateRecord.setInt(i++, record.getIMO());
        stmtUpdateRecord.setString(i++, record.getCallSign());
        stmtUpdateRecord.setString(i++, record.getShipName());
        stmtUpdateRecord.setShort(i++, record.getShipType());
        stmtUpdateRecord.setString(i++, record.getShipClass());
        stmtUpdateRecord.setShort(i++, record.getLength());
        stmtUpdateRecord.setShort(i++, record.getWidth());
        stmtUpdateRecord.setShort(i++, record.getThreatLevel());
        // MMSI fills the WHERE clause; if no row has it, zero rows change, no error is raised
        // here, and the record is still marked unmodified.
        stmtUpdateRecord.setInt(i++, record.getMMSI());
        stmtUpdateRecord.executeUpdate();

        record.setModified(false);
    }

    public synchronized void deleteRecord(AISRecord record) throws java.sql.SQLException {

        stmtDeleteRecord.clearParameters();
        // Only the record's MMSI is used, so every row with that MMSI is removed.
        stmtDeleteRecord.setInt(1, record.getMMSI());
        stmtDeleteRecord.executeUpdate();
    }

    /**
     * Returns null when running the query or building the Ship throws SQLException.
     */
    public synchronized Ship getShip(final int mmsi) {
        try {
            stmtGetShipWithMMSI.clearParameters();
            stmtGetShipWithMMSI.setInt(1, mmsi);
            final ResultSet result = stmtGetShipWithMMSI.executeQuery();
            result.next();
            return new Ship(result);
        } catch (SQLException e) {
            return null;
        }
    }

    private ResultSet executeGetAllRecords() throws SQLException {

        stmtGetAllEntries.clearParameters();
        // Asks the driver to fetch up to 50000 rows per round trip, which cuts round trips when
        // the table is large.
        stmtGetAllEntries.setFetchSize(50000);
        return stmtGetAllEntries.executeQuery();
    }

    public synchronized Ship[] getAllRecords() {

        final List<Ship> listEntries = new ArrayList<>();
        try {
            final ResultSet results = executeGetAllRecords();
            while (results.next()) {
                listEntries.add(new Ship(results));
            }
        } catch (SQLException e) {
            // on failure the ships read so far are returned
        }

        return listEntries.toArray(new Ship[listEntries.size()]);
    }
}
