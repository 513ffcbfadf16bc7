package com.ibm.CORBA.channel.orb;

/**
 * Whether the ORB dispatches messages on its ThreadPool (ALWAYS) or on the
 * channel's own threads (NEVER).
 */
public final class ORBWorkQueueUsePolicy {
	public static final ORBWorkQueueUsePolicy ALWAYS = new ORBWorkQueueUsePolicy("ALWAYS");

	public static final ORBWorkQueueUsePolicy NEVER = new ORBWorkQueueUsePolicy("NEVER");

	private final String name;

	private ORBWorkQueueUsePolicy(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
