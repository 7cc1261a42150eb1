/*
 * Keeps a single process-wide connection to an embedded Derby database holding AIS ships and their
 * positions, plus an in-memory cache of every ship read at start-up. instance() builds the object,
 * connects with one retry, and then loads all ship rows into the cache. The table hooks
 * createTables, validateTables and prepareStatements set up the ShipTable and PositionTable
 * helpers that later reads and writes go through. addShip uses the cache, keyed by MMSI, to choose
 * between inserting a new ship and filling blank details of a known one, and query() runs
 * free-form conditions against a ship-position join.
 */
package array.rstb.ocean.ais.db;

import array.rstb.ocean.ais.datamodel.AISRecord;
import array.rstb.ocean.ais.datamodel.Position;
import array.rstb.ocean.ais.datamodel.Ship;
import array.rstb.ocean.ais.datamodel.ShipList;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.esa.snap.core.util.StopWatch;
import org.esa.snap.core.util.SystemUtils;
import org.esa.snap.engine_utilities.db.DAO;

/**
 * Controls all access to a Derby Java database which will contain the AIS data.
 * It holds static instance of the database as there will only be one
 */
public class AISDB extends DAO {
    private ShipTable shipTable;
    private PositionTable positionTable;
    private final ShipList shipCache = new ShipList();

    /**
     * Null until instance() has connected and loaded the cache, and null again after
     * deleteInstance(); inst() exposes it without creating it.
     */
    private static AISDB _instance = null;

    public static final String DEFAULT_AIS_DATABASE_NAME = "aisDB";

    /**
     * The LEFT JOIN keeps ships that have no position rows, with their P columns null; a condition
     * on a P column in the appended WHERE text drops such ships again.
     */
    private static final String strGetShipsWhere = "SELECT * FROM AIS.SHIP AS S LEFT JOIN AIS.POSITION AS P ON S.MMSI = P.MMSI WHERE ";

    /**
     * Synchronized so concurrent first callers build and connect only one object; later calls
     * return the existing one. If connecting fails, initializeInstance throws before the cache is
     * loaded and leaves _instance null.
     */
    public static synchronized AISDB instance() throws IOException {
        if(_instance == null) {
            _instance = createDefaultInstance();
            initializeInstance();
            _instance.initShipCache();
        }
        return _instance;
    }

    /**
     * Does not create or connect; returns null if instance() has not yet succeeded or the instance
     * was deleted.
     */
    public static AISDB inst() {
        return _instance;
    }

    /**
     * Disconnects and clears the shared reference so the next instance() call builds a fresh
     * connection and reloads the cache; an instance must exist when this is called.
     */
    public static void deleteInstance() {
        _instance.disconnect();
        _instance = null;
    }

    /**
     * Settings for Derby's embedded driver with the AIS schema and SHIP table; the database name
     * handed to DAO is DEFAULT_AIS_DATABASE_NAME.
     */
    private static AISDB createDefaultInstance() throws IOException {
        final Properties properties = new Properties();
        properties.put("user", "snapuser");
        properties.put("password", "snapuser");
        properties.put("derby.driver", "org.apache.derby.jdbc.EmbeddedDriver");
        properties.put("derby.url", "jdbc:derby:");
        properties.put("db.table", "SHIP");
        properties.put("db.schema", "AIS");
        return new AISDB(properties);
    }

    /**
     * Retries once with a newly built instance. If the second connect also fails, no instance is
     * kept, so a later instance() call tries again, and the IOException carries the last SQL
     * exception message.
     */
    private static void initializeInstance() throws IOException {
        boolean connected = _instance.connect();
        if(!connected) { // try once more
            deleteInstance();
            _instance = createDefaultInstance();
            connected = _instance.connect();
            if(!connected) {
                // The message is read before deleteInstance(), which sets _instance to null.
                final String message = _instance.getLastSQLException().getMessage();
                deleteInstance();
                throw new IOException("Unable to connect to database\n" + message);
            }
        }
    }

