package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.UserKey;

/**
 * The user key given to ORB.register.
 */
public class UserKeyImpl implements UserKey {
	private final byte[] bytes;

	public UserKeyImpl(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
