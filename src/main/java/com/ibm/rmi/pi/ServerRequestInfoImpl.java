package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ObjectKey;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableServer.Servant;

/**
 * The ServerRequestInfo of one request: the received request (for its
 * service contexts), the target's key and servant, and the reply contexts
 * the interceptors add.
 */
public class ServerRequestInfoImpl extends RequestInfoImpl implements ServerRequestInfo {

    /** The received request, null for a local call. */
    private final com.ibm.CORBA.iiop.ServerRequest request;

    private final ObjectKey key;

    /** The servant, once located. */
    Object servant;

    /** The POA's name path and the object id, once a POA dispatched the request. */
    private String[] adapterName = new String[0];

    private byte[] objectId;

    /** The thread's PICurrent slots before the request, restored after it. */
    Any[] previousSlots;

    ServerRequestInfoImpl(InterceptorManager im, int requestId, String operation, boolean responseExpected,
                          com.ibm.CORBA.iiop.ServerRequest request, ObjectKey key) {
        super(im, requestId, operation, responseExpected, im.current.emptyTable());
        this.request = request;
        this.key = key;
    }

    public Any sending_exception() {
        return exceptionAny();
    }

    public byte[] object_id() {
        return objectId != null ? objectId : key.getUserKey();
    }

    public byte[] adapter_id() {
        return key.getBytes();
    }

    public String server_id() {
        return String.valueOf(((com.ibm.rmi.iiop.ORB) im.orb).getServerId());
    }

    public String orb_id() {
        return ((com.ibm.rmi.iiop.ORB) im.orb).getORBId();
    }

    public String[] adapter_name() {
        return adapterName;
    }

    public void setAdapter(String[] name, byte[] oid) {
        adapterName = name;
        objectId = oid;
    }

    public String target_most_derived_interface() {
        String[] ids = ids();
        return ids.length > 0 ? ids[0] : "";
    }

    public Policy get_server_policy(int type) {
        throw new INV_POLICY(OMG | 2, CompletionStatus.COMPLETED_NO);
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        im.current.setSlot(slots, id, data);
    }

    public boolean target_is_a(String id) {
        if (servant instanceof Servant)
            return ((Servant) servant)._is_a(id);
        return java.util.Arrays.asList(ids()).contains(id);
    }

    private String[] ids() {
        if (servant instanceof Servant)
            return ((Servant) servant)._all_interfaces(null, object_id());
        if (servant instanceof ObjectImpl)
            return ((ObjectImpl) servant)._ids();
        return new String[0];
    }

    public void add_reply_service_context(ServiceContext sc, boolean replace) {
        addContext(replyContexts, sc, replace);
    }

    com.ibm.rmi.ServiceContext wireContext(boolean request, int id) {
        return request && this.request != null ? this.request.getServiceContext(id) : null;
    }
}
