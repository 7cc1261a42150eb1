package array.rstb.ocean.ais.io.aisdecoder;

/**
 * Static data report class B (message 24). Part A carries the name; part B the ship type, call
 * sign and dimensions. What a part does not carry reads as null.
 */
public class Message24 extends Messages {

    private String name;
    private Integer shipType;
    private String callsign;
    private Integer dimBow;
    private Integer dimStern;
    private Integer dimPort;
    private Integer dimStarboard;

    @Override
    public void parse(Sixbit sixbit) {
        super.parse(sixbit);
        // Bits 38-39 hold the part number. 0 is part A, and any other value is read as part B.
        if (sixbit.get(38, 2) == 0) {
            name = sixbit.getString(40, 20);
        } else {
            shipType = (int) sixbit.get(40, 8);
            // Bits 48-89 are not read. The call sign is seven six-bit characters from bit 90.
            callsign = sixbit.getString(90, 7);
            // These four fields end at bit 162, so a shorter part B payload makes Sixbit throw.
            dimBow = (int) sixbit.get(132, 9);
            dimStern = (int) sixbit.get(141, 9);
            dimPort = (int) sixbit.get(150, 6);
            dimStarboard = (int) sixbit.get(156, 6);
        }
    }

    public String name() {
        return name;
    }

    public Integer ship_type() {
        return shipType;
    }

    public String callsign() {
        return callsign;
    }

    public Integer dim_bow() {
        return dimBow;
    }

    public Integer dim_stern() {
        return dimStern;
    }

    public Integer dim_port() {
        return dimPort;
    }

    public Integer dim_starboard() {
        return dimStarboard;
    }
}
