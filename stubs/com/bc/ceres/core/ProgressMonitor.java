package com.bc.ceres.core;

/**
 * Stand-in for the host platform's progress monitor: only the members this module calls.
 */
public interface ProgressMonitor {

    /**
     * A monitor that reports nowhere, for callers that do not follow progress.
     */
    ProgressMonitor NULL = new ProgressMonitor() {
        @Override
        public void beginTask(String taskName, int totalWork) {
        }

        @Override
        public void worked(int work) {
        }

        @Override
        public void done() {
        }
    };

    void beginTask(String taskName, int totalWork);

    void worked(int work);

    void done();
}
