package array.rstb.ocean.ais.io.aisdecoder;

/**
 * Reads fields from an AIS payload: each character carries six bits, most significant first.
 */
public class Sixbit {

    private final String payload;
    private final int numBits;

    public Sixbit(String payload, int fillBits) {
        this.payload = payload;
        // Fill bits pad the last character and carry no data. For example, 28 characters with 0
        // fill give 168 bits.
        this.numBits = payload.length() * 6 - fillBits;
    }

    /**
     * The unsigned value of length bits from bit start on.
     */
    public long get(int start, int length) {
        // A read past the last data bit throws instead of returning fill bits.
        if (start + length > numBits) {
            throw new IllegalArgumentException("Payload of " + numBits + " bits ends before bit " + (start + length));
        }
        long value = 0;
        for (int bit = start; bit < start + length; bit++) {
            // bit / 6 picks the character and 5 - bit % 6 its bit, most significant first. length
            // must stay at most 63.
            value = (value << 1) | ((charValue(payload.charAt(bit / 6)) >> (5 - bit % 6)) & 1);
        }
        return value;
    }

    /**
     * The two's complement value of length bits from bit start on.
     */
    public long getSigned(int start, int length) {
        final long value = get(start, length);
        // For example, length 8 and 255 give 255 - 256 = -1.
        return value >= 1L << (length - 1) ? value - (1L << length) : value;
    }

    /**
     * Six-bit text of numChars characters, without the '@' padding and trailing spaces.
     */
    public String getString(int start, int numChars) {
        final StringBuilder str = new StringBuilder(numChars);
        for (int i = 0; i < numChars; i++) {
            final int c = (int) get(start + i * 6, 6);
            // Values 0-31 become '@' to '_' and 32-63 stay ' ' to '?'. For example, 1 gives 'A'.
            str.append((char) (c < 32 ? c + 64 : c));
        }
        // Value 0 ('@') ends the text, even before numChars.
        final int end = str.indexOf("@");
        return (end < 0 ? str.toString() : str.substring(0, end)).trim();
    }

    /**
     * Undoes the payload armouring: '0' to 'W' give 0 to 39, '`' to 'w' give 40 to 63.
     */
    private static int charValue(char c) {
        // For example, '0' (48) gives 0, '`' (96) gives 48 - 8 = 40 and 'w' (119) gives 63.
        int value = c - 48;
        if (value > 40) {
            value -= 8;
        }
        if (value < 0 || value > 63) {
            throw new IllegalArgumentException("Not a six-bit character: " + c);
        }
        return value;
    }
}
