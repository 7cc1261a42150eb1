/*
 * Each factory method appends fixed-width fields to a fresh bit string, packs that string into
 * payload characters and wraps it with sentence. tagBlock and trailingTime then add a Unix time in
 * one of two forms.
 */
package array.rstb.ocean.ais;

/**
 * Writes AIS sentences for the tests: six-bit payloads of message types 1-3, 5, 19 and 24, with their
 * checksums, as plain, tag-block or trailing-time lines.
 */
class NMEALines {

    private final StringBuilder bits = new StringBuilder();

    /**
     * Writes the low numBits of value, most significant bit first. Because >> keeps the sign,
     * negative numbers come out in two's complement, for example add(-1, 3) gives 111, and any
     * higher bits are dropped.
     */
    private NMEALines add(long value, int numBits) {
        for (int i = numBits - 1; i >= 0; i--) {
            bits.append((value >> i) & 1);
        }
        return this;
    }

    /**
     * Encodes six-bit text: '@' to '_' become 0 to 31, and space to '?' keep their codes 32 to 63,
     * so 'A' gives 1. Shorter text is padded with '@', which is 0, and longer text is cut at
     * numChars.
     */
    private NMEALines add(String text, int numChars) {
        for (int i = 0; i < numChars; i++) {
            final char c = i < text.length() ? text.charAt(i) : '@';
            add(c >= 64 ? c - 64 : c, 6);
        }
        return this;
    }

    /**
     * Takes six bits per character and pads the last group with zeros on the right. Values 0 to 39
     * map to characters from '0' onward, and 40 to 63 map to characters from '`' onward.
     */
    private String payload() {
        final StringBuilder str = new StringBuilder();
        for (int i = 0; i < bits.length(); i += 6) {
            final String six = bits.substring(i, Math.min(i + 6, bits.length()));
            final int value = Integer.parseInt(String.format("%-6s", six).replace(' ', '0'), 2);
            str.append((char) (value < 40 ? value + 48 : value + 56));
        }
        return str.toString();
    }

    /**
     * Counts the zero bits that pad the last character: a 168-bit position report gives 0, and the
     * 424-bit type 5 message gives 2.
     */
    private int fillBits() {
        return (6 - bits.length() % 6) % 6;
    }

    /**
     * Positions are in units of 1/600000 degree, and speed and course are in tenths, so 12.3 gives
     * 123; all other fields are zero.
     */
    static String position(int type, int mmsi, double lat, double lon, double sog, double cog, int heading) {
        final NMEALines m = new NMEALines().add(type, 6).add(0, 2).add(mmsi, 30).add(0, 4).add(0, 8)
                .add(Math.round(sog * 10), 10).add(0, 1).add(Math.round(lon * 600000), 28)
                .add(Math.round(lat * 600000), 27).add(Math.round(cog * 10), 12).add(heading, 9).add(0, 31);
        return sentence(m.payload(), m.fillBits(), 1, 1, "");
    }

    /**
     * Type 5 static data, in two fragments.
     */
    static String[] shipData(int mmsi, int imo, String callSign, String name, int shipType, int bow, int stern,
                             int port, int starboard) {
        final NMEALines m = new NMEALines().add(5, 6).add(0, 2).add(mmsi, 30).add(0, 2).add(imo, 30)
                .add(callSign, 7).add(name, 20).add(shipType, 8).add(bow, 9).add(stern, 9).add(port, 6)
                .add(starboard, 6).add(1, 4).add(0, 20).add(0, 8).add("", 20).add(0, 2);
        final String payload = m.payload();
        // The 424 bits make 71 characters. The first fragment takes 60 of them with no fill bits,
        // the second takes the last 11, and the sequence id 3 ties the two together.
        return new String[]{sentence(payload.substring(0, 60), 0, 2, 1, "3"),
                sentence(payload.substring(60), m.fillBits(), 2, 2, "3")};
    }

    /**
     * Type 19 extended class B position report, with the ship's name and type.
     */
    static String extendedClassB(int mmsi, double lat, double lon, String name, int shipType) {
        final NMEALines m = new NMEALines().add(19, 6).add(0, 2).add(mmsi, 30).add(0, 8).add(0, 10).add(0, 1)
                .add(Math.round(lon * 600000), 28).add(Math.round(lat * 600000), 27).add(3600, 12).add(511, 9)
                .add(60, 6).add(0, 4).add(name, 20).add(shipType, 8).add(0, 30).add(1, 4).add(0, 7);
        return sentence(m.payload(), m.fillBits(), 1, 1, "");
    }

    static String staticPartA(int mmsi, String name) {
        final NMEALines m = new NMEALines().add(24, 6).add(0, 2).add(mmsi, 30).add(0, 2).add(name, 20);
        return sentence(m.payload(), m.fillBits(), 1, 1, "");
    }

    static String staticPartB(int mmsi, int shipType, String callSign, int bow, int stern, int port, int starboard) {
        final NMEALines m = new NMEALines().add(24, 6).add(0, 2).add(mmsi, 30).add(1, 2).add(shipType, 8)
                .add(0, 42).add(callSign, 7).add(bow, 9).add(stern, 9).add(port, 6).add(starboard, 6).add(0, 6);
        return sentence(m.payload(), m.fillBits(), 1, 1, "");
    }

    static String sentence(String payload, int fillBits, int count, int number, String sequence) {
        final String body = "AIVDM," + count + ',' + number + ',' + sequence + ",A," + payload + ',' + fillBits;
        return '!' + body + '*' + checksum(body);
    }

    static String tagBlock(long unixSeconds, String sentence) {
        final String tag = "c:" + unixSeconds;
        return '\\' + tag + '*' + checksum(tag) + '\\' + sentence;
    }

    static String trailingTime(String sentence, long unixSeconds) {
        return sentence + ',' + unixSeconds;
    }

    /**
     * XORs every character of body, which excludes the '!' and '*' around it, and returns the
     * result as two upper-case hex digits.
     */
    private static String checksum(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return String.format("%02X", sum);
    }
}
