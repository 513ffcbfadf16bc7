package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.ServerRequestReader;

/**
 * The server side of a subcontract: owns the object keys with its subcontract id.
 */
public interface ServerSubcontract {
	/**
	 * Exports obj: gives it a delegate and a reference. profile is the template (host,
	 * port, GIOP version); null makes a headless (client callback) reference.
	 * key may be null (a unique key is generated).
	 */
	IOR createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile);

	void destroyObjref(org.omg.CORBA.Object obj);

	ServerResponse dispatch(ServerRequestReader request);

	/**
	 * @return null when the object is here, the IOR to forward to otherwise;
	 *         OBJECT_NOT_EXIST when the key is unknown
	 */
	IOR locate(ObjectKey key);

	boolean isServantSupported();

	/** @return the servant of the key, or null */
	Object getServant(ObjectKey key);
}
