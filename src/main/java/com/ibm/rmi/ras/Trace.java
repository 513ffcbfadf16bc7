package com.ibm.rmi.ras;

/**
 * Communication trace settings (com.ibm.CORBA.CommTrace).
 */
public final class Trace {
	/** Set by com.ibm.CORBA.CommTraceSplit: incoming and outgoing messages are traced apart. */
	public static boolean split = false;

	private Trace() {
	}
}
