package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.Profile;
import com.ibm.rmi.ServiceContext;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;

/**
 * An outgoing GIOP Request: the stream the stub writes its arguments on,
 * after the message and request headers.
 */
public class ClientRequestImpl extends IIOPOutputStream implements ClientRequest {

    IIOPConnection connection;
    int requestId;
    private final IOR ior;
    private final String op;
    private final boolean oneway;
    final List contexts = new ArrayList();
    private boolean headerWritten = false;
    /** where the request id sits, so that a retry on another connection can renumber it */
    int idOffset;
    /** the portable interceptors' request info (com.ibm.rmi.pi), between createRequest and invoke */
    public Object requestInfo;

    ClientRequestImpl(ORB orb, IIOPConnection c, IOR ior, String op, boolean responseExpected, byte minor,
                      int requestId) {
        super(orb, c, (byte) 1, minor);
        this.connection = c;
        this.ior = ior;
        this.op = op;
        this.oneway = !responseExpected;
        this.requestId = requestId;
    }

    /** Writes the GIOP and request headers; the arguments follow. */
    void writeHeader() {
        headerWritten = true;
        writeGIOPHeader((byte) IIOPConnection.REQUEST);
        byte[] key = ((Profile) ior.getProfile()).getObjectKey();
        if (GIOPMinor < 2) {
            GIOPImpl.writeContexts(this, contexts);
            idOffset = (get_offset() + 3) & ~3;
            write_ulong(requestId);
            write_boolean(!oneway);
            if (GIOPMinor == 1)
                write_octet_array(new byte[3], 0, 3);
            com.ibm.rmi.IOR.writeOctets(this, key);
            write_string(op);
            write_ulong(0); // requesting principal
        } else {
            idOffset = 12;
            write_ulong(requestId);
            write_octet((byte) (oneway ? 0 : 3));
            write_octet_array(new byte[3], 0, 3);
            GIOPImpl.writeTarget(this, ior);
            write_string(op);
            GIOPImpl.writeContexts(this, contexts);
            alignedPosition(8); // the body starts 8-aligned
        }
    }

    public int getRequestId() {
        return requestId;
    }

    public String getOperationName() {
        return op;
    }

    public boolean isOneWay() {
        return oneway;
    }

    public IOR getIOR() {
        return ior;
    }

    public void addServiceContext(ServiceContext sc) {
        if (headerWritten)
            throw new BAD_INV_ORDER("request header already written", 1229125640, CompletionStatus.COMPLETED_NO);
        ServiceContext old = GIOPImpl.find(contexts, sc.getId());
        if (old != null)
            contexts.remove(old);
        contexts.add(sc);
    }

    public ServiceContext getServiceContext(int id) {
        return GIOPImpl.find(contexts, id);
    }
}
