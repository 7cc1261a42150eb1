package org.esa.snap.core.util;

/**
 * Stand-in for the host platform's debug helper: traces go to the log at FINE level.
 */
public class Debug {

    private Debug() {
    }

    public static void trace(String message) {
        SystemUtils.LOG.fine(message);
    }
}
