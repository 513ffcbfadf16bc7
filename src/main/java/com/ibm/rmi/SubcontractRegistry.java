package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.INSRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * The ORB's subcontracts: server subcontracts by id (0 = ORB.connect, 1 = ORB.register
 * with the ObjectResolver, others e.g. the POA's), and a new client delegate for each
 * reference read.
 */
public class SubcontractRegistry implements com.ibm.CORBA.iiop.SubcontractRegistry {
	private static final String CLASS = SubcontractRegistry.class.getName();

	private final com.ibm.CORBA.iiop.ORB orb;
	private final Map serverSubcontracts = new HashMap();
	/** repository id -> int[] { keyContents, subcontract id } */
	private final Map repositoryIds = new HashMap();
	private INSRegistry insRegistry;

	public SubcontractRegistry(com.ibm.CORBA.iiop.ORB orb) {
		this.orb = orb;
	}

	public void setINSRegistry(INSRegistry registry) {
		insRegistry = registry;
	}

	public void registerDefaultSubcontracts() {
		registerServerSubcontract(0, new ServerDelegate(orb, 0));
		registerServerSubcontract(1, new ServerDelegate(orb, 1));
	}

	public synchronized void registerServerSubcontract(int scid, ServerSubcontract sc) {
		if (Trc.isLoggable(1024L))
			Trc.info(1024L, Trc.str(scid), sc, CLASS, "registerServerSubcontract");
		serverSubcontracts.put(Integer.valueOf(scid), sc);
	}

	/** Records the subcontract of a repository id; false if the id already has one. */
	public synchronized boolean registerServerSubcontract(String repositoryId, int keyContents, int scid) {
		if (repositoryIds.containsKey(repositoryId))
			return false;
		repositoryIds.put(repositoryId, new int[] { keyContents, scid });
		return true;
	}

	public synchronized ServerSubcontract getServerSubcontract(int scid) {
		return (ServerSubcontract) serverSubcontracts.get(Integer.valueOf(scid));
	}

	/**
	 * The subcontract of the key's subcontract id; for a key of no subcontract, the INS
	 * registry when it publishes a service under the key.
	 */
	public ServerSubcontract getServerSubcontract(ObjectKey key) {
		ServerSubcontract sc = getServerSubcontract(key.getSubcontractId());
		if (sc == null && insRegistry != null
				&& insRegistry.getService(new String(key.getBytes())) != null)
			return insRegistry;
		return sc;
	}

	/** A new client delegate set up for the IOR. */
	public org.omg.CORBA.portable.Delegate getClientSubcontract(IOR ior) {
		com.ibm.CORBA.iiop.ClientDelegate d = new com.ibm.CORBA.iiop.ClientDelegate();
		d.setOrb(orb, ior);
		return d;
	}
}
