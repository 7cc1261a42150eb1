package org.esa.snap.core.util;

/**
 * Stand-in for the host platform's stop watch: the time between start and stop.
 */
public class StopWatch {

    private long startMillis;
    private long stopMillis;

    public void start() {
        startMillis = System.currentTimeMillis();
        stopMillis = startMillis;
    }

    public void stop() {
        stopMillis = System.currentTimeMillis();
    }

    /**
     * As hours:minutes:seconds.milliseconds, for example 0:00:01.250.
     */
    public String getTimeDiffString() {
        final long millis = stopMillis - startMillis;
        return String.format("%d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60,
                             millis % 1000);
    }
}
