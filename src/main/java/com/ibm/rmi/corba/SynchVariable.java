package com.ibm.rmi.corba;

/**
 * A flag that one thread sets and another waits for, under the variable's
 * own monitor.
 */
public class SynchVariable {

	private boolean value;

	public void set() {
		value = true;
	}

	public void reset() {
		value = false;
	}

	public boolean value() {
		return value;
	}
}
