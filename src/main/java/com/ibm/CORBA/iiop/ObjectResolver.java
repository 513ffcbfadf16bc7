package com.ibm.CORBA.iiop;

/**
 * Supplied by the application as the ORB.init property com.ibm.CORBA.ObjectResolver.
 * Server subcontract 1 (ORB.register) asks it for the object of a user key that is not
 * registered (any more), e.g. after a server restart.
 */
public interface ObjectResolver {
	/**
	 * @return the object (an ObjectImpl or a Tie) for the user key, or null if unknown
	 */
	org.omg.CORBA.Object resolve(byte[] userKey);
}
