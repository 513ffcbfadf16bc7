package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;

/**
 * An IIOP profile (TAG_INTERNET_IOP): GIOP version, host, port, object key and
 * tagged components. Implemented by IIOPProfile.
 */
public interface Profile extends com.ibm.CORBA.iiop.Profile {
	String getHost();

	int getPort();

	byte getGIOPMajor();

	byte getGIOPMinor();

	ObjectKey getObjectKeyObject();

	byte[] getObjectKey();

	/** the TAG_CODE_SETS component, or null if the profile has none */
	CodeSetComponentInfo getCodeSetComponentInfo();

	/** the data of the first tagged component with this tag, or null */
	byte[] getComponent(int tag);

	/** adds a tagged component (e.g. from an IOR interceptor) */
	void addComponent(int tag, byte[] data);
}
