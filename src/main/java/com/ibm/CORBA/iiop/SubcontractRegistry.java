package com.ibm.CORBA.iiop;

/**
 * Maps subcontract ids (and so object keys) to server subcontracts.
 */
public interface SubcontractRegistry {
	ServerSubcontract getServerSubcontract(int scid);

	/** by the key's subcontract id; null if none */
	ServerSubcontract getServerSubcontract(ObjectKey key);

	void registerDefaultSubcontracts();

	boolean registerServerSubcontract(String repositoryId, int keyContents, int scid);

	void registerServerSubcontract(int scid, ServerSubcontract sc);
}
