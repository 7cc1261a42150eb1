package org.esa.snap.engine_utilities.db;

/**
 * Stand-in for the host platform's SQL utilities: joins query conditions.
 */
public class SQLUtils {

    private SQLUtils() {
    }

    /**
     * Appends " AND " unless the query is still empty.
     */
    public static void addAND(StringBuilder queryStr) {
        if (queryStr.length() > 0) {
            queryStr.append(" AND ");
        }
    }
}
