/*
 * Position report extended with a ship's name, type, width and length. ShipList uses it to fill in
 * a ship's descriptive data and then stores it as an ordinary position. The no-arg constructor
 * marks it modified; nothing here reads it from a row.
 */
package array.rstb.ocean.ais.datamodel;

public class PositionBExtended extends Position {

    private String shipName;
    private short shipType;
    private short width;
    private short length;

    public PositionBExtended() {
        this.modified = true;
    }

    public String getShipName() {
        return shipName;
    }

    public void setShipName(String shipName) {
        this.shipName = shipName;
    }

    public short getShipType() {
        return shipType;
    }

    public void setShipType(short shipType) {
        this.shipType = shipType;
    }

    public short getWidth() {
        return width;
    }

    public void setWidth(short width) {
        this.width = width;
    }

    public short getLength() {
        return length;
    }

    public void setLength(short length) {
        this.length = length;
    }

    /**
     * Both nonzero sums bow and stern, only stern nonzero takes stern, anything else leaves the
     * length unchanged; the short cast wraps sums above 32767.
     */
    public void setLength(Integer bow, Integer stern) {
        if (bow != null && bow != 0 && stern != null && stern != 0) {
            this.length = (short) (bow + stern);
        } else if (stern != null && stern != 0) {
            this.length = stern.shortValue();
        }
    }

    /**
     * Same rule with port and starboard; example: port 4 and starboard 6 give width 10.
     */
    public void setWidth(Integer port, Integer starboard) {
        if (port != null && port != 0 && starboard != null && starboard != 0) {
            this.width = (short) (port + starboard);
        } else if (starboard != null && starboard != 0) {
            this.width = starboard.shortValue();
        }
    }
}
