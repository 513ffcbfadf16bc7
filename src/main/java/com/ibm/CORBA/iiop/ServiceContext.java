package com.ibm.CORBA.iiop;

/**
 * A GIOP service context: an id and its encapsulated data.
 */
public interface ServiceContext {
	int getId();

	byte[] getData();
}
