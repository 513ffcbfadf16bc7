package com.ibm.CORBA.iiop;

/**
 * Client delegate view used to reach a colocated servant.
 */
public interface Delegate {

	/**
	 * Answers the CORBA servant (tie) of a colocated object, or null.
	 */
	Object getCorbaServant();
}
