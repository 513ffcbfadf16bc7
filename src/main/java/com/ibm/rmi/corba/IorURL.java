package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.rmi.iiop.CDRInputStream;

/**
 * An "IOR:" string or an IOR, resolved to a reference as a stream reads one: the local
 * servant's stub, the stub class of the type id, or a generic stub.
 */
public class IorURL extends ObjectURL {
	private String str;
	private IOR ior;

	public IorURL(String s) {
		str = s;
	}

	public IorURL(IOR ior, ORB orb) {
		this.ior = ior;
	}

	public boolean isIOR() {
		return true;
	}

	/** null for the null IOR */
	public org.omg.CORBA.Object resolve(ORB orb) {
		com.ibm.rmi.IOR r = ior != null ? (com.ibm.rmi.IOR) ior : com.ibm.rmi.IOR.parse(orb, str);
		return new CDRInputStream(orb, new byte[0], 0).newObjRef(r, null, null);
	}

	public String toString() {
		return str != null ? str : String.valueOf(ior);
	}
}
