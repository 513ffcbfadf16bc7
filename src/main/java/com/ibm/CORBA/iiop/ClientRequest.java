package com.ibm.CORBA.iiop;

/**
 * An outgoing request. Its implementation is the output stream the stub
 * writes the arguments on.
 */
public interface ClientRequest {

    int getRequestId();

    String getOperationName();

    boolean isOneWay();

    IOR getIOR();

    /** Adds a request service context; only before the header is written. */
    void addServiceContext(com.ibm.rmi.ServiceContext sc);

    com.ibm.rmi.ServiceContext getServiceContext(int id);
}
