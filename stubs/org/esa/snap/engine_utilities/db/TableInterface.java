package org.esa.snap.engine_utilities.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the host platform's table interface: a table of a DAO, and the SQL that builds
 * it. Every table gets a generated integer ID as its first column.
 */
public interface TableInterface {

    void createTable() throws SQLException;

    void validateTable() throws SQLException;

    void prepareStatements() throws SQLException;

    static String createTableString(String table, String[] colNames, String[] colTypes) {
        final StringBuilder str = new StringBuilder("CREATE TABLE " + table +
                " (ID INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1)");
        for (int i = 0; i < colNames.length; i++) {
            str.append(", ").append(colNames[i]).append(' ').append(colTypes[i]);
        }
        return str.append(", PRIMARY KEY (ID))").toString();
    }

    static String createSaveString(String table, String[] colNames) {
        return "INSERT INTO " + table + " (" + String.join(", ", colNames) + ") VALUES (" +
                String.join(", ", java.util.Collections.nCopies(colNames.length, "?")) + ")";
    }

    /**
     * Fails where a column of colNames is missing from the table, given as SCHEMA.TABLE.
     */
    default void validateTable(Connection connection, String table, String[] colNames, String[] colTypes)
            throws SQLException {
        final String[] schemaAndTable = table.split("\\.");
        for (String colName : colNames) {
            try (ResultSet column = connection.getMetaData().getColumns(null, schemaAndTable[0], schemaAndTable[1],
                                                                        colName)) {
                if (!column.next()) {
                    throw new SQLException("Column " + colName + " missing from " + table);
                }
            }
        }
    }
}
