/*
 * Holds a GIOP major and minor version and decides from it whether wide characters may be received
 * or sent; versions 1.0 to 1.2 are shared constants.
 */
package com.ibm.rmi.util;

/**
 * A GIOP version and the rules that depend on it.
 */
public final class GIOPVersion {

	public static final GIOPVersion V1_0 = new GIOPVersion((byte) 1, (byte) 0);

	public static final GIOPVersion V1_1 = new GIOPVersion((byte) 1, (byte) 1);

	public static final GIOPVersion V1_2 = new GIOPVersion((byte) 1, (byte) 2);

	private final byte major;

	private final byte minor;

	private GIOPVersion(byte major, byte minor) {
		this.major = major;
		this.minor = minor;
	}

	public static GIOPVersion getGIOPVersion(byte major, byte minor) {
		// The shared constant comes back for these pairs, e.g. (1,1) gives V1_1; any other pair,
		// such as (1,3), gets a new instance.
		if (major == 1 && minor >= 0 && minor <= 2)
			return minor == 0 ? V1_0 : (minor == 1 ? V1_1 : V1_2);
		return new GIOPVersion(major, minor);
	}

	/** GIOP 1.0 has no wchar; com.ibm.CORBA.DisableOMG3681 allows it anyway. */
	public boolean allowReceivingWideCharacters(org.omg.CORBA.ORB orb) {
		return !isGIOP10() || (orb instanceof com.ibm.rmi.corba.ORB
				&& ((com.ibm.rmi.corba.ORB) orb).allowReceivingGiop10Wchars());
	}

	public boolean allowSendingWideCharacters(org.omg.CORBA.ORB orb) {
		// As for receiving, every version but 1.0 may send wchar; 1.0 may send it only when this
		// ORB type's flag allows.
		return !isGIOP10() || (orb instanceof com.ibm.rmi.corba.ORB
				&& ((com.ibm.rmi.corba.ORB) orb).allowSendingGiop10Wchars());
	}

	private boolean isGIOP10() {
		return major == 1 && minor == 0;
	}
}
