/*
 * Computes summary counts over an array of ships in its constructor and formats them as text
 * lines. Positions come from Ship.getPositions, so any ship with an empty position map triggers a
 * database load during construction. debugShip prints a ship and its positions to standard output,
 * and on any exception prints the stack trace and returns normally.
 */
package array.rstb.ocean.ais.datamodel;

import java.io.IOException;

public class ShipStats {

    private final int numShips;
    private int numUnknownShips;
    private int numUnknownShipsWithPositions;
    private int numShipsWithPositions;
    private long numTracks;
    private long totalPositions;

    private int longestName;
    private int longestCallSign;
    private int longestLength;

    public ShipStats(Ship[] ships) throws IOException {
        numShips = ships.length;
        for (Ship ship : ships) {
            int numPos = ship.getPositions().length;
            // A ship counts as unknown when it has no call sign, whatever its name or type.
            if (ship.getCallSign() == null) {
                numUnknownShips++;
                if (ship.getPositions().length > 0) {
                    numUnknownShipsWithPositions++;
                }
            }
            if (ship.getShipName() != null) {
                int length = ship.getShipName().length();
                if (length > longestName) {
                    longestName = length;
                }
            }
            if (ship.getCallSign() != null) {
                int length = ship.getCallSign().length();
                if (length > longestCallSign) {
                    longestCallSign = length;
                }
            }
            // Compares the short length field; ships without a size stay at 0 and cannot lower the
            // maximum.
            if (ship.getLength() > longestLength) {
                longestLength = ship.getLength();
            }
            if (numPos > 0) {
                numShipsWithPositions++;
            }
            // Sums the positions each ship kept after filtering, which can be fewer than
            // ShipList's count of positions handed over.
            totalPositions += numPos;
        }
    }

    public String printShipStats() {
        // 255 is only the initial capacity; the builder grows as needed.
        StringBuilder str = new StringBuilder(255);
        str.append("Number of ships: " + numShips + '\n');
        str.append("Number of unknown ships: " + numUnknownShips + '\n');
        str.append("Number of unknown ships with positions: " + numUnknownShipsWithPositions + '\n');
        str.append("Number of ships with positions: " + numShipsWithPositions + '\n');
        str.append("Number of tracks: " + numTracks + '\n');
        str.append("Number of total positions: " + totalPositions + '\n');
        str.append("Longest name: " + longestName + '\n');
        str.append("Longest callSign: " + longestCallSign + '\n');
        str.append("Longest length: " + longestLength + '\n');
        return str.toString();
    }

    public static void debugShip(Ship ship) {
        try {
            System.out.println(ship.toString());
            Position[] positions = ship.getPositions();
            for (Position pos : positions) {
                System.out.println("       " + pos.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
