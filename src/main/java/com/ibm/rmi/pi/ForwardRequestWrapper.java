package com.ibm.rmi.pi;

import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Carries a ForwardRequest (from an interceptor or a servant manager) out of
 * a dispatch; the transport answers it with a LOCATION_FORWARD reply.
 */
public class ForwardRequestWrapper extends RuntimeException {

    public ForwardRequest forward;

    public ForwardRequestWrapper(ForwardRequest forward) {
        super(forward);
        this.forward = forward;
    }

    public ForwardRequestWrapper(org.omg.CORBA.Object target) {
        this(new ForwardRequest(target));
    }
}
