/*
 * Answers the client interceptors' questions about one outgoing request.
 * InterceptorManager.sendRequest builds it from the request's IOR and the called object, and after
 * send_request it copies the contexts added here onto the wire request. receiveReply later stores
 * the reply, so its service contexts can be read. Profile and component queries re-encode and
 * parse the IOR on each call; only the object made from it is cached.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.IORHelper;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedComponentSeqHelper;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableInterceptor.ClientRequestInfo;

/**
 * The ClientRequestInfo of one request: the target's IOR, the request
 * contexts the interceptors add, and the reply once it came.
 */
public class ClientRequestInfoImpl extends RequestInfoImpl implements ClientRequestInfo {

    private final IOR ior;

    /** The object the client called; the request goes to ior (the forwarded one after a forward). */
    private final org.omg.CORBA.Object target;

    private org.omg.CORBA.Object effective;

    /** The reply (for its service contexts), null before it came or for a local call. */
    com.ibm.CORBA.iiop.ClientResponse response;

    /**
     * The calling thread's PICurrent table is copied at creation, so later slot changes on the
     * thread are not seen by this request.
     */
    ClientRequestInfoImpl(InterceptorManager im, int requestId, String operation,
                          boolean responseExpected, org.omg.CORBA.Object target, IOR ior) {
        super(im, requestId, operation, responseExpected, im.current.snapshot());
        this.target = target;
        this.ior = ior;
    }

    public org.omg.CORBA.Object target() {
        // Without an explicit target (sendRequest passes null to mean the request's own IOR), this
        // is the same object effective_target builds once and reuses.
        return target != null ? target : effective_target();
    }

    public org.omg.CORBA.Object effective_target() {
        if (effective == null)
            effective = im.orb.IORToObject(ior);
        return effective;
    }

    /** The IIOP profile of the target's IOR (else its first). */
    public TaggedProfile effective_profile() {
        // The IOR is written out and read back through IORHelper to get its profiles in the
        // standard IOP form.
        OutputStream out = im.orb.create_output_stream();
        ior.write(out);
        TaggedProfile[] profiles = IORHelper.read(out.create_input_stream()).profiles;
        for (int i = 0; i < profiles.length; i++) {
            if (profiles[i].tag == TAG_INTERNET_IOP.value)
                return profiles[i];
        }
        return profiles[0];
    }

    public Any received_exception() {
        return exceptionAny();
    }

    public String received_exception_id() {
        return exceptionId;
    }

    public TaggedComponent get_effective_component(int id) {
        // Index 0 always exists here because get_effective_components throws BAD_PARAM rather than
        // return an empty array.
        return get_effective_components(id)[0];
    }

    /** The components with the id in the IIOP 1.1+ profile body. */
    public TaggedComponent[] get_effective_components(int id) {
        TaggedProfile profile = effective_profile();
        List found = new ArrayList();
        if (profile.tag == TAG_INTERNET_IOP.value) {
            InputStream in = CodecFactoryImpl.encapsulation(im.orb, profile.profile_data, 0);
            // Walks the IIOP profile body in order: the version's major then minor octet, the
            // host, the port and the object key. The key is read and dropped only to reach the
            // component list.
            in.read_octet();
            byte minor = in.read_octet();
            in.read_string();
            in.read_ushort();
            int keyLength = in.read_ulong();
            in.read_octet_array(new byte[keyLength], 0, keyLength);
            // An IIOP 1.0 body (minor 0) ends after the key and has no components, so it yields
            // none and the call ends in BAD_PARAM.
            TaggedComponent[] all = minor > 0 ? TaggedComponentSeqHelper.read(in) : new TaggedComponent[0];
            for (int i = 0; i < all.length; i++) {
                if (all[i].tag == id)
                    found.add(all[i]);
            }
        }
        if (found.isEmpty())
            throw new BAD_PARAM(OMG | 28, CompletionStatus.COMPLETED_NO);
        return (TaggedComponent[]) found.toArray(new TaggedComponent[found.size()]);
    }

    public Policy get_request_policy(int type) {
        throw new INV_POLICY(OMG | 1, CompletionStatus.COMPLETED_NO);
    }

    public void add_request_service_context(ServiceContext sc, boolean replace) {
        addContext(requestContexts, sc, replace);
    }

    com.ibm.rmi.ServiceContext wireContext(boolean request, int id) {
        // Only reply contexts come from the wire; for the request side, or before a reply has
        // arrived, null is returned.
        return request || response == null ? null : response.getServiceContext(id);
    }
}