    /**
     * Copies every stored ship into shipCache; depends on shipTable having been set during connect
     * by createTables or validateTables.
     */
    private void initShipCache() {
        final Ship [] ships = shipTable.getAllRecords();
        for(final Ship ship : ships) {
            shipCache.add(ship);
        }
    }

    private AISDB(Properties properties) throws IOException {
        super(DEFAULT_AIS_DATABASE_NAME, properties);
    }

    /**
     * Creates the SHIP table before the POSITION table and keeps both helper objects for later
     * statements; always returns true, with any failure surfacing as SQLException.
     */
    @Override
    protected boolean createTables(Connection connection) throws SQLException {
        // ship table
        shipTable = new ShipTable(connection);
        shipTable.createTable();
        // positions table
        positionTable = new PositionTable(connection);
        positionTable.createTable();
        return true;
    }

    /**
     * Builds a helper only when createTables has not already done so, then checks each table's
     * layout.
     */
    @Override
    protected void validateTables(Connection connection) throws SQLException {
        // ship table
        if(shipTable == null) {
            shipTable = new ShipTable(connection);
        }
        shipTable.validateTable();
        // positions table
        if(positionTable == null) {
            positionTable = new PositionTable(connection);
        }
        positionTable.validateTable();
    }

    /**
     * Both helpers must exist by now, which createTables or validateTables ensures.
     */
    @Override
    protected void prepareStatements() throws SQLException {
        shipTable.prepareStatements();
        positionTable.prepareStatements();
    }

    /**
     * Merges a ship into the database by MMSI. For a cached MMSI it inserts the ship's modified
     * positions, then copies into the cached record only details that are blank there. For a new
     * MMSI it inserts the ship row, caches this very object and inserts its modified positions.
     */
    public void addShip(final Ship ship) throws IOException, SQLException {
        final int mmsi = ship.getMMSI();
        if (shipCache.exists(mmsi)) { // update the saved version: add new positions, change details
            // Positions are written even when no ship detail changes below.
            if (ship.hasPositions()) {
                ship.initDBPositions();
                addPositions(ship);
            }
            final Ship dbShip = shipCache.get(mmsi);
            // now update any new details
            boolean updateRecord = false;
            // Fill-only rule: a stored value is replaced only when it is null or empty (0 for
            // numeric fields, null for class) and the incoming one is set; e.g. stored call sign
            // "" and incoming "ABC" gives "ABC", but stored "XYZ" stays "XYZ".
            if ((dbShip.getCallSign() == null || dbShip.getCallSign().isEmpty()) && ship.getCallSign() != null && !ship.getCallSign().isEmpty()) {
                dbShip.setCallSign(ship.getCallSign());
                updateRecord = true;
            }
            if ((dbShip.getShipName() == null || dbShip.getShipName().isEmpty()) && ship.getShipName() != null && !ship.getShipName().isEmpty()) {
                dbShip.setShipName(ship.getShipName());
                updateRecord = true;
            }
            if (dbShip.getShipType() == 0 && ship.getShipType() != 0) {
                dbShip.setShipType(ship.getShipType());
                updateRecord = true;
            }
            if (dbShip.getIMO() == 0 && ship.getIMO() != 0) {
                dbShip.setIMO(ship.getIMO());
                updateRecord = true;
            }
            if (dbShip.getWidth() == 0 && ship.getWidth() != 0) {
                dbShip.setWidth(ship.getWidth());
                updateRecord = true;
            }
            if (dbShip.getLength() == 0 && ship.getLength() != 0) {
                dbShip.setLength(ship.getLength());
                updateRecord = true;
            }
            if (dbShip.getShipClass() == null && ship.getShipClass() != null) {
                dbShip.setShipClass(ship.getShipClass());
                updateRecord = true;
            }
            // One UPDATE covers all fields changed above; nothing is written when no blank was
            // filled.
            if (updateRecord) {
                shipTable.updateRecord(dbShip);
            }
        } else {
            // The passed object itself becomes the cached entry, so later merges for this MMSI
            // update it in place.
            shipTable.addRecord(ship);
            shipCache.add(ship);
            if (ship.hasPositions()) {
                addPositions(ship);
            }
        }
        // Runs for both branches, so the incoming ship is always marked unmodified afterwards.
        ship.setModified(false);
    }

