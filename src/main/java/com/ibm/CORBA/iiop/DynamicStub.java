package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * A dynamically generated stub; its delegate is held by the stub it wraps.
 */
public interface DynamicStub {
	ObjectImpl getStub();
}
