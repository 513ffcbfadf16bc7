package com.ibm.CORBA.iiop;

/**
 * A parsed object URL: IOR:, corbaloc: or corbaname:.
 */
public abstract class ObjectURL {
	/** true for IOR: (an IorURL); false for corbaloc/corbaname (a Corbaloc) */
	public abstract boolean isIOR();
}
