/*
 * Parses the header of an incoming GIOP Request or LocateRequest in the constructor and leaves the
 * stream positioned at the arguments. It then serves the request: invokeServant dispatches to the
 * servant, which gets its reply stream back through createReply or createExceptionReply on this
 * same object. Every create method builds a ServerResponseImpl and records it as the current
 * reply, so invokeServant returns the last reply created. The header layout depends on the GIOP
 * minor version in byte 5 of the message. In 1.0 and 1.1, service contexts come first and the
 * target is a plain object key; in 1.2 they follow the operation and the target is a TargetAddress
 * union.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.IIOPProfile;
import com.ibm.rmi.ServiceContext;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.Servant;

/**
 * An incoming Request or LocateRequest: the header fields, then the input
 * stream positioned at the arguments; it is also the ResponseHandler that
 * gives the servant its reply stream.
 */
public class ServerRequestReader extends CDRInputStream implements ServerRequest, ResponseHandler {

    private static final String CLASS = ServerRequestReader.class.getName();

    final GIOPImpl giop;
    private final boolean locate;
    private int requestId;
    private boolean responseExpected = true;
    private ObjectKey key;
    private String op;
    private java.util.List contexts = new java.util.ArrayList();
    /** the reply created by the servant (or for it) */
    private ServerResponseImpl reply;
    /** the portable interceptors' request info (com.ibm.rmi.pi) */
    public Object requestInfo;

    ServerRequestReader(GIOPImpl giop, IIOPConnection c, byte[] msg) {
        // The buffer is the whole message, including the 12-byte header, so CDR alignment counts
        // from the message start; byte order comes from the header flags.
        super(giop.orb, msg, msg.length, IIOPConnection.isLittle(msg));
        this.giop = giop;
        setConnection(c);
        locate = msg[7] == IIOPConnection.LOCATE_REQUEST;
        byte minor = msg[5];
        setGIOPVersion((byte) 1, minor);
        skip(12);
        if (locate) {
            requestId = read_ulong();
            // A LocateRequest carries only a request id and a target, so op stays null and
            // contexts stays empty.
            key = minor < 2 ? ObjectKeyImpl.fromBytes(com.ibm.rmi.IOR.readOctets(this)) : readTarget();
            return;
        }
        if (minor < 2) {
            contexts = GIOPImpl.readContexts(this);
            requestId = read_ulong();
            responseExpected = read_boolean();
            // GIOP 1.1 has three reserved octets after response_expected; GIOP 1.0 has none.
            if (minor == 1)
                skip(3);
            key = ObjectKeyImpl.fromBytes(com.ibm.rmi.IOR.readOctets(this));
            op = read_string();
            // The requesting principal is read and discarded.
            com.ibm.rmi.IOR.readOctets(this); // requesting principal
        } else {
            requestId = read_ulong();
            // Only the low bit of response_flags is used: a flags value of 0 gives a oneway
            // request, and 3 expects a response.
            responseExpected = (read_octet() & 1) != 0;
            skip(3);
            key = readTarget();
            op = read_string();
            contexts = GIOPImpl.readContexts(this);
            alignBody(this);
        }
        // Reached only for Request messages, since the LocateRequest branch returns earlier.
        giop.readConnectionContexts(c, contexts);
    }

    /** GIOP 1.2 TargetAddress: KeyAddr, ProfileAddr or ReferenceAddr; null if not IIOP. */
    private ObjectKey readTarget() {
        // The discriminator selects the variant: 0 is a bare object key, 1 is a tagged profile,
        // and any other value is a full IOR.
        switch (read_short()) {
        case 0:
            return ObjectKeyImpl.fromBytes(com.ibm.rmi.IOR.readOctets(this));
        case 1:
            int tag = read_ulong();
            byte[] profile = com.ibm.rmi.IOR.readOctets(this);
            // A non-IIOP profile gives a null key, which needsAddressing reports.
            return tag == IIOPProfile.TAG_INTERNET_IOP ? IIOPProfile.read(orb(), profile).getObjectKeyObject() : null;
        default:
            // The selected index is ignored; the key comes from ior.getProfile().
            read_ulong(); // selected profile index
            com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR((com.ibm.rmi.ORB) orb());
            ior.read(this);
            return ior.getProfile().getObjectKeyObject();
        }
    }

    /** Skips the padding before an 8-aligned GIOP 1.2 body, if a body follows. */
    static void alignBody(CDRReader in) {
        // An offset of 45 gives a pad of 3, moving to 48; an offset of 48 gives a pad of 0. The
        // padding is skipped only if the message extends that far, because a request without
        // arguments may end before it.
        int pad = (8 - in.get_offset() % 8) % 8;
        if (pad > 0 && in.get_offset() + pad <= in.getSize())
            in.skip(pad);
    }

    boolean isLocate() {
        return locate;
    }

    boolean needsAddressing() {
        return key == null;
    }

    public ObjectKey getObjectKeyObject() {
        return key;
    }

    public String getOperationName() {
        return op;
    }

    public int getRequestId() {
        return requestId;
    }

    public boolean isOneWay() {
        return !responseExpected;
    }

