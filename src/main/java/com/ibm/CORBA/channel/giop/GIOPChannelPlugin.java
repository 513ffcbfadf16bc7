package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.iiop.Plugin;

/** The GIOP channel plugin of the Channel Framework transport mode. */
public interface GIOPChannelPlugin extends Plugin {

	/** Opens an outbound channel (a connected socket) to host:port within timeout ms (0: no limit). */
	java.net.Socket createSocket(String host, int port, int timeout) throws java.io.IOException;
}
