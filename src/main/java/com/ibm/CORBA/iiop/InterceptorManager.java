package com.ibm.CORBA.iiop;

/**
 * The ORB's view of its portable interceptor manager. The implementation is
 * com.ibm.rmi.pi.InterceptorManager.
 */
public interface InterceptorManager {
}
