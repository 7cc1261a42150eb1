/*
 * Predicts where each ship of a ShipList is at three times (image start, image end and one chosen
 * time) from its timestamped AIS positions, and keeps the results keyed by MMSI.
 * buildPredictionForTime binary-searches the positions, which must be in ascending time order, for
 * the pair around the time. It then interpolates the location along the great circle with interp
 * and getDistanceKM, and speed and heading linearly. Times outside the recorded track give null
 * rather than an extrapolation.
 */
package array.rstb.ocean.ais;

import array.rstb.ocean.ais.datamodel.Position;
import array.rstb.ocean.ais.datamodel.Ship;
import array.rstb.ocean.ais.datamodel.ShipList;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.util.FastMath;
import org.esa.snap.core.datamodel.GeoPos;
import org.esa.snap.core.util.SystemUtils;

public class AISAssociation {

    /**
     * interp divides the distance from getDistanceKM by this same radius, so its exact value
     * cancels out of the interpolation.
     */
    public static final double EARTH_RADIUS_KM = 6371.0087714;

    /**
     * Filled once by the constructor; getPosPredictions hands out this map itself, so changes made
     * by callers show here.
     */
    private Map<Integer, Predictions> posPredictions = new HashMap<Integer, Predictions>();

    /**
     * A later ship with the same MMSI overwrites an earlier entry, and a ship whose processing
     * throws IOException maps to null, so a present key can still hold no predictions.
     */
    public AISAssociation(ShipList shipList, double startTime, double endTime, double time) {

        final List<Ship> listOfShips = shipList.getShipsAsList();

        for (Ship ship : listOfShips) {

            try {

                Prediction imageStart = buildPredictionForTime(ship.getPositions(), startTime);
                Prediction imageEnd = buildPredictionForTime(ship.getPositions(), endTime);
                Prediction linearPrediction = buildPredictionForTime(ship.getPositions(), time);

                posPredictions.put(ship.getMMSI(), new Predictions(imageStart, imageEnd, linearPrediction));

            } catch (IOException e) {
                posPredictions.put(ship.getMMSI(), null);
            }
        }
    }

    public Map<Integer, Predictions> getPosPredictions() {
        return posPredictions;
    }

    public static Prediction buildPredictionForTime(Position[] positions, double time) {

        Prediction linearPrediction = null;
        // Needs at least two positions and a time within the first and last timestamps, inclusive;
        // otherwise only the single-position case below can give a result.
        if (positions.length >= 2 &&
                time >= positions[0].getTimeMJD() &&
                time <= positions[positions.length-1].getTimeMJD()) {

            // For positions at times 10, 20 and 30 and a time of 25, the search returns 1, so pos1
            // is at 20 and pos2 at 30.
            final int idx = binarySearch(positions, time);
            // The last index is reached only by an exact match, which needs no following position.
            if (idx >= 0) {
                final Position pos1 = positions[idx];
                final Position pos2 = positions[Math.min(idx + 1, positions.length - 1)];

                if (pos1.getTimeMJD() == time) {

                    linearPrediction =
                            new Prediction(pos1.getGeoPos(), pos1.getSpeedOnGround(), pos1.getHeading());

                } else if (pos1.getTimeMJD() >= time||pos2.getTimeMJD()<=time ) {

                    // With ascending positions the search leaves pos1 before the time and pos2
                    // after it, so only unordered input reaches this branch, which yields null.
                    SystemUtils.LOG.severe("AISAssociation ERROR time = " + time + " outside [" + pos1.getTimeMJD() + ", " + pos2.getTimeMJD() + ']');

                } else {

                    if (pos1.getGeoPos().isValid() && pos2.getGeoPos().isValid()) {
                        // Identical endpoints give zero angular distance, which interp would
                        // divide by, so the first sample is reused instead.
                        if (pos1.getGeoPos().equals(pos2.getGeoPos())) {

                            linearPrediction =
                                    new Prediction(pos1.getGeoPos(), pos1.getSpeedOnGround(), pos1.getHeading());
                        } else {

                            final double latlon[] = new double[2];
                            // interp rejects any longitude beyond 180 degrees either way with NaN,
                            // so both ends are brought into range first.
                            pos1.getGeoPos().normalize();
                            pos2.getGeoPos().normalize();
                            interp(pos1.getTimeMJD(), pos2.getTimeMJD(), time,
                                    pos1.getGeoPos().getLat(), pos1.getGeoPos().getLon(),
                                    pos2.getGeoPos().getLat(), pos2.getGeoPos().getLon(), latlon);
                            final GeoPos geoPos = new GeoPos(latlon[0], latlon[1]);
                            // An invalid result, such as the NaN pair interp writes for rejected
                            // input, leaves the prediction null.
                            if (geoPos.isValid()) {
                                geoPos.normalize();

                                // pct is the elapsed fraction of the interval: with pos1 at 10,
                                // pos2 at 30 and a time of 25 it is 0.75, so speeds of 8 and 12
                                // give 11.
                                double pct = (time - pos1.getTimeMJD()) / (pos2.getTimeMJD() - pos1.getTimeMJD());

                                double avgSpeed = pos1.getSpeedOnGround() + (pos2.getSpeedOnGround() - pos1.getSpeedOnGround()) * pct;
                                double avgHeading = pos1.getHeading() + (pos2.getHeading() - pos1.getHeading()) * pct;

                                linearPrediction = new Prediction(geoPos, (float)avgSpeed, (float)avgHeading);
                            }
                        }
                    }
                }
            } else {
                SystemUtils.LOG.severe("AISAssociation.buildPredictionsForOneShip ERROR idx = " + idx + " positions.length = " + positions.length);
            }

        } else if (positions.length == 1 && Math.abs(time-positions[0].getTimeMJD()) < 0.05) {
            // A lone position is used unchanged when it lies within 0.05 time units of the
            // request; every other case returns null.
            linearPrediction =
                    new Prediction(positions[0].getGeoPos(), positions[0].getSpeedOnGround(), positions[0].getHeading());
        }
        return linearPrediction;
    }

