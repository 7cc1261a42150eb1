/*
 * Holds a ship's static data (IMO, call sign, name, type, AIS class, size, threat level) and a
 * time-ordered set of its positions keyed by MJD. Positions arrive through addPosition, or are
 * loaded from AISDB by getPositions when the set is empty. Each position passes a filter that
 * drops repeated times, stationary mid-track points and reports within 0.0005 days of a neighbour.
 * The two copy methods merge static data from another record and mark the ship modified. Row
 * construction expects ten columns in field order.
 */
package array.rstb.ocean.ais.datamodel;

import array.rstb.ocean.ais.db.AISDB;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

/**
 * A ship and its positions.
 */
public class Ship extends AISRecord {
    
    private int imo; // International Maritime Organization number
    private String callSign;
    private String shipName;
    private short shipType;
    private String shipClass; // AIS class
    private short width;
    private short length;
    private short threatLevel;

    /**
     * Keying by MJD time lets lowerEntry and higherEntry find a position's time neighbours, and
     * iteration order is chronological.
     */
    private final TreeMap<Double, Position> positionMap = new TreeMap<Double, Position>();
 
    /**
     * Leaves modified at its default false, unlike the no-arg constructors of the other record
     * types.
     */
    public Ship() { 
    }

    public Ship(ResultSet results) throws SQLException {
        this.id = results.getInt(1);
        this.mmsi = results.getInt(2);
        this.imo = results.getInt(3);
        this.callSign = results.getString(4);
        this.shipName = results.getString(5);
        this.shipType = results.getShort(6);
        this.shipClass = results.getString(7);
        this.width = results.getShort(8);
        this.length = results.getShort(9);
        this.threatLevel = results.getShort(10);
        
        this.modified = false;
    }
    
    /**
     * Overwrites every static field, even with nulls or zeros from newShipData; id, MMSI and
     * positions stay as they were.
     */
    public void copy(Ship newShipData) {
        this.imo = newShipData.getIMO();
        this.callSign = newShipData.getCallSign();
        this.shipName = newShipData.getShipName();
        this.shipType = newShipData.getShipType();
        this.shipClass = newShipData.getShipClass();
        this.width = newShipData.getWidth();
        this.length = newShipData.getLength();
        this.threatLevel = newShipData.getThreatLevel();
        this.modified = true;
    }

    /**
     * Sets the class to B and takes name, type, width and length; IMO, call sign and threat level
     * are kept.
     */
    public void copy(PositionBExtended newShipData) {
        this.shipClass = "B"; // Class B
        this.shipName = newShipData.getShipName();
        this.shipType = newShipData.getShipType();
        this.width = newShipData.getWidth();
        this.length = newShipData.getLength();
        this.modified = true;
    }

    //<editor-fold defaultstate="collapsed" desc=" Getters & Setters ">
    public int getIMO() {
        return imo;
    }

    public void setIMO(int imo) {
        this.imo = imo;
    }

    public String getCallSign() {
        return callSign;
    }

    public void setCallSign(String callSign) {
        this.callSign = callSign;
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

    public String getShipClass() {
        return shipClass;
    }

    public void setShipClass(String shipClass) {
        this.shipClass = shipClass;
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

    public void setLength(Integer bow, Integer stern) {
        if (bow != null && bow != 0 && stern != null && stern != 0) {
            this.length = (short) (bow + stern);
        } else if (stern != null && stern != 0) {
            this.length = stern.shortValue();
        }
    }

    public void setWidth(Integer port, Integer starboard) {
        if (port != null && port != 0 && starboard != null && starboard != 0) {
            this.width = (short) (port + starboard);
        } else if (starboard != null && starboard != 0) {
            this.width = starboard.shortValue();
        }
    }

    public short getThreatLevel() {
        return threatLevel;
    }

    /**
     * The only setter here that also marks the ship modified.
     */
    public void setThreatLevel(short threatLevel) {
        this.threatLevel = threatLevel;
        this.modified = true;
    }    
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Positions ">
    public void initDBPositions() {
        Position[] positions = AISDB.inst().getPositions(mmsi);
        for (Position position : positions) {
            addToPositionMap(position);
        }
    }

    // Skips positions at an existing time, positions between two identical ones,
    // and positions too close in time to a neighbour.
    private boolean addToPositionMap(Position position) {
        final Double time = position.getTimeMJD();

        // A position at an existing time is rejected, and the stored one has its modified flag
        // cleared.
        Position position1 = positionMap.get(time);
        if (position1 != null) {
            position1.setModified(false);
            return false;
        }
        Map.Entry<Double, Position> before = positionMap.lowerEntry(time);
        Map.Entry<Double, Position> after = positionMap.higherEntry(time);
        // Drops a point whose location equals both neighbours', as decided by GeoPos equality; a
        // point at either end of the track is never dropped by this rule.
        if (before != null && after != null && position.getGeoPos().equals(before.getValue().getGeoPos()) &&
                position.getGeoPos().equals(after.getValue().getGeoPos())) {
            return false;
        }
        // Example: a neighbour at MJD 60000.0000 and a new point at 60000.0004 are 0.0004 days
        // apart, so the point is dropped; 60000.0006 would pass this check.
        if (before != null && position.getTimeMJD() - before.getValue().getTimeMJD() < 0.0005) { // less than 0.0005 days (~43 seconds)
            return false;
        }
        if (after != null && after.getValue().getTimeMJD() - position.getTimeMJD() < 0.0005) { // less than 0.0005 days (~43 seconds)
            return false;
        }
        // Only reached when no rule rejected the position; addPosition ignores the returned flag.
        positionMap.put(time, position);
        return true;
    }

    public void addPosition(Position position) {
        addToPositionMap(position);
    }

    public boolean hasPositions() {
        return !positionMap.isEmpty();
    }

    /**
     * Loads from the database only when the map is empty, so a ship that already holds any
     * in-memory position never fetches its stored ones. The result is a new array in time order.
     */
    public Position[] getPositions() throws IOException {
        if (positionMap.isEmpty()) {
            initDBPositions();
        }
        return positionMap.values().toArray(new Position[positionMap.size()]);
    }

    /**
     * Never touches the database and returns only what is in memory, which may be empty.
     */
    public Position[] getCurrentPositions() {
        return positionMap.values().toArray(new Position[positionMap.size()]);
    }
    //</editor-fold>    

    @Override
    public String toString() {
        // ShipInfo supplies the type text and falls back to the entry for code 0 when shipType is
        // unknown.
        return mmsi + " " + shipName + ' ' + ShipInfo.getShipType(shipType);
    }
}
