/*
 * Builds, once when the class loads, lookup tables from AIS codes to names: MSG_TYPE by message
 * id, and shipTypeRangeMap from each ship type code 0 to 99 to a ShipTypeRange. The static block
 * fills the codes in ascending order. addRange covers single codes and reserved blocks, and
 * addGroup covers the decade groups. Every code inside a group carries the group's code as base,
 * so a detailed code such as 71 leads back to its group entry 70, and a query given a group entry
 * matches the whole decade.
 */
package array.rstb.ocean.ais.datamodel;

import java.util.HashMap;
import java.util.Map;

/**
 * Names from the ITU AIS tables: the message types by id and the ship types by code.
 */
public class AISConstants {

    /**
     * Indexed by message id 0-27.
     */
    public static final String[] MSG_TYPE = {
            "Undefined",
            "Position Report Class A",
            "Position Report Class A (Assigned schedule)",
            "Position Report Class A (Response to interrogation)",
            "Base Station Report",
            "Static and Voyage Related Data",
            "Binary Addressed Message",
            "Binary Acknowledge",
            "Binary Broadcast Message",
            "Standard SAR Aircraft Position Report",
            "UTC and Date Inquiry",
            "UTC and Date Response",
            "Addressed Safety Related Message",
            "Safety Related Acknowledgement",
            "Safety Related Broadcast Message",
            "Interrogation",
            "Assignment Mode Command",
            "DGNSS Binary Broadcast Message",
            "Standard Class B CS Position Report",
            "Extended Class B Equipment Position Report",
            "Data Link Management",
            "Aid-to-Navigation Report",
            "Channel Management",
            "Group Assignment Command",
            "Static Data Report",
            "Single Slot Binary Message",
            "Multiple Slot Binary Message With Communications State",
            "Position Report For Long-Range Applications"
    };

    /**
     * Every ship type code 0-99. The entry of a group (20, 40, 60, 70, 80, 90) covers the whole
     * group; every other entry covers its own code, or its block of reserved codes.
     */
    public static final Map<Integer, ShipTypeRange> shipTypeRangeMap = new HashMap<>();

    /**
     * Indexed by code minus 30, for codes 30 to 39; the last two are reserved.
     */
    private static final String[] SPECIAL_30 = {
            "Fishing", "Towing", "Towing: length exceeds 200m or breadth exceeds 25m",
            "Dredging or underwater ops", "Diving ops", "Military ops", "Sailing", "Pleasure Craft",
            "Reserved", "Reserved"
    };

    /**
     * Indexed by code minus 50, for codes 50 to 59.
     */
    private static final String[] SPECIAL_50 = {
            "Pilot Vessel", "Search and Rescue vessel", "Tug", "Port Tender", "Anti-pollution equipment",
            "Law Enforcement", "Spare - Local Vessel", "Spare - Local Vessel", "Medical Transport",
            "Noncombatant ship according to RR Resolution No. 18"
    };

    static {
        addRange(0, 0, "Not available");
        // One ShipTypeRange object, spanning 1 to 19 with base 1, is stored under each of the
        // nineteen codes.
        addRange(1, 19, "Reserved for future use");
        addGroup(20, "Wing in ground (WIG)");
        // Each code from 30 to 39 gets its own single-code range whose base is the code itself,
        // not 30, unlike the members of a group.
        for (int i = 0; i < 10; i++) {
            addRange(30 + i, 30 + i, SPECIAL_30[i]);
        }
        addGroup(40, "High speed craft (HSC)");
        for (int i = 0; i < 10; i++) {
            addRange(50 + i, 50 + i, SPECIAL_50[i]);
        }
        addGroup(60, "Passenger");
        addGroup(70, "Cargo");
        addGroup(80, "Tanker");
        addGroup(90, "Other Type");
    }

    /**
     * Stores one shared range object under every code from start to end inclusive, with base equal
     * to start; a single code has start equal to end.
     */
    private static void addRange(int start, int end, String shipType) {
        final ShipTypeRange range = new ShipTypeRange(start, end, start, shipType);
        for (int code = start; code <= end; code++) {
            shipTypeRangeMap.put(code, range);
        }
    }

    /**
     * For base 70 this stores: 70 as the span 70 to 79 named "Cargo, all ships of this type"; 71
     * to 74 as hazardous categories A to D; 75 to 78 as reserved; and 79 as "No additional
     * information". All of them have base 70.
     */
    private static void addGroup(int base, String group) {
        shipTypeRangeMap.put(base, new ShipTypeRange(base, base + 9, base, group + ", all ships of this type"));
        for (int code = base + 1; code < base + 9; code++) {
            // Maps the offset to a letter: for code 73, 'A' + 73 - 70 - 1 gives 'C'.
            final String detail = code < base + 5 ? "Hazardous category " + (char) ('A' + code - base - 1)
                                                  : "Reserved for future use";
            shipTypeRangeMap.put(code, new ShipTypeRange(code, code, base, group + ", " + detail));
        }
        shipTypeRangeMap.put(base + 9,
                             new ShipTypeRange(base + 9, base + 9, base, group + ", No additional information"));
    }

    /**
     * The ship type codes start to end, their group's code as base, and the name.
     */
    public static class ShipTypeRange {
        /**
         * start and end are both inclusive.
         */
        public final int start;
        public final int end;
        /**
         * For a group member this is the group's code; for any other entry it equals start.
         */
        public final int base;
        public final String shipType;

        public ShipTypeRange(int start, int end, int base, String shipType) {
            this.start = start;
            this.end = end;
            this.base = base;
            this.shipType = shipType;
        }
    }
}
