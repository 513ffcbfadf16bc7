package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ObjectKey;

/**
 * Object keys. A key made by this ORB is the 4 magic bytes, the subcontract id and the
 * server id (4 bytes each, big endian) and the user key. Any other key is foreign:
 * its subcontract and server ids are -1 and its user key is the whole key.
 */
public final class ObjectKeyImpl implements ObjectKey {
	private static final byte[] MAGIC = { 'O', 'K', 'e', 'y' };
	private static final int HEADER = 12;

	private final byte[] bytes;
	private final int scid;
	private final int serverId;

	private ObjectKeyImpl(byte[] bytes, int scid, int serverId) {
		this.bytes = bytes;
		this.scid = scid;
		this.serverId = serverId;
	}

	/** A key of this ORB. */
	public static ObjectKey create(int scid, int serverId, byte[] userKey) {
		byte[] b = new byte[HEADER + userKey.length];
		System.arraycopy(MAGIC, 0, b, 0, 4);
		IIOPConnection.putInt(b, 4, scid, false);
		IIOPConnection.putInt(b, 8, serverId, false);
		System.arraycopy(userKey, 0, b, HEADER, userKey.length);
		return new ObjectKeyImpl(b, scid, serverId);
	}

	/** The key of these wire bytes (own or foreign). */
	public static ObjectKey fromBytes(byte[] b) {
		boolean own = b.length >= HEADER;
		for (int i = 0; own && i < 4; i++)
			own = b[i] == MAGIC[i];
		if (!own)
			return new ObjectKeyImpl(b, -1, -1);
		return new ObjectKeyImpl(b, IIOPConnection.getInt(b, 4, false), IIOPConnection.getInt(b, 8, false));
	}

	public int getServerId() {
		return serverId;
	}

	public int getSubcontractId() {
		return scid;
	}

	public byte[] getUserKey() {
		return scid == -1 ? bytes : java.util.Arrays.copyOfRange(bytes, HEADER, bytes.length);
	}

	public byte[] getBytes() {
		return bytes;
	}

	public boolean equals(Object o) {
		return o instanceof ObjectKey && java.util.Arrays.equals(bytes, ((ObjectKey) o).getBytes());
	}

	public int hashCode() {
		return java.util.Arrays.hashCode(bytes);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("ObjectKey[scid=").append(scid).append(",serverId=0x")
				.append(Integer.toHexString(serverId)).append(",key=");
		for (int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xff;
			sb.append(c >= 0x20 && c < 0x7f ? String.valueOf((char) c) : "\\" + Integer.toHexString(c));
		}
		return sb.append(']').toString();
	}
}
