/*
 * Aid-to-navigation record, either read from a database row or built empty and filled by setters.
 * The row constructor expects nine columns in order: id, MMSI, MJD time, stored latitude, stored
 * longitude, name, type, width and length. It shifts the stored coordinates back by 90 and 180
 * degrees. copy merges the descriptive fields from another record into this one and marks it
 * modified, leaving id, MMSI, time and position as they were.
 */
package array.rstb.ocean.ais.datamodel;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.esa.snap.core.datamodel.GeoPos;
import org.esa.snap.core.datamodel.ProductData;

public class AtoN extends AISRecord {

    private double timeMJD;
    private GeoPos geoPos;
    private String atonName;
    private short atonType;
    private short width;
    private short length;

    public AtoN() {
        this.modified = true;
    }

    /**
     * Columns are read by position, so a query that returns them in another order fills the wrong
     * fields. The record is marked unmodified because it mirrors a stored row.
     */
    public AtoN(ResultSet results) throws SQLException {
        this.id = results.getInt(1);
        this.mmsi = results.getInt(2);
        this.timeMJD = results.getDouble(3);
        this.geoPos = denomalize(results.getFloat(4), results.getFloat(5));
        this.atonName = results.getString(6);
        this.atonType = results.getShort(7);
        this.width = results.getShort(8);
        this.length = results.getShort(9);
        this.modified = false;
    }

    public void copy(AtoN newAtoN) {
        this.atonName = newAtoN.getAtoNName();
        this.atonType = newAtoN.getAtoNType();
        this.width = newAtoN.getWidth();
        this.length = newAtoN.getLength();
        this.modified = true;
    }

    /**
     * Example: stored (135.5, 100.0) becomes latitude 45.5, longitude -80.0.
     */
    private static GeoPos denomalize(float lat, float lon) {
        // shift stored lat/lon back by 90 and 180 degrees
        return new GeoPos(lat - 90.0f, lon - 180.0f);
    }

    public double getTimeMJD() {
        return timeMJD;
    }

    public void setTime(ProductData.UTC time) {
        this.timeMJD = time.getMJD();
    }

    public void setTimeMJD(double timeMJD) {
        this.timeMJD = timeMJD;
    }

    public GeoPos getGeoPos() {
        return geoPos;
    }

    public void setGeoPos(GeoPos geoPos) {
        this.geoPos = geoPos;
    }

    /**
     * Takes coordinates in the shifted stored form, not plain degrees; use the GeoPos overload for
     * ordinary degrees.
     */
    public void setGeoPos(float lat, float lon) {
        this.geoPos = denomalize(lat, lon);
    }

    public String getAtoNName() {
        return atonName;
    }

    public void setAtoNName(String atonName) {
        this.atonName = atonName;
    }

    public short getAtoNType() {
        return atonType;
    }

    public void setAtoNType(short atonType) {
        this.atonType = atonType;
    }

    public short getWidth() {
        return width;
    }

    public void setWidth(short width) {
        this.width = width;
    }

    public short getLength() {
        return length;
    }

    public void setLength(short length) {
        this.length = length;
    }

    /**
     * Sums bow and stern when both are nonzero, and uses stern alone when only stern is nonzero.
     * Otherwise, including a lone bow, the length stays unchanged. Example: bow 20 and stern 15
     * give 35. The sum is cast to short, so totals above 32767 wrap.
     */
    public void setLength(Integer bow, Integer stern) {
        if (bow != null && bow != 0 && stern != null && stern != 0) {
            this.length = (short) (bow + stern);
        } else if (stern != null && stern != 0) {
            this.length = stern.shortValue();
        }
    }

    /**
     * Same rule as setLength, with port in the bow role and starboard in the stern role; example:
     * port 3 and starboard 0 leave the width unchanged.
     */
    public void setWidth(Integer port, Integer starboard) {
        if (port != null && port != 0 && starboard != null && starboard != 0) {
            this.width = (short) (port + starboard);
        } else if (starboard != null && starboard != 0) {
            this.width = starboard.shortValue();
        }
    }
}
