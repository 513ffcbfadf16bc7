package com.ibm.CORBA.iiop;

/**
 * Owns a set of ORB properties: ORB.getProperty/setProperty go to the manager
 * registered for the name (the last one to read it through readProperties).
 */
public interface PropertyManager {
	String getProperty(String name);

	/** Returns true if the value was taken. */
	boolean setProperty(String name, String value);

	/** Told that newOwner now manages the property name. */
	void override(String name, PropertyManager newOwner);
}