    /**
     * Inserts only positions flagged as modified; PositionTable.addRecord clears that flag, so
     * calling this again for the same positions inserts nothing more.
     */
    private void addPositions(final Ship ship) throws IOException, SQLException {
        final Position[] positions = ship.getCurrentPositions();
        for (final Position position : positions) {
            if (position.isModified()) {
                positionTable.addRecord(position);
            }
        }
    }

    /**
     * Writes the ship row only when its modified flag is set; otherwise no database call is made.
     */
    public void updateShip(final Ship ship) throws SQLException {
        if (ship.isModified()) {
            shipTable.updateRecord(ship);
        }
    }

    /**
     * Picks the table by runtime type; records that are neither Ship nor Position are ignored.
     */
    public void deleteRecord(final AISRecord record) throws SQLException {
        if (record instanceof Ship) {
            shipTable.deleteRecord(record);
        } else if (record instanceof Position) {
            positionTable.deleteRecord(record);
        }
    }

    /**
     * Runs the ship-position join with queryStr appended as raw WHERE text and feeds each result
     * row to ShipList.add. SQL errors are logged and whatever was collected is returned, so an
     * empty list can mean either no match or a failed query.
     */
    public ShipList query(final String queryStr) {
        final ShipList shipList = new ShipList();
        try (final Statement queryStatement = dbConnect.createStatement()) {
            String query = strGetShipsWhere + queryStr;
            // Null or empty conditions cut the text at the last " WHERE", giving the plain join of
            // all ships with all their positions.
            if(queryStr == null || queryStr.isEmpty()) {
                query = strGetShipsWhere.substring(0, strGetShipsWhere.lastIndexOf(" WHERE"));
            }
            SystemUtils.LOG.info("AIS query: "+query);

            // The timing covers both executing the query and reading every row.
            final StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            final ResultSet results = queryStatement.executeQuery(query);
            while(results.next()){
                shipList.add(results);
            }
            stopWatch.stop();
            SystemUtils.LOG.info("AIS query time: " + stopWatch.getTimeDiffString());
        } catch (SQLException e) {
            SystemUtils.LOG.severe("Unable to query db: " + e.getMessage());
        }
        SystemUtils.LOG.info("AIS query: " + shipList.size() + " results");
        return shipList;
    }

    /**
     * Returns the cache object itself, not a copy, so changes made by callers affect what addShip
     * sees.
     */
    public ShipList getShipList() {
        return shipCache;
    }

    /**
     * Reads straight from the POSITION table by MMSI, bypassing the ship cache.
     */
    public Position[] getPositions(final int mmsi) {
        return positionTable.getPositions(mmsi);
    }

    public Position[] getAllPositions() {
        return positionTable.getAllRecords();
    }

    /**
     * Returns 0 when counting fails, as PositionTable.countNumPositions does.
     */
    public int getNumPositions() {
        return positionTable.countNumPositions();
    }

    /**
     * Prints columns 1 to 8 and, after the "+++" marker, columns 9 to 16 of the current join row;
     * the ResultSet must already be positioned on a row.
     */
    private static void dumpResult(final ResultSet results) throws SQLException {
        int i = 1;
        System.out.println("--------------------");
        System.out.println(results.getInt(i++));
        System.out.println(results.getInt(i++));
        System.out.println(results.getInt(i++));
        System.out.println(results.getString(i++));
        System.out.println(results.getString(i++));
        System.out.println(results.getShort(i++));
        System.out.println(results.getShort(i++));
        System.out.println(results.getShort(i++));
        System.out.println("+++");
        System.out.println(results.getInt(i++));
        System.out.println(results.getInt(i++));
        System.out.println(results.getDouble(i++));
        System.out.println(results.getFloat(i++));
        System.out.println(results.getFloat(i++));
        System.out.println(results.getShort(i++));
        System.out.println(results.getShort(i++));
        System.out.println(results.getShort(i++));
        System.out.println("====================");
    }
}