    /**
     * Returns the index of an exact time match, or else high, the index of the last position
     * earlier than the time: for times 10, 20, 30 and a time of 25 the loop ends with low 2 and
     * high 1.
     */
    private static int binarySearch(Position[] positions, double time) {
        int low = 0;
        int high = positions.length - 1;

        while (high >= low) {
            int middle = (low + high) / 2;

            final double middleTime = positions[middle].getTimeMJD();
            if (middleTime == time) {
                return middle;
            }
            else if (middleTime < time) {
                low = middle + 1;
            }
            else if (middleTime > time) {
                high = middle - 1;
            }
        }
        return high;
    }

    /**
     * Spherical interpolation
     *
     * @param t1 the time instance before
     * @param t2 the time instance after
     * @param t the time instance in between
     * @param latDeg1 the latitude of the point before
     * @param lonDeg1 the longitude of the point before
     * @param latDeg2 the latitude of the point after
     * @param lonDeg2 the longitude of the point after
     * @param latlonDeg the interpolated latitude, longitude position
     */
    private static void interp(double t1, double t2, double t, double latDeg1, double lonDeg1, double latDeg2, double lonDeg2, double[] latlonDeg) {

        // Rejected input (non-increasing times, t outside t1 to t2, or latitudes or longitudes out
        // of range) yields a NaN pair.
        if (!(t2 <= t1 || t < t1 || t > t2 ||
                (Math.abs(latDeg1) > 90.0) || (Math.abs(latDeg2) > 90.0) || (Math.abs(lonDeg1) > 180.0) || (Math.abs(lonDeg2) > 180.0))) {

            final double DEG_TO_RAD = Math.PI / 180.0;

            final double lat1 = latDeg1 * DEG_TO_RAD;
            final double lon1 = lonDeg1 * DEG_TO_RAD;
            final double lat2 = latDeg2 * DEG_TO_RAD;
            final double lon2 = lonDeg2 * DEG_TO_RAD;

            final double f = (t - t1) / (t2 - t1);

            // Angular distance in radians
            final double delta = getDistanceKM(latDeg1, lonDeg1, latDeg2, lonDeg2) / EARTH_RADIUS_KM;

            // Spherical linear weights: an f of 0 gives a = 1 and b = 0, the first point, and an f
            // of 0.5 gives equal weights, the great-circle midpoint. Equal points make sin(delta)
            // zero, which is why the caller handles them separately.
            final double a = FastMath.sin((1.0 - f) * delta) / FastMath.sin(delta);
            final double b = FastMath.sin(f * delta) / FastMath.sin(delta);

            // Both points become unit vectors in Cartesian space and are blended with these
            // weights, then turned back into latitude and longitude below.
            final double x = a * FastMath.cos(lat1) * FastMath.cos(lon1) + b * FastMath.cos(lat2) * FastMath.cos(lon2);
            final double y = a * FastMath.cos(lat1) * FastMath.sin(lon1) + b * FastMath.cos(lat2) * FastMath.sin(lon2);
            final double z = a * FastMath.sin(lat1) + b * FastMath.sin(lat2);

            latlonDeg[0] = Math.atan2(z, Math.sqrt(x * x + y * y)) * (180.0 / Math.PI);
            latlonDeg[1] = Math.atan2(y, x) * (180.0 / Math.PI);
        } else {
            latlonDeg[0] = Double.NaN;
            latlonDeg[1] = Double.NaN;
        }
    }

    /**
     * Haversine great-circle distance on a sphere of EARTH_RADIUS_KM; two points one degree apart
     * on the equator come out about 111.2 km apart.
     */
    private static double getDistanceKM(double latDeg1, double lonDeg1, double latDeg2, double lonDeg2) {

        final double DEG_TO_RAD = Math.PI / 180.0;

        final double deltaLat = (latDeg2 - latDeg1) * DEG_TO_RAD;
        final double deltaLon = (lonDeg2 - lonDeg1) * DEG_TO_RAD;

        final double lat1 = latDeg1 * DEG_TO_RAD;
        final double lat2 = latDeg2 * DEG_TO_RAD;

        final double a = sq(FastMath.sin(deltaLat / 2)) +
                FastMath.cos(lat1) * FastMath.cos(lat2) *
                        sq(FastMath.sin(deltaLon / 2));

        final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return EARTH_RADIUS_KM * c;
    }

    private static double sq(double a) {
        return a*a;
    }

    /**
     * Holds the three predictions for one ship; any of them is null when its time lies outside the
     * ship's track.
     */
    public static class Predictions {
        public Prediction imageStart;
        public Prediction imageEnd;
        public Prediction linearPosition;

        public Predictions(Prediction start, Prediction end, Prediction linear) {
            imageStart = start;
            imageEnd = end;
            linearPosition = linear;
        }
    }

    public static class Prediction {

        public final GeoPos geoPos;
        public final float speed;
        public final float heading;

        public Prediction(GeoPos geoPos, float speed, float heading) {
            this.geoPos = geoPos;
            this.speed = speed;
            this.heading = heading;
        }
    }
}
