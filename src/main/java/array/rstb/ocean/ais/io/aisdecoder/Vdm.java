package array.rstb.ocean.ais.io.aisdecoder;

/**
 * Collects the six-bit payload of an !xxVDM or !xxVDO sentence, or of its fragments added in
 * order, such as "!AIVDM,1,1,,B,15M67FC000G?ufbE`FepT@3n00Sa,0*5C".
 */
public class Vdm {

    private final StringBuilder payload = new StringBuilder();
    private int fillBits;

    /**
     * Anything after the checksum, such as a trailing time, is ignored.
     */
    public void add(String sentence) {
        // Field 5 holds the payload and field 6 the fill bits followed by "*checksum".
        final String[] fields = sentence.split(",");
        if (fields.length < 7 || !fields[0].startsWith("!")) {
            throw new IllegalArgumentException("Not an AIS sentence: " + sentence);
        }
        // Fragments are appended as given, so they must arrive in order.
        payload.append(fields[5]);
        // Only the digit before '*' is read. The last fragment added sets the fill bits for the
        // whole payload.
        fillBits = Integer.parseInt(fields[6].substring(0, 1));
    }

    public int msgid() {
        // This builds a new Sixbit on each call. An empty payload throws.
        return (int) sixbit().get(0, 6);
    }

    public Sixbit sixbit() {
        return new Sixbit(payload.toString(), fillBits);
    }
}
