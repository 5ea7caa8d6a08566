package com.ibm.wca.IdResGen.Logging;

import java.util.Vector;

/**
 * Writes the queued log messages to standard output, one line each, while the program runs.
 * close() asks the running logger to stop once every queued message is written.
 */
public class Logger extends Thread {
    /**
     * Static, so every Logger and every Message share one queue. The queue is also the lock that
     * guards the closed flag.
     */
    private static Vector theQueue = new Vector();
    private static boolean theClosedFlag = false;

    public Logger() {
        // The program ends even when it stops without closing the logger.
        setDaemon(true);
        synchronized(theQueue) {
            // Resetting the flag lets a later run log again after an earlier close.
            theClosedFlag = false;
        }
    }

    /**
     * Queues one line for the logger.
     */
    static void log(String line) {
        synchronized(theQueue) {
            theQueue.addElement(line);
            theQueue.notifyAll();
        }
    }

    public static void close() {
        synchronized(theQueue) {
            theClosedFlag = true;
            theQueue.notifyAll();
        }
    }

    public void run() {
        while(true) {
            String line = null;
            synchronized(theQueue) {
                while(theQueue.isEmpty() && !theClosedFlag) {
                    try {
                        theQueue.wait();
                    } catch(InterruptedException e) {
                        return;
                    }
                }
                // This is reached with an empty queue only once the logger is closed, so queued
                // lines are drained before it stops.
                if(theQueue.isEmpty()) {
                    return;
                }
                line = (String) theQueue.remove(0);
            }
            // Printing happens outside the lock, so callers of log() never wait on output.
            System.out.println(line);
        }
    }
}
