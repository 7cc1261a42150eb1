package array.rstb.ocean.ais.io.aisdecoder;

/**
 * Position report class A (message 1).
 */
public class Message1 extends Messages {

    private double sog;
    private double longitude;
    private double latitude;
    private double cog;
    private int trueHeading;

    @Override
    public void parse(Sixbit sixbit) {
        super.parse(sixbit);
        // Ten bits in tenths of a knot: 1023 gives 102.3.
        sog = sixbit.get(50, 10) / 10.0;
        // Bit 60 is not read. The value is a signed count of 1/10000 minute, so dividing by 600000
        // gives degrees; 108600000 gives 181.
        longitude = sixbit.getSigned(61, 28) / 600000.0;
        // 27 bits, so latitude spans less than longitude.
        latitude = sixbit.getSigned(89, 27) / 600000.0;
        // Tenths of a degree: 3600 gives 360.
        cog = sixbit.get(116, 12) / 10.0;
        trueHeading = (int) sixbit.get(128, 9);
    }

    /**
     * Knots; 102.3 means not available.
     */
    public double sog() {
        return sog;
    }

    /**
     * Degrees; 181 means not available.
     */
    public double longitude() {
        return longitude;
    }

    /**
     * Degrees; 91 means not available.
     */
    public double latitude() {
        return latitude;
    }

    /**
     * Degrees; 360 means not available.
     */
    public double cog() {
        return cog;
    }

    /**
     * Degrees; 511 means not available.
     */
    public int true_heading() {
        return trueHeading;
    }
}
