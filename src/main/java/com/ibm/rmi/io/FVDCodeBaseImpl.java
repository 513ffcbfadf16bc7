/*
 * Answers CodeBase meta queries from this JVM's own classes. meta resolves a repository id to a
 * local class and returns its id, its name and the repository ids of the interfaces it implements.
 * The object reports a single type id, the CodeBase one.
 */
package com.ibm.rmi.io;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

/**
 * The local CodeBase: describes this JVM's value classes (name, id, supported interfaces).
 */
public class FVDCodeBaseImpl extends org.omg.CORBA.portable.ObjectImpl
		implements CodeBase, org.omg.SendingContext.RunTime {

	public void setPartnerVersion(short major, short minor, short extended) {
	}

	public String[] _ids() {
		return new String[] { "IDL:omg.org/SendingContext/CodeBase:1.0" };
	}

	public FullValueDescription meta(String repositoryId) {
		FullValueDescription d = new FullValueDescription();
		d.id = repositoryId;
		try {
			// getInterfaces lists only the interfaces c declares itself, not those it inherits
			// from superclasses. A class that cannot be loaded is rethrown through
			// Utility.marshal.
			Class c = RepositoryId.get(repositoryId).getClassFromType();
			d.name = c.getName();
			Class[] s = c.getInterfaces();
			d.supported_interfaces = new String[s.length];
			for (int i = 0; i < s.length; i++)
				d.supported_interfaces[i] = RepositoryId.createForAnyType(s[i]);
		} catch (ClassNotFoundException e) {
			throw Utility.marshal(e);
		}
		return d;
	}
}
