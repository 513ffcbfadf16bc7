package com.ibm.CORBA.iiop;

/** Plugin type LSDPlugin: found by the ORB through its type name. */
public interface LSDPlugin extends Plugin {
}
