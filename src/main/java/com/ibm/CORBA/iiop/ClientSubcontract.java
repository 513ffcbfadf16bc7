package com.ibm.CORBA.iiop;

/**
 * A client-side delegate bound to an IOR.
 */
public interface ClientSubcontract {

	/**
	 * Answers the IOR this delegate was set up from.
	 */
	IOR marshal();

	/**
	 * Sets this delegate up for the given IOR (null clears it).
	 */
	void unmarshal(IOR ior);
}
