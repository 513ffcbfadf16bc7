package com.ibm.rmi.iiop;

import com.ibm.rmi.Profile;

/**
 * The ORB's view of its transport: listeners and the server profile.
 */
public interface TransportInterface {

    /** Starts the default listener (ListenerPort / ORBListenEndpoints, or a system-assigned port). */
    void initTransports();

    /** The host and port of the default listener, started on first use. */
    Profile getServerIIOPProfile();

    /** Stops the listeners, sends CloseConnection and closes every connection. */
    void shutdown();

    void createListener(int port);

    void destroyListener(int port);
}
