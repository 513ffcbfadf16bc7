package com.ibm.rmi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;

/**
 * Receives the requests read by the server side of the transport.
 */
public interface RequestHandler {

    ServerResponse process(ServerRequest serverRequest);

    IOR locate(ObjectKey key);
}
