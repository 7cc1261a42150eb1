/*
 * Looks up ship type text and base codes in AISConstants.shipTypeRangeMap, and derives a region
 * and a MID from an MMSI's leading digits. Every type lookup falls back to the map entry for 0
 * when the code is missing, so that entry must exist or the lookup throws NullPointerException.
 */
package array.rstb.ocean.ais.datamodel;

public class ShipInfo {

    public static String getShipType(short shipType) {
        if (!AISConstants.shipTypeRangeMap.containsKey((int) shipType)) {
            return AISConstants.shipTypeRangeMap.get(0).shipType;
        }
        return AISConstants.shipTypeRangeMap.get((int) shipType).shipType;
    }

    /**
     * Maps the code to its base code and returns the base entry's text; example: a code whose
     * entry has base 70 returns the text stored for 70.
     */
    public static String getBasicShipType(short shipType) {
        if (!AISConstants.shipTypeRangeMap.containsKey((int) shipType)) {
            return AISConstants.shipTypeRangeMap.get(0).shipType;
        }
        int base = AISConstants.shipTypeRangeMap.get((int) shipType).base;
        return AISConstants.shipTypeRangeMap.get(base).shipType;
    }

    public static int getBasicShipTypeValue(short shipType) {
        if (!AISConstants.shipTypeRangeMap.containsKey((int) shipType)) {
            return AISConstants.shipTypeRangeMap.get(0).base;
        }
        return AISConstants.shipTypeRangeMap.get((int) shipType).base;
    }

    /**
     * Identify ITU MMSI based on 1st digit.
     */
    public static String getContenent(int mmsi) {
        // Works on the decimal text of the int, so leading zeros are lost and the '0' case is
        // reached only when mmsi is 0. A negative value starts with '-' and falls through to
        // Unknown.
        char first = String.valueOf(mmsi).charAt(0);
        switch (first) {
            case '0':
                return "Ship Group";
            case '1':
                return "SAR Aircraft";
            case '2':
                return "Europe";
            case '3':
                return "North America";
            case '4':
                return "Asia";
            case '5':
                return "Oceania";
            case '6':
                return "Africa";
            case '7':
                return "South America";
            case '8':
                return "Handheld";
            case '9':
                return "Device";
        }
        return "Unknown";
    }

    /**
     * 3 digit Maritime Identification Digit (MID), ITU
     */
    public static int getMID(int mmsi) {
        // Takes the first three characters of the decimal text; example: 316001234 gives 316. Text
        // shorter than three characters, such as 42, makes substring throw
        // StringIndexOutOfBoundsException.
        Integer mid = Integer.valueOf(String.valueOf(mmsi).substring(0, 3));
        if (mid != null) {
            return mid;
        }
        return 0;
    }
}
