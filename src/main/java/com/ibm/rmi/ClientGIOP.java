package com.ibm.rmi;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;

/**
 * Client side of the GIOP wire: builds requests, sends them and waits for
 * their replies.
 */
public interface ClientGIOP {

    /** Opens (or reuses) a connection to the target and writes the request header. */
    ClientRequest createRequest(IOR target, String op, boolean responseExpected);

    /** As above for a call on self, by the DII request (else null), as the interceptors see it. */
    ClientRequest createRequest(IOR target, String op, boolean responseExpected, org.omg.CORBA.Object self,
                                org.omg.CORBA.Request request);

    /** Sends the request; waits for the reply (null for a oneway). */
    ClientResponse invoke(ClientRequest req);

    /** Sends a LocateRequest: the target itself, a forwarded IOR, or OBJECT_NOT_EXIST. */
    IOR locate(IOR target);
}
