package com.ibm.CORBA.iiop;

/**
 * A reply being built by the server; the implementation is the output
 * stream of the reply body.
 */
public interface ServerResponse {

    int getReplyStatus();

    int getRequestId();

    /** Adds a reply service context (server interceptors' send_reply). */
    void addServiceContext(com.ibm.rmi.ServiceContext sc);

    com.ibm.rmi.ServiceContext getServiceContext(int id);
}
