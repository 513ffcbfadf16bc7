package com.ibm.CORBA.channel;

import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.Plugin;

/** The IIOP channel plugin of the Channel Framework transport mode. */
public interface IIOPChannelPlugin extends Plugin {
	ORBWorkQueueUsePolicy getOrbWorkQueueUsePolicy();

	/** Opens an inbound channel chain listening on host (null: all interfaces) and port (0: any). */
	java.net.ServerSocket createServerSocket(String host, int port) throws java.io.IOException;
}
