/*
 * Collects, for InterceptorManager.establishComponents, the tagged components that IOR
 * interceptors add. The manager then copies each one onto the new reference's IIOP profile, in the
 * order added and with duplicates included.
 */
package com.ibm.rmi.pi;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Policy;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.ObjectReferenceFactory;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;

/**
 * The IORInfo of establish_components: collects the tagged components the
 * IOR interceptors add to the IIOP profile of a new reference.
 */
class IORInfoImpl extends LocalObject implements IORInfo {

    final List components = new ArrayList();

    public Policy get_effective_policy(int type) {
        // No policies are kept, so every query ends in INV_POLICY.
        throw new INV_POLICY(RequestInfoImpl.OMG | 2, CompletionStatus.COMPLETED_NO);
    }

    public void add_ior_component(TaggedComponent component) {
        components.add(component);
    }

    public void add_ior_component_to_profile(TaggedComponent component, int profileId) {
        // Only the IIOP profile tag is accepted, since that is the one profile the components go
        // into; any other id is BAD_PARAM.
        if (profileId != TAG_INTERNET_IOP.value)
            throw new BAD_PARAM(RequestInfoImpl.OMG | 29, CompletionStatus.COMPLETED_NO);
        components.add(component);
    }

    public int manager_id() {
        return 0;
    }

    public short state() {
        // Fixed value: ACTIVE is reported on every call.
        return org.omg.PortableInterceptor.ACTIVE.value;
    }

    public ObjectReferenceTemplate adapter_template() {
        throw new NO_IMPLEMENT();
    }

    public ObjectReferenceFactory current_factory() {
        throw new NO_IMPLEMENT();
    }

    public void current_factory(ObjectReferenceFactory factory) {
        throw new NO_IMPLEMENT();
    }
}
