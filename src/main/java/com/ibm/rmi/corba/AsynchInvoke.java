package com.ibm.rmi.corba;

/**
 * Runs a deferred DII request on its own thread; when the ORB sent it
 * (send_multiple_requests_deferred) the ORB is told that a response is there.
 */
public class AsynchInvoke implements Runnable {

	private final ORB orb;
	private final RequestImpl request;
	private final boolean notifyORB;

	public AsynchInvoke(ORB orb, RequestImpl request, boolean notifyORB) {
		this.orb = orb;
		this.request = request;
		this.notifyORB = notifyORB;
	}

	public void run() {
		request.completeRequest();
		if (notifyORB) {
			orb.notifyResponse();
		}
	}
}
