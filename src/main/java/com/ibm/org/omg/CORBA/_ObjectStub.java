package com.ibm.org.omg.CORBA;

import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * The generic stub of a reference whose stub class is not on the class path.
 */
public class _ObjectStub extends ObjectImpl {
	private static final String[] OBJECT_IDS = { "IDL:omg.org/CORBA/Object:1.0" };

	public _ObjectStub() {
	}

	/** The type id of the reference, or CORBA::Object's id. */
	public String[] _ids() {
		org.omg.CORBA.portable.Delegate d = _get_delegate();
		IOR ior = d instanceof ClientSubcontract ? ((ClientSubcontract) d).marshal() : null;
		if (ior == null || ior.getTypeId().length() == 0)
			return OBJECT_IDS;
		return new String[] { ior.getTypeId() };
	}
}
