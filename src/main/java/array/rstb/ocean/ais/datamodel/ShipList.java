/*
 * Collects ships and aids to navigation, each keyed by MMSI, and merges repeated records for an
 * MMSI instead of replacing them. A position report whose MMSI is unknown gets a placeholder ship,
 * and the report then goes through that ship's filter. Extended class B reports first fill in the
 * ship's static data. A joined ship-and-position database row can be read directly. totalPositions
 * counts every position handed over, including ones the ship's filter drops.
 */
package array.rstb.ocean.ais.datamodel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShipList {

    private final Map<Integer, Ship> shipMap = new HashMap<Integer, Ship>();
    private final Map<Integer, AtoN> atoNMap = new HashMap<Integer, AtoN>();
    private long totalPositions;

    /**
     * PositionBExtended must be tested before Position, since it is a subclass and would otherwise
     * skip the ship-data merge. Null and any other subclass are ignored.
     */
    public void add(AISRecord record) {
        if (record == null) {
            return;
        }
        if (record instanceof Ship) {
            add((Ship) record);
        } else if (record instanceof PositionBExtended) {
            add((PositionBExtended) record);
        } else if (record instanceof Position) {
            add((Position) record);
        } else if (record instanceof AtoN) {
            add((AtoN) record);
        }
    }

    /**
     * Returns the stored instance for the MMSI. An existing ship takes newShip's data only when
     * newShip fills a gap: a null call sign, a null name or type 0. copy then takes every field,
     * so values already present are replaced too. Example: the stored ship has a name and no call
     * sign, and the new record has a call sign; all static fields now come from the new record.
     */
    public Ship add(Ship newShip) {
        int mmsi = newShip.getMMSI();
        Ship ship = shipMap.get(mmsi);
        if (ship == null) {
            shipMap.put(mmsi, newShip);
            return newShip;
        } else {
            if ((ship.getCallSign() == null && newShip.getCallSign() != null)
                    || (ship.getShipName() == null && newShip.getShipName() != null)
                    || (ship.getShipType() == 0 && newShip.getShipType() != 0)) {
                ship.copy(newShip);
            }
        }
        return ship;
    }

    /**
     * The first AtoN for an MMSI is kept; a later one replaces its descriptive fields only when
     * the stored name is null and the new one is not.
     */
    public void add(AtoN newAtoN) {
        int mmsi = newAtoN.getMMSI();
        AtoN aton = atoNMap.get(mmsi);
        if (aton == null) {
            atoNMap.put(mmsi, newAtoN);
        } else {
            if (aton.getAtoNName() == null && newAtoN.getAtoNName() != null) {
                aton.copy(newAtoN);
            }
        }
    }

    /**
     * The placeholder ship has only its MMSI set, so a later full Ship record fills it through the
     * gap rule in add(Ship).
     */
    public void add(Position position) {
        int mmsi = position.getMMSI();
        Ship ship = shipMap.get(mmsi);
        if (ship == null) {
            ship = new Ship();
            ship.setMMSI(mmsi);
            add(ship);
        }
        ship.addPosition(position);
        totalPositions++;
    }

    /**
     * Skips the MMSI lookup, so the caller must pass the instance stored in this list; otherwise
     * the position lands on a detached ship but is still counted.
     */
    public void add(Ship ship, Position position) {
        ship.addPosition(position);
        totalPositions++;
    }

    /**
     * For an unknown MMSI the new ship goes straight into the map, bypassing add(Ship). The report
     * is then added as a plain position, which finds that ship.
     */
    public void add(PositionBExtended positionBExtended) {
        int mmsi = positionBExtended.getMMSI();
        Ship ship = shipMap.get(mmsi);
        if (ship == null) {
            Ship newShip = new Ship();
            newShip.setMMSI(mmsi);
            newShip.copy(positionBExtended);
            shipMap.put(mmsi, newShip);
        } else if (ship.getShipName() == null && positionBExtended.getShipName() != null) {
            ship.copy(positionBExtended);
        }
        add((Position) positionBExtended);
    }

    /**
     * Reads a row of ship columns (id, MMSI, IMO, callSign, name, shipType, class,
     * width, length, threatLevel) followed by its position columns.
     */
    public void add(ResultSet results) throws SQLException {
        // The index counter lets ship and position fields be read in one pass; ship columns are 1
        // to 10 and position columns start at 11.
        int i = 1;
        Ship ship = new Ship();
        ship.setId(results.getInt(i++));
        ship.setMMSI(results.getInt(i++));
        ship.setIMO(results.getInt(i++));
        ship.setCallSign(results.getString(i++));
        ship.setShipName(results.getString(i++));
        ship.setShipType(results.getShort(i++));
        ship.setShipClass(results.getString(i++));
        ship.setWidth(results.getShort(i++));
        ship.setLength(results.getShort(i++));
        ship.setThreatLevel(results.getShort(i++));
        // setThreatLevel marked the ship modified, so the flag is cleared after all setters
        // because the data came from the database.
        ship.setModified(false);
        Ship dbShip = add(ship);

        Position position = new Position();
        position.setId(results.getInt(i++));
        position.setMMSI(results.getInt(i++));
        position.setTimeMJD(results.getDouble(i++));
        // Arguments evaluate left to right, so latitude is column 14 and longitude column 15, both
        // in stored, shifted form.
        position.setGeoPos(results.getFloat(i++), results.getFloat(i++));
        position.setCourse(results.getShort(i++));
        position.setHeading(results.getShort(i++));
        position.setSpeedOnGround(results.getShort(i++));

        // Uses the ship returned by add, which may be an existing one, so positions attach to the
        // stored instance. A ship without positions joins a row of NULLs, read as ID 0, and gets none.
        if (position.getId() != 0) {
            add(dbShip, position);
        }
    }

    public Ship get(int mmsi) {
        return shipMap.get(mmsi);
    }

    public boolean exists(int mmsi) {
        return shipMap.get(mmsi) != null;
    }

    public int size() {
        return shipMap.size();
    }

    /**
     * A new array each call, in hash-map order rather than sorted by MMSI.
     */
    public Ship[] getShips() {
        return shipMap.values().toArray(new Ship[shipMap.size()]);
    }

    public List<Ship> getShipsAsList() {
        return new ArrayList<Ship>(shipMap.values());
    }

    public AtoN[] getAtoNs() {
        return atoNMap.values().toArray(new AtoN[atoNMap.size()]);
    }

    public long getTotalPositions() {
        return totalPositions;
    }
}
