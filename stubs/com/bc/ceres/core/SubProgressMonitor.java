package com.bc.ceres.core;

/**
 * Stand-in for the host platform's sub progress monitor: a task that spends a given number of its
 * parent's ticks, handed on in proportion to the work done.
 */
public class SubProgressMonitor implements ProgressMonitor {

    private final ProgressMonitor parent;
    private final int parentTicks;
    private int totalWork;
    private int work;
    private int ticksReported;

    private SubProgressMonitor(ProgressMonitor parent, int parentTicks) {
        this.parent = parent;
        this.parentTicks = parentTicks;
    }

    public static ProgressMonitor create(ProgressMonitor parent, int parentTicks) {
        return new SubProgressMonitor(parent, parentTicks);
    }

    @Override
    public synchronized void beginTask(String taskName, int totalWork) {
        this.totalWork = totalWork;
        this.work = 0;
    }

    @Override
    public synchronized void worked(int work) {
        this.work += work;
        if (totalWork > 0) {
            report((int) Math.min(parentTicks, (long) parentTicks * this.work / totalWork));
        }
    }

    @Override
    public synchronized void done() {
        report(parentTicks);
    }

    private void report(int ticks) {
        if (ticks > ticksReported) {
            parent.worked(ticks - ticksReported);
            ticksReported = ticks;
        }
    }
}
