package com.ibm.CORBA.iiop;

/**
 * The ORB version of the other party of a connection, as its partner version
 * service context announced it (0 when the partner sent none).
 */
public interface PartnerVersion {
	short getPartnerMajor();

	short getPartnerMinor();

	short getPartnerExtended();
}
