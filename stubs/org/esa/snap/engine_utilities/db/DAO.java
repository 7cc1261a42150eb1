package org.esa.snap.engine_utilities.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Stand-in for the host platform's data access object: opens, or creates, an embedded Derby
 * database through JDBC. Derby keeps it in the folder named by its own setting derby.system.home.
 */
public abstract class DAO {

    private final String dbName;
    private final Properties properties;
    protected Connection dbConnect;
    private SQLException lastSQLException;

    protected DAO(String dbName, Properties properties) {
        this.dbName = dbName;
        this.properties = properties;
    }

    /**
     * Creates the tables where the table named by db.schema and db.table does not exist yet, else
     * validates them, then prepares the statements. A failure is kept for getLastSQLException.
     */
    public boolean connect() {
        try {
            Class.forName(properties.getProperty("derby.driver"));
            dbConnect = DriverManager.getConnection(properties.getProperty("derby.url") + dbName + ";create=true",
                                                    properties);
            try (ResultSet tables = dbConnect.getMetaData().getTables(null, properties.getProperty("db.schema"),
                                                                      properties.getProperty("db.table"), null)) {
                if (tables.next()) {
                    validateTables(dbConnect);
                } else {
                    createTables(dbConnect);
                }
            }
            prepareStatements();
            return true;
        } catch (ClassNotFoundException e) {
            lastSQLException = new SQLException("Database driver not found: " + e.getMessage(), e);
        } catch (SQLException e) {
            lastSQLException = e;
        }
        return false;
    }

    public void disconnect() {
        try {
            if (dbConnect != null) {
                dbConnect.close();
            }
        } catch (SQLException e) {
            lastSQLException = e;
        }
        dbConnect = null;
    }

    public SQLException getLastSQLException() {
        return lastSQLException;
    }

    protected abstract boolean createTables(Connection connection) throws SQLException;

    protected abstract void validateTables(Connection connection) throws SQLException;

    protected abstract void prepareStatements() throws SQLException;
}
