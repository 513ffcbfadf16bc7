package com.ibm.rmi;

/**
 * The code set component of this ORB (native char and wchar sets) or one read from an IOR.
 */
public class CodeSetComponentInfo extends com.ibm.CORBA.iiop.CodeSetComponentInfo {
	public CodeSetComponentInfo() {
	}

	public CodeSetComponentInfo(int nativeChar, int nativeWChar) {
		nativeCharCodeSet = nativeChar;
		nativeWCharCodeSet = nativeWChar;
	}
}
