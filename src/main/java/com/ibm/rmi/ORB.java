package com.ibm.rmi;

import com.ibm.rmi.iiop.TransportInterface;
import com.ibm.rmi.util.Interop;

/**
 * Root of the ORB classes: the members that code typed to this class (streams,
 * the CDR reader) needs from the concrete ORB.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB {

	/** The javax.rmi delegates (com.ibm.rmi.io.RMIDelegate) unless the system properties name others. */
	static {
		String[] keys = { "UtilClass", "PortableRemoteObjectClass", "StubClass" };
		for (int i = 0; i < keys.length; i++)
			if (System.getProperty("javax.rmi.CORBA." + keys[i]) == null)
				System.setProperty("javax.rmi.CORBA." + keys[i], "com.ibm.rmi.io.RMIDelegate");
	}

	/** The interoperability settings; read from the properties during init. */
	public final Interop interop = new Interop(this);

	/** The transport interface of this ORB. */
	public abstract TransportInterface getTransport();

	/** Selects the Channel Framework or the pluggable transport from the transport policy. */
	public abstract void setTransportMode();

	public abstract com.ibm.CORBA.iiop.SubcontractRegistry getSubcontractRegistry();
}
