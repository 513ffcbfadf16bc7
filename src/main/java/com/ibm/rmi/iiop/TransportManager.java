package com.ibm.rmi.iiop;

import com.ibm.CORBA.transport.Transport;

/**
 * Holds the Transport plugin and the table of open connections.
 */
public interface TransportManager {

    void setTransport(Transport transport);

    ConnectionTable getConnectionTable();
}
