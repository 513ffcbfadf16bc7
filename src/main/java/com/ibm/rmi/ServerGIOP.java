package com.ibm.rmi;

/**
 * Server side of the GIOP wire: the listeners that feed requests to the
 * ORB's RequestHandler.
 */
public interface ServerGIOP {

    /** The profile (host, port) under which this ORB serves its objects. */
    Profile getServerIIOPProfile();
}
