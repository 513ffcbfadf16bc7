package com.ibm.CORBA.iiop;

/**
 * Base of the output streams that carry a GIOP message over a connection.
 */
public abstract class IIOPOutputStream extends com.ibm.rmi.iiop.CDRWriter {

	protected IIOPOutputStream(org.omg.CORBA.ORB orb, byte major, byte minor) {
		super(orb, major, minor);
	}
}
