package com.ibm.rmi.iiop;

/**
 * Watches the socket writes of an ORB's connections (SocketWriteTimeout): a
 * write blocked longer than the timeout closes its connection, which fails
 * the write with COMM_FAILURE.
 */
public class SocketTimerThread extends Thread {

    private final ConnectionTable table;
    private final long timeout;
    private volatile boolean shutdownPending = false;

    public SocketTimerThread(ConnectionTable table, long timeout) {
        super("SocketTimer");
        setDaemon(true);
        this.table = table;
        this.timeout = timeout;
    }

    public void run() {
        long period = Math.max(10L, Math.min(timeout / 4, 1000L));
        while (!shutdownPending) {
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
                continue;
            }
            table.checkWriteTimeouts(timeout);
        }
    }

    public void setShutdownPending() {
        shutdownPending = true;
        interrupt();
    }
}