    public ServiceContext getServiceContext(int id) {
        return GIOPImpl.find(contexts, id);
    }

    /* ---------------- replies ---------------- */

    ServerResponseImpl newReply(int status) {
        // The ServerResponseImpl constructor writes the reply headers at once, so whatever the
        // servant writes lands in the body. Each call replaces any earlier reply.
        reply = new ServerResponseImpl(this, (IIOPConnection) connection, status);
        return reply;
    }

    public OutputStream createReply() {
        return newReply(ServerResponseImpl.NO_EXCEPTION);
    }

    public OutputStream createExceptionReply() {
        return newReply(ServerResponseImpl.USER_EXCEPTION);
    }

    public ServerResponse createSystemExceptionResponse(SystemException e) {
        ServerResponseImpl r = newReply(ServerResponseImpl.SYSTEM_EXCEPTION);
        r.exception = e;
        // The original Java exception is marshalled as a value into an encapsulation (byte order
        // flag first) and attached as context 9 before the exception body is written.
        if (e instanceof org.omg.CORBA.portable.UnknownException) { // RMI-IIOP: the Java exception goes along
            com.ibm.CORBA.iiop.CDROutputStream out = giop.orb.newOutputStream();
            out.putEndian();
            out.write_value(((org.omg.CORBA.portable.UnknownException) e).originalEx);
            r.addServiceContext(new ServiceContext(ServerResponseImpl.UNKNOWN_EXCEPTION_INFO,
                    com.ibm.rmi.IOR.closeEncapsulation(out)));
        }
        writeSystemException(r, e);
        return r;
    }

    public ServerResponse createLocationForward(IOR ior) {
        ServerResponseImpl r = newReply(ServerResponseImpl.LOCATION_FORWARD);
        r.forward = ior;
        // The IOR forms the body after the LocationForward header.
        ior.write(r);
        return r;
    }

    public static void writeSystemException(OutputStream out, SystemException e) {
        out.write_string(exceptionId(e));
        out.write_ulong(e.minor);
        out.write_ulong(e.completed.value());
    }

    public static String exceptionId(SystemException e) {
        // For example, org.omg.CORBA.BAD_PARAM gives "IDL:omg.org/CORBA/BAD_PARAM:1.0", because
        // substring(14) drops the 14-character "org.omg.CORBA." prefix. A class com.x.MyEx gives
        // "IDL:com/x/MyEx:1.0".
        String name = e.getClass().getName();
        if (e instanceof org.omg.CORBA.portable.UnknownException) // a Tie's wrapper of a Java exception
            return "IDL:omg.org/CORBA/UNKNOWN:1.0";
        if (name.startsWith("org.omg.CORBA."))
            return "IDL:omg.org/CORBA/" + name.substring(14) + ":1.0";
        return "IDL:" + name.replace('.', '/') + ":1.0";
    }

    /**
     * Runs the servant for this request: the special operations _is_a,
     * _non_existent and _interface here, the others through
     * InvokeHandler._invoke. A SystemException becomes a SYSTEM_EXCEPTION
     * reply, any other RuntimeException UNKNOWN.
     */
    public ServerResponse invokeServant(Object servant) {
        // The interceptors' receive_request runs inside the try, so a system exception it throws
        // also becomes a SYSTEM_EXCEPTION reply.
        try {
            // PI: receive_request
            ((com.ibm.rmi.pi.InterceptorManager) giop.orb.getInterceptorManagerWithoutStateCheck())
                            .receiveRequest(this, servant);
            // The argument is a repository id. A Servant answers through _is_a; any other object
            // is checked against its ObjectImpl _ids list.
            if (op.equals("_is_a")) {
                String id = read_string();
                boolean result;
                if (servant instanceof Servant)
                    result = ((Servant) servant)._is_a(id);
                else
                    result = java.util.Arrays.asList(((ObjectImpl) servant)._ids()).contains(id);
                createReply().write_boolean(result);
            } else if (op.equals("_non_existent") || op.equals("_not_existent")) {
                // Objects that are not Servants always answer false.
                createReply().write_boolean(servant instanceof Servant && ((Servant) servant)._non_existent());
            } else if (op.equals("_interface")) {
                org.omg.CORBA.Object def = servant instanceof Servant ? ((Servant) servant)._get_interface_def() : null;
                createReply().write_Object(def);
            } else {
                ((InvokeHandler) servant)._invoke(op, this, this);
            }
        } catch (com.ibm.rmi.pi.ForwardRequestWrapper e) {
            // Rethrown before the SystemException and RuntimeException handlers can turn it into a
            // reply, leaving the forward to the caller.
            throw e;
        } catch (SystemException e) {
            return createSystemExceptionResponse(e);
        } catch (RuntimeException e) {
            if (Trc.isLoggable(1024L))
                Trc.info(1024L, op, e, CLASS, "invokeServant");
            // COMPLETED_MAYBE is used because the servant may have partly run before failing.
            return createSystemExceptionResponse(new UNKNOWN(e.toString(), 1229125639,
                            CompletionStatus.COMPLETED_MAYBE));
        }
        // This is null if neither the servant nor the special operations created a reply.
        return reply;
    }
}
