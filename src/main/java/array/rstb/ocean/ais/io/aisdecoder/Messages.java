package array.rstb.ocean.ais.io.aisdecoder;

/**
 * The head that every AIS message shares: message id, repeat indicator and MMSI (user id).
 */
public class Messages {

    private int msgid;
    private long userid;

    public void parse(Sixbit sixbit) {
        // Bits 6-7, the repeat indicator, are not read. The MMSI is 30 bits from bit 8.
        msgid = (int) sixbit.get(0, 6);
        userid = sixbit.get(8, 30);
    }

    public int msgid() {
        return msgid;
    }

    public long userid() {
        return userid;
    }
}
