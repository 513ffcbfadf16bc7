package com.ibm.CORBA.iiop;

/**
 * A profile of an object reference.
 */
public interface Profile {
	ObjectKey getObjectKeyObject();
}
