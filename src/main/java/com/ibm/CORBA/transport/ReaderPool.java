package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Plugin;

/** The ORB's reader pool plugin (default com.ibm.rmi.transport.DefaultReaderPool). */
public interface ReaderPool extends Plugin {

	/** Runs a connection's reader loop on a reader thread of the given name. */
	void startReader(Runnable reader, String name);
}
