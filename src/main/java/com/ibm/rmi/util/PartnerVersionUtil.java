package com.ibm.rmi.util;

/**
 * The version this ORB announces in its partner version service context, and
 * the behaviours that depend on the version a partner announced. A partner
 * major of 0 means another vendor's ORB (or none announced): standard behaviour.
 */
public final class PartnerVersionUtil {

	private static final short ORB_MAJOR = 1;

	private static final short ORB_MINOR = 4;

	private PartnerVersionUtil() {
	}

	public static short getORB_MAJOR() {
		return ORB_MAJOR;
	}

	public static short getORB_MINOR() {
		return ORB_MINOR;
	}

	/** major in the high 16 bits, minor in the low 16 bits */
	public static int pack(short major, short minor) {
		return (major << 16) | (minor & 0xFFFF);
	}

	public static short unpackMajor(int packed) {
		return (short) (packed >>> 16);
	}

	public static short unpackMinor(int packed) {
		return (short) packed;
	}

	private static boolean ownBefore(short major, short minor, int firstMinor) {
		return major == ORB_MAJOR && minor < firstMinor;
	}

	/** Minor 0 serialized with the old serialVersionUID computation. */
	public static boolean useOldSUID(short major, short minor) {
		return ownBefore(major, minor, 1);
	}

	/** Before minor 2 the partner sent no wchar code set: UTF-16 is assumed. */
	public static boolean noWCharCodeset(short major, short minor) {
		return ownBefore(major, minor, 2);
	}

	/** Whether the partner handles wchar data in the FullValueDescription. */
	public static boolean useWChar(short major, short minor) {
		return !ownBefore(major, minor, 2);
	}

	/** Before minor 3 every value, chunked or not, counted in the end tag nesting. */
	public static boolean useOldNestingDepths(short major, short minor) {
		return ownBefore(major, minor, 3);
	}
}
