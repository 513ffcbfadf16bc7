package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Plugin;

/** The ORB's transport plugin (default com.ibm.rmi.transport.DefaultTransport). */
public interface Transport extends Plugin {

	/** Opens a listening socket on host (null: all interfaces) and port (0: system-assigned). */
	java.net.ServerSocket createServerSocket(String host, int port) throws java.io.IOException;

	/** Connects to host:port, waiting at most timeout ms (0: no limit). */
	java.net.Socket createSocket(String host, int port, int timeout) throws java.io.IOException;
}
