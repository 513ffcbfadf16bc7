package com.ibm.CORBA.iiop;

/**
 * Servant entry handed to a stub by servant_preinvoke. Besides the OMG
 * <code>servant</code> field it carries the tie, the proxy state and the
 * local request of one colocated call.
 */
public class ServantObject extends org.omg.CORBA.portable.ServantObject {

	/** The CORBA object (tie) that dispatches for the servant. */
	public Object tie;

	/** The proxy servant registered on the thread before this call, restored by postinvoke. */
	public ServantObject previousProxy;

	/** The interceptor request of this call (a com.ibm.rmi.pi.LocalRequest), or null. */
	public Object localRequest;

	/** True when <code>servant</code> is a proxy servant. */
	public boolean byProxy;

	/** True when the real servant cannot be cast to the stub's method class. */
	public boolean typeMismatch;

	/**
	 * Answers the servant entry shared by all calls on the delegate. This one
	 * when it is not a per-call copy.
	 */
	public ServantObject getLocalServantObject() {
		return this;
	}
}
