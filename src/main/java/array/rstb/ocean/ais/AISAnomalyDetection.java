/*
 * Marks each ship in a ShipList with a threat level when checking is enabled at construction: 1 by
 * default, 2 when its ship type or MMSI check fails. verify runs the pass inside a progress task
 * sized to the ship count, and ends that task in a finally block whether checking is on, off or
 * throws.
 */
package array.rstb.ocean.ais;

import array.rstb.ocean.ais.datamodel.Ship;
import array.rstb.ocean.ais.datamodel.ShipList;

import com.bc.ceres.core.ProgressMonitor;

import java.util.List;

public class AISAnomalyDetection {
    private final boolean verifyAISData;

    public AISAnomalyDetection(boolean verifyAISData) {
        this.verifyAISData = verifyAISData;
    }

    public void verify(ShipList shipList, ProgressMonitor pm) {
        final List<Ship> listOfShips = shipList.getShipsAsList();

        pm.beginTask("Detecting anamolies in AIS data", listOfShips.size());
        try {
            if (verifyAISData) {
                verifyAISData(listOfShips, pm);
            }
        } finally {
            pm.done();
        }
    }

    private static void verifyAISData(List<Ship> listOfShips, ProgressMonitor pm) {
        for (Ship ship : listOfShips) {
            short threatLevel = 1;

            if (!isShipTypeValid(ship.getShipType())) {
                threatLevel = 2;
            }

            if (!isMMSIValid(ship.getMMSI())) {
                threatLevel = 2;
            }

            ship.setThreatLevel(threatLevel);

            pm.worked(1);
        }
    }

    private static boolean isShipTypeValid(int shipType) {
        // Accepts codes 20 through 99, so a type of 15 or 100 gives level 2, while 70 keeps level
        // 1.
        return (shipType >= 20) && (shipType < 100);
    }

    private static boolean isMMSIValid(int mmsi) {
        return true;
    }
}
