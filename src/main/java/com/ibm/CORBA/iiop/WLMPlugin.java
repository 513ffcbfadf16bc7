package com.ibm.CORBA.iiop;

/** Plugin type WLMPlugin: found by the ORB through its type name. */
public interface WLMPlugin extends Plugin {
}
