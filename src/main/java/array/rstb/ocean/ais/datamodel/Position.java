/*
 * AIS position report holding time in MJD, location, course, heading and speed over ground. It is
 * built either from an eight-column row or empty with setters. The row columns are id, MMSI, time,
 * stored latitude, stored longitude, course, heading and speed, and the coordinates are shifted
 * back by 90 and 180 degrees. The row form is marked unmodified and the empty form modified.
 */
package array.rstb.ocean.ais.datamodel;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.esa.snap.core.datamodel.GeoPos;
import org.esa.snap.core.datamodel.ProductData;

/**
 * Position report of a ship.
 */
public class Position extends AISRecord {

    // time is the time in MJD
    private double timeMJD;
    private GeoPos geoPos;
    private short course;
    private short heading;
    private short speedOnGround;

    public Position() {
        this.modified = true;
    }

    public Position(ResultSet results) throws SQLException {
        this.id = results.getInt(1);
        this.mmsi = results.getInt(2);
        this.timeMJD = results.getDouble(3);
        // Columns four and five hold the shifted form, so they must pass through denomalize before
        // use.
        this.geoPos = denomalize(results.getFloat(4), results.getFloat(5));
        this.course = results.getShort(6);
        this.heading = results.getShort(7);
        this.speedOnGround = results.getShort(8);
        this.modified = false;
    }

    /**
     * Example: stored latitude 90 and longitude 180 return 0, 0.
     */
    private static GeoPos denomalize(float lat, float lon) {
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
     * Expects stored-form coordinates; ShipList passes the raw database column values here.
     */
    public void setGeoPos(float lat, float lon) {
        this.geoPos = denomalize(lat, lon);
    }   

    public short getCourse() {
        return course;
    }

    public void setCourse(short course) {
        this.course = course;
    }

    public short getHeading() {
        return heading;
    }

    public void setHeading(short heading) {
        this.heading = heading;
    }

    public short getSpeedOnGround() {
        return speedOnGround;
    }

    public void setSpeedOnGround(short speedOnGround) {
        this.speedOnGround = speedOnGround;
    }

    @Override
    public String toString() {        
        // Rebuilds a UTC from the MJD value to print a formatted date. geoPos must be set,
        // otherwise the calls below throw NullPointerException.
        ProductData.UTC time = new ProductData.UTC(timeMJD);
        return timeMJD + " " + time.format() + ' ' + '[' + geoPos.getLatString() +
                ',' + geoPos.getLonString() + ']' + " [" +
                geoPos.getLat() + ", " + geoPos.getLon() + "]";
    }
}
