package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.transport.ReaderPool;

/**
 * The default ReaderPool plugin: one daemon reader thread a connection, in the
 * ORB's thread group.
 */
public class DefaultReaderPool implements ReaderPool {

    private ThreadGroup group;

    public void init(ORB orb) {
        group = orb.threadGroup();
    }

    public void startReader(Runnable reader, String name) {
        Thread t = new Thread(group, reader, name);
        t.setDaemon(true);
        t.start();
    }
}
