package com.ibm.rmi.iiop;

import java.util.Properties;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;

/**
 * Answers the bootstrap protocol on the ORB's listeners: requests to the
 * object key "INIT", operation get(string name) returning the initial
 * reference (nil if unknown) and list() returning the names of the initial
 * references.
 */
public class BootstrapServer {

    private static final byte[] KEY = { 'I', 'N', 'I', 'T' };

    private final ORB orb;

    /** Serves the bootstrap protocol on the ORB's own listener. */
    public BootstrapServer(ORB orb, Properties props) {
        this.orb = orb;
        orb.giopTransport.bootstrap = this;
    }

    /** Serves it on the ORB's listener and on a listener of its own on port. */
    public BootstrapServer(ORB orb, int port, Properties props) {
        this(orb, props);
        orb.createListener(port);
    }

    boolean isBootstrapKey(byte[] key) {
        return java.util.Arrays.equals(KEY, key);
    }

    ServerResponseImpl serve(ServerRequestReader req) {
        String op = req.getOperationName();
        if (op.equals("get")) {
            String name = req.read_string();
            // only this ORB's own references: a remote ask could loop back here
            org.omg.CORBA.Object obj = com.ibm.rmi.corba.InitialReferenceClient.resolveLocal(orb, name);
            if (obj instanceof org.omg.CORBA.LocalObject)
                obj = null;
            ServerResponseImpl reply = (ServerResponseImpl) req.createReply();
            reply.write_Object(obj);
            return reply;
        }
        if (op.equals("list")) {
            ServerResponseImpl reply = (ServerResponseImpl) req.createReply();
            org.omg.CORBA.StringSeqHelper.write(reply, orb.list_initial_services());
            return reply;
        }
        if (op.equals("_is_a") || op.equals("_non_existent")) {
            ServerResponseImpl reply = (ServerResponseImpl) req.createReply();
            reply.write_boolean(op.equals("_is_a"));
            return reply;
        }
        return (ServerResponseImpl) req.createSystemExceptionResponse(new BAD_OPERATION(op, 1229125643,
                        CompletionStatus.COMPLETED_NO));
    }
}
