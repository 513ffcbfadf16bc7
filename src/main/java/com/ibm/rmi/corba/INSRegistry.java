package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.rmi.iiop.ServerRequestReader;
import com.ibm.rmi.pi.ForwardRequestWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;

/**
 * Services published for INS: a request to corbaloc:iiop:host:port/Name (the
 * object key is the bytes of Name) is forwarded to the object registered
 * under Name. The subcontract registry hands such keys to this subcontract.
 */
public class INSRegistry implements com.ibm.CORBA.iiop.ServerSubcontract {

    private final com.ibm.rmi.iiop.ORB orb;

    private final Map services = new ConcurrentHashMap();

    public INSRegistry(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    public void registerService(String name, org.omg.CORBA.Object obj) {
        services.put(name, obj);
    }

    /** The object published under name, or null. */
    public org.omg.CORBA.Object getService(String name) {
        return (org.omg.CORBA.Object) services.get(name);
    }

    private org.omg.CORBA.Object service(ObjectKey key) {
        org.omg.CORBA.Object obj = getService(new String(key.getBytes()));
        if (obj == null)
            throw new OBJECT_NOT_EXIST(1330446338, CompletionStatus.COMPLETED_NO);
        return obj;
    }

    /** Answers with a LOCATION_FORWARD to the published object. */
    public ServerResponse dispatch(ServerRequestReader request) {
        throw new ForwardRequestWrapper(service(request.getObjectKeyObject()));
    }

    public IOR locate(ObjectKey key) {
        return orb.objectToIOR(service(key));
    }

    public IOR createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile) {
        throw new BAD_OPERATION("INS services are published, not created");
    }

    public void destroyObjref(org.omg.CORBA.Object obj) {
        services.values().remove(obj);
    }

    public boolean isServantSupported() {
        return false;
    }

    public Object getServant(ObjectKey key) {
        return null;
    }
}
