package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Runs the client and server request interceptors around a colocated call
 * (ClientDelegate.servant_preinvoke/servant_postinvoke): stage 1 is
 * send_request and receive_request_service_contexts, stage 2 receive_request,
 * and the response the ending points of both sides.
 */
public class LocalRequest {

    private static int nextId;

    private final InterceptorManager im;

    private final ClientRequestInfoImpl client;

    private final ServerRequestInfoImpl server;

    private final com.ibm.CORBA.iiop.ClientDelegate delegate;

    private Throwable pending;

    public LocalRequest(com.ibm.CORBA.iiop.ORB orb, IOR ior, String operation,
                        com.ibm.CORBA.iiop.ClientDelegate delegate, org.omg.CORBA.Object self) {
        im = (InterceptorManager) orb.getInterceptorManager();
        this.delegate = delegate;
        int id = newId();
        client = im.haveLocalClientInterceptors()
                        ? new ClientRequestInfoImpl(im, id, operation, true, self, ior) : null;
        server = im.haveLocalServerInterceptors()
                        ? new ServerRequestInfoImpl(im, id, operation, true, null,
                                                    ior.getProfile().getObjectKeyObject()) : null;
    }

    private static synchronized int newId() {
        return nextId++;
    }

    public void runRequestInterceptors1() throws ForwardRequest {
        if (client != null)
            im.clientStart(client);
        if (server != null) {
            if (client != null)
                server.requestContexts.putAll(client.requestContexts);
            im.serverStart(server, InterceptorManager.START);
        }
    }

    public void runRequestInterceptors2() throws ForwardRequest {
        if (server != null) {
            server.servant = delegate.getCorbaServant();
            im.serverStart(server, InterceptorManager.INTERMEDIATE);
        }
    }

    /** The exception that ended the local call before the servant ran. */
    public void setException(Throwable exception) {
        pending = exception;
    }

    /**
     * Runs the server and then the client ending points. A ForwardRequest (the
     * pending one or one an interceptor raised) is thrown for the caller to
     * redirect; a system exception an interceptor raised is thrown.
     */
    public void runResponseInterceptors() throws ForwardRequest {
        Throwable outcome = pending;
        if (server != null) {
            outcome = end(server, outcome);
            if (client != null)
                client.replyContexts.putAll(server.replyContexts);
        }
        if (client != null)
            outcome = end(client, outcome);
        if (outcome instanceof ForwardRequest)
            throw (ForwardRequest) outcome;
        if (outcome != pending)
            throw (SystemException) outcome;
    }

    private Throwable end(RequestInfoImpl info, Throwable outcome) {
        if (outcome == null)
            info.setReply();
        else if (outcome instanceof ForwardRequest)
            info.setForward(((ForwardRequest) outcome).forward);
        else if (outcome instanceof SystemException)
            info.setException((SystemException) outcome, null);
        else
            info.setException(new UNKNOWN(outcome.toString(), 0, CompletionStatus.COMPLETED_MAYBE), null);
        try {
            if (info == server)
                im.serverEnd(server);
            else
                im.clientEnd(client);
        } catch (ForwardRequest e) {
            return e;
        } catch (SystemException e) {
            return e;
        }
        return outcome;
    }
}
