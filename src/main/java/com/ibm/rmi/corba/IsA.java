package com.ibm.rmi.corba;

import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableServer.Servant;

/**
 * _is_a on a colocated servant.
 */
public class IsA extends SpecialMethod {

	private static final String OBJECT_ID = "IDL:omg.org/CORBA/Object:1.0";

	/**
	 * Answers whether the tie supports the repository id: a POA servant answers
	 * itself, any other tie by its <code>_ids()</code>.
	 */
	public boolean execute(Object tie, String repositoryId) {
		if (tie instanceof Servant) {
			return ((Servant) tie)._is_a(repositoryId);
		}
		if (OBJECT_ID.equals(repositoryId)) {
			return true;
		}
		return tie instanceof ObjectImpl && java.util.Arrays.asList(((ObjectImpl) tie)._ids()).contains(repositoryId);
	}
}
