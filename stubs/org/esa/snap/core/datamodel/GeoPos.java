/*
 * Holds a latitude and longitude in degrees; normalize wraps the longitude, so 190 becomes -170.
 */
package org.esa.snap.core.datamodel;

/**
 * Stand-in for the host platform's geographical position: latitude and longitude in degrees.
 */
public class GeoPos {

    public double lat;
    public double lon;

    public GeoPos(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public boolean isValid() {
        return !Double.isNaN(lat) && !Double.isNaN(lon);
    }

    /**
     * Brings the longitude into -180..180 in place.
     */
    public void normalize() {
        lon = (lon + 180.0) % 360.0;
        if (lon < 0.0) {
            lon += 360.0;
        }
        lon -= 180.0;
    }

    public String getLatString() {
        return toDegreeString(lat, 'N', 'S');
    }

    public String getLonString() {
        return toDegreeString(lon, 'E', 'W');
    }

    /**
     * For example 45.5 gives 45°30'0" N.
     */
    private static String toDegreeString(double value, char positive, char negative) {
        final long seconds = Math.round(Math.abs(value) * 3600.0);
        return (seconds / 3600) + "°" + (seconds / 60 % 60) + "'" + (seconds % 60) + "\" " +
                (value < 0.0 ? negative : positive);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GeoPos)) {
            return false;
        }
        final GeoPos other = (GeoPos) obj;
        return Double.compare(lat, other.lat) == 0 && Double.compare(lon, other.lon) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(lat) * 31 + Double.hashCode(lon);
    }
}
