package com.ibm.rmi.poa;

import java.util.ArrayList;

import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * The POA Current (resolve_initial_references("POACurrent")): the POA, object id, reference
 * and servant of the request the calling thread is executing. The dispatcher pushes an
 * {@link Invocation} before the servant runs and pops it afterwards; nested calls stack.
 */
public class POACurrent extends org.omg.CORBA.LocalObject implements org.omg.PortableServer.Current {

	private static final ThreadLocal stack = new ThreadLocal() {
		protected Object initialValue() {
			return new ArrayList();
		}
	};

	/** One request in progress on this thread. */
	static final class Invocation {
		final POAImpl poa;

		final byte[] oid;

		final String operation;

		Servant servant;

		/** ServantLocator cookie. */
		org.omg.PortableServer.ServantLocatorPackage.CookieHolder cookie;

		Invocation(POAImpl poa, byte[] oid, String operation) {
			this.poa = poa;
			this.oid = oid;
			this.operation = operation;
		}
	}

	static void push(Invocation inv) {
		((ArrayList) stack.get()).add(inv);
	}

	static void pop() {
		ArrayList invocations = (ArrayList) stack.get();
		invocations.remove(invocations.size() - 1);
	}

	/** The innermost invocation of this thread, or null outside a call. */
	static Invocation top() {
		ArrayList invocations = (ArrayList) stack.get();
		return invocations.isEmpty() ? null : (Invocation) invocations.get(invocations.size() - 1);
	}

	/** Whether this thread is executing a request on a POA of orb (manager is null) or of manager. */
	static boolean inInvocation(org.omg.CORBA.ORB orb, POAManagerImpl manager) {
		ArrayList invocations = (ArrayList) stack.get();
		for (int i = 0; i < invocations.size(); i++) {
			POAImpl poa = ((Invocation) invocations.get(i)).poa;
			if ((orb == null || poa.orb == orb) && (manager == null || poa.manager == manager))
				return true;
		}
		return false;
	}

	private static Invocation current() throws NoContext {
		Invocation inv = top();
		if (inv == null)
			throw new NoContext();
		return inv;
	}

	public POA get_POA() throws NoContext {
		return current().poa;
	}

	public byte[] get_object_id() throws NoContext {
		return current().oid.clone();
	}

	public org.omg.CORBA.Object get_reference() throws NoContext {
		Invocation inv = current();
		return inv.poa.makeReference(inv.oid, inv.servant);
	}

	public Servant get_servant() throws NoContext {
		return current().servant;
	}
}
