/*
 * Converts between plain degrees and a shifted form that adds 90 to latitude and 180 to longitude,
 * for single points, GeoPos objects and arrays. It also computes the axis-aligned extent of a set
 * of points. Every conversion returns new GeoPos objects and leaves its input untouched.
 */
package array.rstb.ocean.ais.datamodel;

import java.awt.geom.Rectangle2D;

import org.esa.snap.core.datamodel.GeoPos;

public class GeoPosUtils {

    /**
     * Example: latitude -45, longitude 30 becomes 45, 210, so valid degrees map into 0..180 and
     * 0..360.
     */
    public static GeoPos nomalize(double lat, double lon) {
        return new GeoPos(lat + 90.0, lon + 180.0);
    }

    public static GeoPos denomalize(double lat, double lon) {
        return new GeoPos(lat - 90.0, lon - 180.0);
    }

    public static GeoPos nomalize(GeoPos geoPos) {
        return new GeoPos(geoPos.lat + 90.0, geoPos.lon + 180.0);
    }

    public static GeoPos denomalize(GeoPos geoPos) {
        return new GeoPos(geoPos.lat - 90.0, geoPos.lon - 180.0);        
    }

    public static GeoPos[] nomalize(GeoPos[] geoPositions) {
        GeoPos[] geoList = new GeoPos[geoPositions.length];
        for (int i = 0; i < geoPositions.length; i++) {
            geoList[i] = new GeoPos(geoPositions[i].lat + 90.0, geoPositions[i].lon + 180.0);
        }
        return geoList;
    }

    public static GeoPos[] denomalize(GeoPos[] geoPositions) {
        GeoPos[] geoList = new GeoPos[geoPositions.length];
        for (int i = 0; i < geoPositions.length; i++) {
            geoList[i] = new GeoPos(geoPositions[i].lat - 90.0, geoPositions[i].lon - 180.0);
        }
        return geoList;
    }

    /**
     * Treats latitude as x and longitude as y, so the rectangle's width spans latitude and its
     * height spans longitude. The extremes start at plus and minus Float.MAX_VALUE, so an empty
     * array yields a zero-size rectangle at Float.MAX_VALUE.
     */
    public static Rectangle2D.Double getBoundingRect(GeoPos[] geoPositions) {
        double minX = Float.MAX_VALUE, maxX = - Float.MAX_VALUE;
        double minY = Float.MAX_VALUE, maxY = - Float.MAX_VALUE;
        for (GeoPos pos : geoPositions) {
            double x = pos.getLat();
            double y = pos.getLon();
            if (x < minX) {
                minX = x;
            }
            if (x > maxX) {
                maxX = x;
            }
            if (y < minY) {
                minY = y;
            }
            if (y > maxY) {
                maxY = y;
            }
        }
        // If either axis is flat, both width and height collapse to zero. Example: (10,20) and
        // (10,30) give width 0 and height 0 even though their longitudes differ.
        if (minX >= maxX || minY >= maxY) {
            return new Rectangle2D.Double(minX, minY, 0.0, 0.0); // degenerate extent
        } else {
            return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
        }
    }
}
