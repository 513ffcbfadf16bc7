package com.ibm.CORBA.iiop;

/**
 * Creates the Current object an ORB resolves under the name the creator was
 * registered with (com.ibm.rmi.iiop.ORB.registerCurrentCreator).
 */
public interface CurrentCreator {
    org.omg.CORBA.Current create_current();
}
