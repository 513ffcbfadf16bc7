package com.ibm.CORBA.iiop;

/**
 * Base of the ORB's CDR input streams.
 */
public abstract class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream {

	/** Returns a position that reset(int) goes back to. */
	public abstract int mark();

	public abstract void reset(int mark);
}
