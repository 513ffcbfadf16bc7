package com.ibm.CORBA.iiop;

/**
 * Base of the ORB's CDR output streams.
 */
public abstract class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream {

	/** Writes the byte order flag, as the first octet of an encapsulation. */
	public abstract void putEndian();

	/** A copy of the bytes written so far. */
	public abstract byte[] toByteArray();

	/** Gives the buffer back to its pool; the stream is empty afterwards. */
	public abstract void releaseBuffer();
}
