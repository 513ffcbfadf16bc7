package com.ibm.CORBA.iiop;

/** Plugin type SubcontractInit: found by the ORB through its type name. */
public interface SubcontractInit extends Plugin {
}
