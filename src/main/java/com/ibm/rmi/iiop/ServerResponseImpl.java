package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ServiceContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A Reply (or LocateReply) being built by the server: the stream the servant
 * writes its result on, after the message and reply headers.
 */
public class ServerResponseImpl extends IIOPOutputStream implements ServerResponse {

    private static final String CLASS = ServerResponseImpl.class.getName();

    static final int NO_EXCEPTION = 0, USER_EXCEPTION = 1, SYSTEM_EXCEPTION = 2, LOCATION_FORWARD = 3;
    /** the UnknownExceptionInfo service context: an UNKNOWN reply's Java exception as a value */
    static final int UNKNOWN_EXCEPTION_INFO = 9;

    private final ServerRequestReader request;
    private final int status;
    private final List contexts = new ArrayList();
    /** contexts added after the header was written */
    private final List late = new ArrayList();
    private int bodyStart;
    /** the exception of a SYSTEM_EXCEPTION reply, the target of a LOCATION_FORWARD, for the portable interceptors */
    public org.omg.CORBA.SystemException exception;
    public com.ibm.CORBA.iiop.IOR forward;

    ServerResponseImpl(ServerRequestReader request, IIOPConnection c, int status) {
        super(request.giop.orb, c, (byte) 1, request.getGIOPMinor());
        this.request = request;
        this.status = status;
        if (!request.isLocate())
            request.giop.addConnectionContexts(c, contexts, false);
        writeHeader(this, contexts);
    }

    private void writeHeader(IIOPOutputStream out, List list) {
        boolean reply = !request.isLocate();
        out.writeGIOPHeader((byte) (reply ? IIOPConnection.REPLY : IIOPConnection.LOCATE_REPLY));
        if (reply && GIOPMinor < 2)
            GIOPImpl.writeContexts(out, list);
        out.write_ulong(request.getRequestId());
        out.write_ulong(status);
        if (reply && GIOPMinor >= 2)
            GIOPImpl.writeContexts(out, list);
        if (GIOPMinor >= 2)
            out.alignedPosition(8); // the body starts 8-aligned
        bodyStart = out.get_offset();
    }

    /**
     * The complete message. Contexts added after the header are merged in when
     * the body keeps its alignment (always in GIOP 1.2, whose body is 8-aligned).
     */
    byte[] toMessage() {
        byte[] msg = toByteArray();
        releaseBuffer();
        if (late.isEmpty())
            return msg;
        int oldStart = bodyStart;
        contexts.addAll(late);
        late.clear();
        IIOPOutputStream out = new IIOPOutputStream(request.giop.orb, request.getConnection(), (byte) 1, GIOPMinor);
        writeHeader(out, contexts);
        if ((bodyStart - oldStart) % 8 == 0) {
            out.write_octet_array(msg, oldStart, msg.length - oldStart);
            msg = out.toByteArray();
        } else if (Trc.isLoggable(512L)) {
            Trc.info(512L, "late reply contexts dropped for GIOP 1.", Trc.str(GIOPMinor), CLASS, "toMessage");
        }
        out.releaseBuffer();
        return msg;
    }

    public int getReplyStatus() {
        return status;
    }

    public int getRequestId() {
        return request.getRequestId();
    }

    public void addServiceContext(ServiceContext sc) {
        ServiceContext old = GIOPImpl.find(contexts, sc.getId());
        if (old != null)
            contexts.remove(old);
        late.add(sc);
    }

    public ServiceContext getServiceContext(int id) {
        ServiceContext sc = GIOPImpl.find(late, id);
        return sc != null ? sc : GIOPImpl.find(contexts, id);
    }
}
