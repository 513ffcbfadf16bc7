package com.ibm.rmi.poa;

import java.util.ArrayList;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.TRANSIENT;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAManagerPackage.State;

import com.ibm.CORBA.ras.Trc;

/**
 * A POA manager: HOLDING (requests wait), ACTIVE, DISCARDING (requests get TRANSIENT) or
 * INACTIVE (requests get OBJ_ADAPTER, for good).
 */
public class POAManagerImpl extends org.omg.CORBA.LocalObject implements org.omg.PortableServer.POAManager {

	private static final String CLASS = POAManagerImpl.class.getName();

	/** OMG minor codes: BAD_INV_ORDER 3 (would deadlock), 6 (internal: a wait inside a request). */
	static final int OMG_MINOR_3 = 1330446339;

	static final int OMG_MINOR_6 = 1330446342;

	static final int OMG_MINOR_1 = 1330446337;

	private int state = State._HOLDING;

	/** Requests being executed by the POAs of this manager. */
	private int active;

	private final ArrayList poas = new ArrayList();

	synchronized void add(POAImpl poa) {
		poas.add(poa);
	}

	synchronized void remove(POAImpl poa) {
		poas.remove(poa);
		// held requests of a destroyed POA must leave the queue
		notifyAll();
	}

	/**
	 * Admits a request for poa: waits while holding (the hold queue), then counts it as
	 * active, or refuses it as the state says. Every successful enter is paired with exit.
	 */
	synchronized void enter(POAImpl poa) {
		while (state == State._HOLDING && !poa.isDestroyed()) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new TRANSIENT("interrupted while held", OMG_MINOR_1, CompletionStatus.COMPLETED_NO);
			}
		}
		if (state == State._DISCARDING)
			throw new TRANSIENT("POAManager discarding requests", OMG_MINOR_1, CompletionStatus.COMPLETED_NO);
		if (state == State._INACTIVE)
			throw new OBJ_ADAPTER("POAManager inactive", OMG_MINOR_1, CompletionStatus.COMPLETED_NO);
		active++;
	}

	synchronized void exit() {
		active--;
		notifyAll();
	}

	public void activate() throws AdapterInactive {
		setState(State._ACTIVE, false);
	}

	public void hold_requests(boolean waitForCompletion) throws AdapterInactive {
		setState(State._HOLDING, waitForCompletion);
	}

	public void discard_requests(boolean waitForCompletion) throws AdapterInactive {
		setState(State._DISCARDING, waitForCompletion);
	}

	public void deactivate(boolean etherealize, boolean waitForCompletion) throws AdapterInactive {
		setState(State._INACTIVE, waitForCompletion);
		if (etherealize) {
			Object[] list;
			synchronized (this) {
				list = poas.toArray();
			}
			for (int i = 0; i < list.length; i++)
				((POAImpl) list[i]).etherealizeAll();
		}
	}

	public synchronized State get_state() {
		return State.from_int(state);
	}

	private void setState(int newState, boolean waitForCompletion) throws AdapterInactive {
		if (Trc.isLoggable(1024L))
			Trc.info(1024L, "state ", Trc.str(state), " -> ", Trc.str(newState), CLASS, "setState:95");
		synchronized (this) {
			if (state == State._INACTIVE)
				throw new AdapterInactive();
			state = newState;
			notifyAll();
		}
		if (waitForCompletion)
			waitIdle();
	}

	/** Waits until no request runs in this manager's POAs; BAD_INV_ORDER inside one of them. */
	synchronized void waitIdle() {
		if (POACurrent.inInvocation(null, this))
			throw new BAD_INV_ORDER("wait_for_completion inside a request", OMG_MINOR_3,
					CompletionStatus.COMPLETED_NO);
		while (active > 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Called by the ORB's shutdown: destroys the root POA (and so every POA), etherealizing the
	 * servants. Waiting from inside a request of this ORB would deadlock: BAD_INV_ORDER with the
	 * minor code the ORB maps.
	 */
	public static void shutdown(com.ibm.rmi.iiop.ORB orb, boolean waitForCompletion) {
		if (waitForCompletion && POACurrent.inInvocation(orb, null))
			throw new BAD_INV_ORDER("shutdown(true) inside a request", OMG_MINOR_6, CompletionStatus.COMPLETED_NO);
		POAImpl root = POAImpl.rootOf(orb);
		if (root != null)
			root.destroy(true, waitForCompletion);
	}
}
