/*
 * Holds only the UTC type, as one double of days; create adds microseconds as a fraction of a
 * millisecond, so 500 of them add half a millisecond.
 */
package org.esa.snap.core.datamodel;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the host platform's product data: only its UTC time type.
 */
public class ProductData {

    private ProductData() {
    }

    /**
     * A UTC time held as a modified Julian date: days since 2000-01-01 00:00 UTC.
     */
    public static class UTC {

        private static final long MILLIS_2000 = 946684800000L;
        private static final double MILLIS_PER_DAY = 86400000.0;

        private final double mjd;

        public UTC(double mjd) {
            this.mjd = mjd;
        }

        public static UTC create(Date date, long microseconds) {
            return new UTC((date.getTime() - MILLIS_2000 + microseconds / 1000.0) / MILLIS_PER_DAY);
        }

        public static UTC parse(String text, DateFormat format) throws ParseException {
            return create(format.parse(text), 0);
        }

        public static DateFormat createDateFormat(String pattern) {
            final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }

        public double getMJD() {
            return mjd;
        }

        public String format() {
            return createDateFormat("dd-MMM-yyyy HH:mm:ss.SSS")
                    .format(new Date(Math.round(mjd * MILLIS_PER_DAY) + MILLIS_2000));
        }
    }
}
