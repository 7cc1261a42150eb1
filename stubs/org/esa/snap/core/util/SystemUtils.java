package org.esa.snap.core.util;

import java.util.logging.Logger;

/**
 * Stand-in for the host platform's system utilities: only its logger.
 */
public class SystemUtils {

    public static final Logger LOG = Logger.getLogger(SystemUtils.class.getName());

    private SystemUtils() {
    }
}
