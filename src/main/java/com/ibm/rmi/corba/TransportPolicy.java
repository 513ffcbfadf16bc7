package com.ibm.rmi.corba;

/**
 * The ORB's transport mode: the Channel Framework (CFW) or the pluggable
 * Transport plugin (PLUGGABLE, the default). com.ibm.CORBA.TransportMode
 * names a mode by its toString; the named plugins may change it.
 */
public class TransportPolicy {

	/** A transport mode. */
	public static final class Mode {
		private final String name;

		private Mode(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	public static final Mode CFW = new Mode("ChannelFramework");

	public static final Mode PLUGGABLE = new Mode("Pluggable");

	public static final Mode DEFAULT = PLUGGABLE;

	private volatile Mode mode = DEFAULT;

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}
}
