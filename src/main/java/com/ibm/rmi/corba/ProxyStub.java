package com.ibm.rmi.corba;

/**
 * Marker for stubs that dispatch through a dynamic proxy themselves; a
 * colocated call on one never gets a proxy servant.
 */
public interface ProxyStub {
}
