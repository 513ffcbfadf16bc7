package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

/**
 * Version of the ORB and of the Java runtime it runs on.
 */
public final class Version {
	private static final String CLASS = Version.class.getName();

	/** The ORB's version: the jar's implementation version, else the source version. */
	public static final String VERSION;
	static {
		String v = Version.class.getPackage() == null ? null : Version.class.getPackage()
				.getImplementationVersion();
		VERSION = v == null ? "1.0" : v;
	}

	/** The lowest Java specification version the ORB is built for. */
	private static final int MIN_JAVA = 17;

	private Version() {
	}

	/** Traces the ORB, Java and OS versions. */
	public static void logVersions() {
		if (Trc.isLoggable(1024L))
			Trc.info(1024L, "ORB version = " + VERSION, ", Java = "
					+ System.getProperty("java.version") + " ("
					+ System.getProperty("java.vendor") + ")", ", OS = "
					+ System.getProperty("os.name") + " " + System.getProperty("os.version")
					+ " " + System.getProperty("os.arch"), CLASS, "logVersions");
	}

	/** Warns when the Java runtime is older than the one the ORB is built for. */
	public static void checkVersions() {
		String spec = System.getProperty("java.specification.version", "0");
		int major;
		try {
			major = Integer.parseInt(spec.startsWith("1.") ? spec.substring(2) : spec);
		} catch (NumberFormatException e) {
			major = 0;
		}
		if (major < MIN_JAVA)
			Trc.warn("ORB " + VERSION + " is built for Java ", Integer.toString(MIN_JAVA),
					"; this runtime is Java " + spec, CLASS, "checkVersions");
	}
}
