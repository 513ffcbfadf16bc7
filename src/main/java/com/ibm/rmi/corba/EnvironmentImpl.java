package com.ibm.rmi.corba;

import org.omg.CORBA.Environment;

/**
 * Holds the exception a DII request ended with.
 */
public class EnvironmentImpl extends Environment {

	private Exception exception;

	public void exception(Exception except) {
		exception = except;
	}

	public Exception exception() {
		return exception;
	}

	public void clear() {
		exception = null;
	}
}
