package com.ibm.rmi.corba;

/**
 * Tells the highest GIOP minor version the ORB speaks.
 */
public interface GIOPVersionProvider {

	byte getMaxGIOPMinor();
}
