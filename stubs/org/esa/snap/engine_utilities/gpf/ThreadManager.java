package org.esa.snap.engine_utilities.gpf;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's thread manager: starts the threads it is given, at most
 * getNumConsecutiveThreads() running at once, and waits for them all in finish().
 */
public class ThreadManager {

    private final int numConsecutiveThreads = Runtime.getRuntime().availableProcessors();
    private final List<Thread> threadList = new ArrayList<>();

    public void add(Thread thread) throws InterruptedException {
        threadList.removeIf(running -> !running.isAlive());
        if (threadList.size() >= numConsecutiveThreads) {
            threadList.remove(0).join();
        }
        thread.start();
        threadList.add(thread);
    }

    public void finish() throws InterruptedException {
        for (Thread thread : threadList) {
            thread.join();
        }
        threadList.clear();
    }

    public int getNumConsecutiveThreads() {
        return numConsecutiveThreads;
    }
}
