/*
 * Parses a received Reply or LocateReply header, in either GIOP version layout, and leaves the
 * stream at the body. The constructor passes the contexts to the connection's GIOP handler;
 * getForwardedIOR and getSystemException then read the body from the current position.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.ServiceContext;

import org.omg.CORBA.SystemException;

/**
 * A Reply or LocateReply as received by the client: the input stream
 * positioned at the reply body.
 */
public class ClientResponseImpl extends CDRInputStream implements ClientResponse {

    private final int requestId;
    private final int status;
    private final boolean locate;
    private java.util.List contexts = new java.util.ArrayList();

    ClientResponseImpl(ORB orb, IIOPConnection c, byte[] msg) {
        super(orb, msg, msg.length, IIOPConnection.isLittle(msg));
        setConnection(c);
        locate = msg[7] == IIOPConnection.LOCATE_REPLY;
        setGIOPVersion(msg[4], msg[5]);
        // Skips the 12-byte GIOP message header; version and message type are taken from the raw
        // bytes instead.
        skip(12);
        // Before GIOP 1.2 a Reply's service contexts come before the request id; from 1.2 on they
        // come after the status.
        if (msg[7] == IIOPConnection.REPLY && msg[5] < 2)
            contexts = GIOPImpl.readContexts(this);
        requestId = read_ulong();
        status = read_ulong();
        if (msg[7] == IIOPConnection.REPLY && msg[5] >= 2)
            contexts = GIOPImpl.readContexts(this);
        // a 1.2 LocateReply body may follow its header unpadded: its first 4 bytes are then no padding
        if (msg[5] >= 2 && (!locate || msg.length < 24 || (msg[20] | msg[21] | msg[22] | msg[23]) == 0))
            ServerRequestReader.alignBody(this);
        c.giop.readConnectionContexts(c, contexts);
    }

    public int getReplyStatus() {
        return status;
    }

    public int getRequestId() {
        return requestId;
    }

    public ServiceContext getServiceContext(int id) {
        return GIOPImpl.find(contexts, id);
    }

    public IOR getForwardedIOR() {
        int forward = locate ? 2 : LOCATION_FORWARD;
        // The forward status and the one after it both carry an IOR; any other status returns null
        // without reading.
        if (status != forward && status != forward + 1)
            return null;
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR((com.ibm.rmi.ORB) orb());
        ior.read(this);
        return ior;
    }

    public SystemException getSystemException() {
        if (status != (locate ? 4 : SYSTEM_EXCEPTION))
            return null;
        SystemException e = readSystemException();
        ServiceContext info = getServiceContext(ServerResponseImpl.UNKNOWN_EXCEPTION_INFO);
        // An UNKNOWN sent with the exception-info context becomes an UnknownException wrapping the
        // Throwable read from that context's encapsulation.
        if (info == null || !(e instanceof org.omg.CORBA.UNKNOWN))
            return e;
        return new org.omg.CORBA.portable.UnknownException(
                        (Throwable) com.ibm.rmi.IOR.openEncapsulation(orb(), info.getData()).read_value());
    }
}
