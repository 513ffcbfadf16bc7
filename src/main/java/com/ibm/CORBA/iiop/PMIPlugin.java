package com.ibm.CORBA.iiop;

/** Plugin type PMIPlugin: found by the ORB through its type name. */
public interface PMIPlugin extends Plugin {
}
