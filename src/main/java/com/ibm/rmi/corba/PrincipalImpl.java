package com.ibm.rmi.corba;

/**
 * A Principal: the octets naming the caller.
 */
public class PrincipalImpl extends org.omg.CORBA.Principal {

	private byte[] value = new byte[0];

	public void name(byte[] value) {
		this.value = (value == null) ? new byte[0] : value;
	}

	public byte[] name() {
		return value;
	}
}
