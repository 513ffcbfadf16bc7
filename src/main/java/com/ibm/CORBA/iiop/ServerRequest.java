package com.ibm.CORBA.iiop;

/**
 * A request as received by the server: header fields; the implementation
 * is the input stream positioned at the arguments.
 */
public interface ServerRequest {

    ObjectKey getObjectKeyObject();

    String getOperationName();

    int getRequestId();

    boolean isOneWay();

    com.ibm.rmi.ServiceContext getServiceContext(int id);
}
