package com.ibm.rmi.corba;

import org.omg.PortableServer.Servant;

/**
 * _non_existent on a colocated servant.
 */
public class NonExistent extends SpecialMethod {

	/**
	 * A POA servant answers itself; any other reachable tie exists.
	 */
	public boolean execute(Object tie) {
		if (tie instanceof Servant) {
			return ((Servant) tie)._non_existent();
		}
		return false;
	}
}
