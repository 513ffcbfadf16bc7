package com.ibm.CORBA.iiop;

/**
 * The ORB's thread pool plugin (default com.ibm.rmi.transport.DefaultThreadPool).
 */
public interface ThreadPool extends Plugin {

	/** Runs work on a pool thread. */
	void execute(Runnable work);

	/** Stops the pool: idle threads end, busy ones end after their work. */
	void cleanup();
}
