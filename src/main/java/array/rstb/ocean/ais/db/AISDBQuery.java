/*
 * Collects optional ship and position filters through setters and turns them into the WHERE text
 * that AISDB.query appends to its ship-position join. Each non-null, non-empty filter adds one
 * condition after SQLUtils.addAND, so unset filters drop out and a query with none set returns
 * every ship row. getShips is a separate shortcut that uses only its two dates and ignores the
 * stored filters.
 */
package array.rstb.ocean.ais.db;

import array.rstb.ocean.ais.datamodel.AISConstants;
import array.rstb.ocean.ais.datamodel.GeoPosUtils;
import array.rstb.ocean.ais.datamodel.ShipList;

import java.awt.geom.Rectangle2D;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.esa.snap.core.datamodel.GeoPos;
import org.esa.snap.core.datamodel.ProductData;
import org.esa.snap.core.util.Debug;
import org.esa.snap.engine_utilities.db.SQLUtils;

public class AISDBQuery {

    private final AISDB aisDB;
    private GeoPos[] selectionBox;
    private Rectangle2D.Double selectionRectangle;

    private String mmsi;
    private String callSign;
    private String shipName;
    private String shipClass;
    private AISConstants.ShipTypeRange shipTypeRange;
    private ProductData.UTC startDate;
    private ProductData.UTC endDate;
    private Short threatLevel;

    public AISDBQuery(final AISDB aisDB) {
        this.aisDB = aisDB;
    }

    /**
     * Both bounds are exclusive and compared as Modified Julian Dates; a position exactly at
     * startDate is not returned.
     */
    public ShipList getShips(final ProductData.UTC startDate, final ProductData.UTC endDate) {
        final String queryStr =
                "P." + PositionTable.TIME + " > " + startDate.getMJD() + " AND P." +
                PositionTable.TIME + " < " + endDate.getMJD();

        return aisDB.query(queryStr);
    }

    // doubles single quotes so user text stays inside the SQL string literal
    private static String escapeSQL(final String value) {
        return value.replace("'", "''");
    }

    /**
     * Text filters are quoted after escapeSQL; MMSI is a prefix match on its text form, so "3160"
     * matches 316012345, while call sign, name and class match anywhere in the value.
     */
    public ShipList queryDatabase() throws SQLException {
        final StringBuilder queryStr = new StringBuilder(1000);
        if (mmsi != null && !mmsi.isEmpty()) {
            SQLUtils.addAND(queryStr);
            queryStr.append("(CAST(S.MMSI AS CHAR(20)) LIKE '"+ escapeSQL(mmsi) +"%')");
        }
        if (callSign != null && !callSign.isEmpty()) {
            SQLUtils.addAND(queryStr);
            queryStr.append("( S.CALLSIGN LIKE '%"+ escapeSQL(callSign) +"%' )");
        }
        if (shipName != null && !shipName.isEmpty()) {
            SQLUtils.addAND(queryStr);
            queryStr.append("( S.SHIPNAME LIKE '%"+ escapeSQL(shipName) +"%' )");
        }
        if (shipClass != null && !shipClass.isEmpty()) {
            SQLUtils.addAND(queryStr);
            queryStr.append("( S.CLASS LIKE '%"+ escapeSQL(shipClass) +"%' )");
        }
        // Ship type bounds are inclusive, e.g. a range of 70 to 79 keeps both 70 and 79.
        if (shipTypeRange != null) {
            SQLUtils.addAND(queryStr);
            queryStr.append("( S." + ShipTable.SHIPTYPE + " >= " + shipTypeRange.start +
                                    " AND S."+ ShipTable.SHIPTYPE +" <= "+ shipTypeRange.end +" )");
        }
        // A threat level of 0 is treated like null and adds no condition.
        if (threatLevel != null && threatLevel != 0) {
            SQLUtils.addAND(queryStr);
            queryStr.append("( S.THREATLEVEL = " + threatLevel + " )");
        }

        // Date bounds here are strict, as in getShips; either date may be null to leave that side
        // open.
        if (startDate != null) {
            SQLUtils.addAND(queryStr);
            queryStr.append("P." + PositionTable.TIME + " > " + startDate.getMJD());
        }
        if (endDate != null) {
            SQLUtils.addAND(queryStr);
            queryStr.append("P." + PositionTable.TIME + " < " + endDate.getMJD());
        }

        // Compares against latitude and longitude as stored, shifted by +90 and +180, using the
        // shifted box from setSelectionRect; x and width are read as the latitude span, y and
        // height as longitude, with strict bounds.
        if (selectionRectangle != null) {
            SQLUtils.addAND(queryStr);
            queryStr.append("( P." + PositionTable.LAT + " > " + selectionRectangle.x +
                    " AND P." + PositionTable.LNG + " > " + selectionRectangle.y +
                    " AND P." + PositionTable.LAT + " < " + (selectionRectangle.x + selectionRectangle.width) +
                    " AND P." + PositionTable.LNG + " < " + (selectionRectangle.y + selectionRectangle.height) +
                    " )");
        }
        Debug.trace("Query=" + queryStr);
        return aisDB.query(queryStr.toString());
    }

    public void setMMSI(final String mmsi) {
        this.mmsi = mmsi;
    }

    public void setCallSign(final String callSign) {
        this.callSign = callSign;
    }

    public void setShipName(final String shipName) {
        this.shipName = shipName;
    }

    public void setShipClass(final String shipClass) {
        this.shipClass = shipClass;
    }

    public void setShipTypeRange(final AISConstants.ShipTypeRange shipTypeRange) {
        this.shipTypeRange = shipTypeRange;
    }

    public void setDates(final ProductData.UTC startDate, final ProductData.UTC endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public void setThreatLevel(final Short threatLevel) {
        this.threatLevel = threatLevel;
    }

    /**
     * Shifts each corner the same way PositionTable stores coordinates, e.g. latitude -10 becomes
     * 80 and longitude -70 becomes 110, so the box compares directly with stored values. A box of
     * zero width, such as a single point, clears the spatial filter instead.
     */
    public void setSelectionRect(final GeoPos[] selectionBox) {
        final List<GeoPos> selection = new ArrayList<>(selectionBox.length);
        for (final GeoPos geoPos : selectionBox) {
            selection.add(new GeoPos(geoPos.lat + 90.0, geoPos.lon + 180.0));
        }
        this.selectionBox = selection.toArray(new GeoPos[selection.size()]);
        selectionRectangle = GeoPosUtils.getBoundingRect(this.selectionBox);
        if (selectionRectangle.width == 0) {
            this.selectionBox = null;
            selectionRectangle = null;
        }
    }

}
