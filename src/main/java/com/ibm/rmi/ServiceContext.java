package com.ibm.rmi;

/**
 * A service context of a request or reply. The transport writes and reads the list.
 */
public class ServiceContext implements com.ibm.CORBA.iiop.ServiceContext {
	private final int id;
	private final byte[] data;

	public ServiceContext(int id, byte[] data) {
		this.id = id;
		this.data = data;
	}

	public int getId() {
		return id;
	}

	public byte[] getData() {
		return data;
	}

	public String toString() {
		return "ServiceContext[id=0x" + Integer.toHexString(id) + ",length="
				+ (data == null ? 0 : data.length) + "]";
	}
}
