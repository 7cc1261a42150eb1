/*
 * Checks NMEAParser directly: decoding the exactEarth form of type 1 to 3 reports into positions,
 * and reading the time after the checksum in three forms.
 */
package array.rstb.ocean.ais;

import array.rstb.ocean.ais.datamodel.Position;
import array.rstb.ocean.ais.io.NMEAParser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class NMEAParserTest {

    private static final long T0 = 1363497742L;
    private final NMEAParser parser = new NMEAParser(null);

    @Test
    public void decodePositionsWithOwnDecoder() {
        for (int type = 1; type <= 3; type++) {
            final String line = NMEALines.trailingTime(
                    NMEALines.position(type, 211000900 + type, -33.9, 151.2, 12.3, 45.6, 44), T0);

            final Position pos = (Position) parser.decode(NMEAParser.getExactEarthFormat(line));

            assertEquals(211000900 + type, pos.getMMSI());
            assertEquals(-33.9, pos.getGeoPos().getLat(), 1e-6);
            assertEquals(151.2, pos.getGeoPos().getLon(), 1e-6);
            // Course 45.6 and speed 12.3 are expected back in whole units, as 45 and 12.
            assertEquals(45, pos.getCourse());
            assertEquals(44, pos.getHeading());
            assertEquals(12, pos.getSpeedOnGround());
            assertEquals(TestFiles.utc(T0).getMJD(), pos.getTimeMJD(), 1e-8);
        }
        final String shipData = NMEALines.shipData(211000904, 1, "D", "N", 70, 1, 1, 1, 1)[0];
        // The first fragment of a type 5 message, on its own, decodes to null.
        assertNull(parser.decode(NMEAParser.getExactEarthFormat(NMEALines.trailingTime(shipData, T0))));
    }

    @Test
    public void timeAfterTheChecksumInEachForm() {
        final String sentence = NMEALines.position(1, 211000951, 54.5, 10.25, 10, 90, 90);
        // The three forms are a tag after the checksum, a bare time, and an extra field before the
        // time; each must give the same time, T0.
        for (String line : new String[]{sentence + ",c:" + T0 + "*20", sentence + "," + T0, sentence + ",x1," + T0}) {
            final Position pos = (Position) parser.parse(line);
            assertEquals(line, TestFiles.utc(T0).getMJD(), pos.getTimeMJD(), 1e-8);
        }
    }
}
