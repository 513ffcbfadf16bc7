package com.ibm.CORBA.iiop;

/**
 * An object key. Keys made by this ORB carry a subcontract id, the server id and the
 * user key (see com.ibm.rmi.iiop.ObjectKeyImpl); keys of other ORBs are opaque: their
 * server id and subcontract id are -1 and the user key is the whole key.
 */
public interface ObjectKey {
	int getServerId();

	int getSubcontractId();

	byte[] getUserKey();

	/** The key as it goes on the wire. */
	byte[] getBytes();
}
