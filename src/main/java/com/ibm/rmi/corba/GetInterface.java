package com.ibm.rmi.corba;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.PortableServer.Servant;

/**
 * _interface (get_interface_def) on a colocated servant.
 */
public class GetInterface extends SpecialMethod {

	/**
	 * A POA servant answers itself; the ORB has no interface repository to
	 * answer for any other tie.
	 */
	public org.omg.CORBA.Object execute(Object tie) {
		if (tie instanceof Servant) {
			return ((Servant) tie)._get_interface_def();
		}
		throw new NO_IMPLEMENT("No interface repository", 0x4f4d0003, CompletionStatus.COMPLETED_NO);
	}
}
