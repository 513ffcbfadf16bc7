package com.ibm.CORBA.iiop;

/**
 * A reply as received by the client. Its implementation is the input stream
 * positioned at the reply body.
 */
public interface ClientResponse {

    int NO_EXCEPTION = 0;
    int USER_EXCEPTION = 1;
    int SYSTEM_EXCEPTION = 2;
    int LOCATION_FORWARD = 3;
    int LOCATION_FORWARD_PERM = 4;
    int NEEDS_ADDRESSING_MODE = 5;

    int getReplyStatus();

    int getRequestId();

    com.ibm.rmi.ServiceContext getServiceContext(int id);

    /** The IOR of a LOCATION_FORWARD(_PERM) reply, else null. */
    IOR getForwardedIOR();

    /** The exception of a SYSTEM_EXCEPTION reply, else null. */
    org.omg.CORBA.SystemException getSystemException();

    /** The repository id of a USER_EXCEPTION reply, not consumed. */
    String peekUserExceptionId();
}
