package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServantObject;

/**
 * The servant entry of a client delegate. The delegate holds one shared entry
 * that counts the requests in progress; each colocated call gets its own copy
 * (second constructor) for its cookie and proxy state.
 */
public class ServantObjectImpl extends ServantObject {

	/** True when the server delegate's preinvoke ran for this call. */
	public boolean preinvoked;

	/** What the server delegate's preinvoke returned, handed back to its postinvoke. */
	public Object cookie;

	/** The shared entry this call copy was made from; null for the shared entry. */
	private final ServantObjectImpl shared;

	private int requestCount;

	public ServantObjectImpl(com.ibm.CORBA.iiop.ORB orb) {
		shared = null;
	}

	public ServantObjectImpl(com.ibm.CORBA.iiop.ORB orb, ServantObjectImpl shared) {
		this.shared = shared;
		tie = shared.tie;
		servant = shared.servant;
	}

	public ServantObject getLocalServantObject() {
		return shared == null ? this : shared;
	}

	public synchronized int requestCount() {
		return requestCount;
	}

	public synchronized int incrementRequestCounter() {
		return ++requestCount;
	}

	public synchronized int decrementRequestCounter() {
		return --requestCount;
	}
}
