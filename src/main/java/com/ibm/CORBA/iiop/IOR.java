package com.ibm.CORBA.iiop;

/**
 * An interoperable object reference.
 */
public abstract class IOR {
	public abstract Profile getProfile();

	public abstract String getTypeId();

	/** "IOR:" and the hex digits of the CDR encapsulation */
	public abstract String stringify();

	/** the codebase URL of the TAG_JAVA_CODEBASE component, or null */
	public abstract String getCodebase();

	public abstract boolean is_nil();

	/** writes the IOR (no encapsulation) */
	public abstract void write(org.omg.CORBA.portable.OutputStream out);
}
