package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.IIOPProfile;
import com.ibm.rmi.iiop.ObjectKeyImpl;
import com.ibm.rmi.iiop.ServerRequestReader;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * The plain server subcontract: subcontract 0 holds the objects of ORB.connect, 1 those
 * of ORB.register, whose missing user keys are resolved by the ORB's ObjectResolver.
 * Servants are ObjectImpls (InvokeHandlers or Ties) kept by their user key.
 */
public class ServerDelegate implements ServerSubcontract {
	private static final String CLASS = ServerDelegate.class.getName();

	protected final ORB orb;
	protected final int scid;
	/** user key (ISO-8859-1 string) -> servant (its ObjectImpl) */
	private final Map servants = new HashMap();
	private long nextKey;

	public ServerDelegate(ORB orb, int scid) {
		this.orb = orb;
		this.scid = scid;
	}

	public IOR createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile) {
		ObjectImpl impl = objectImpl(obj);
		IOR ior = connectedIOR(impl);
		if (ior != null)
			return ior;
		// register (subcontract 1): the server profile by default, and a profile of a
		// reference made before (e.g. by an earlier run) keeps its user key
		if (scid == 1 && profile == null)
			profile = orb.getServerIIOPProfile();
		ObjectKey old = profile == null ? null : profile.getObjectKeyObject();
		byte[] user;
		if (key != null)
			user = key.getBytes();
		else if (scid == 1 && old != null && old.getSubcontractId() == 1)
			user = old.getUserKey();
		else
			synchronized (servants) {
				user = Long.toString(nextKey++, 36).getBytes();
			}
		ObjectKey okey = ObjectKeyImpl.create(scid, orb.getServerId(), user);
		String[] ids = impl._ids();
		String typeId = ids.length > 0 ? ids[0] : "";
		com.ibm.rmi.IOR rior = profile == null
				? new com.ibm.rmi.IOR(orb, typeId, "", 0, okey)
				: new com.ibm.rmi.IOR(orb, typeId, new IIOPProfile((com.ibm.rmi.Profile) profile, okey));
		// PI: IOR interceptors' establish_components add their components to the profile here.
		((com.ibm.rmi.pi.InterceptorManager) orb.getInterceptorManagerWithoutStateCheck())
				.establishComponents((com.ibm.rmi.IIOPProfile) rior.getProfile());
		synchronized (servants) {
			servants.put(keyString(user), impl);
		}
		ClientDelegate d = new ClientDelegate();
		d.setOrb(orb, rior, obj, this);
		impl._set_delegate(d);
		if (Trc.isLoggable(1024L))
			Trc.info(1024L, okey, obj.getClass().getName(), CLASS, "createObjref");
		return rior;
	}

	public void destroyObjref(org.omg.CORBA.Object obj) {
		ObjectImpl impl = objectImpl(obj);
		IOR ior = connectedIOR(impl);
		if (ior == null)
			return;
		ObjectKey key = ior.getProfile().getObjectKeyObject();
		synchronized (servants) {
			servants.remove(keyString(key.getUserKey()));
		}
		// the delegate becomes the DisconnectedDelegate once no colocated request runs
		((com.ibm.rmi.corba.ClientDelegate) impl._get_delegate()).unexport();
	}

	public ServerResponse dispatch(ServerRequestReader request) {
		Object servant = getServant(request.getObjectKeyObject());
		if (servant == null)
			return request.createSystemExceptionResponse(new OBJECT_NOT_EXIST(1330446340,
					CompletionStatus.COMPLETED_NO));
		return request.invokeServant(servant);
	}

	public IOR locate(ObjectKey key) {
		if (getServant(key) == null)
			throw new OBJECT_NOT_EXIST("No object for key " + key, 1330446340,
					CompletionStatus.COMPLETED_NO);
		return null;
	}

	public boolean isServantSupported() {
		return true;
	}

	public Object getServant(ObjectKey key) {
		if (key.getServerId() != orb.getServerId())
			return null;
		byte[] user = key.getUserKey();
		Object servant;
		synchronized (servants) {
			servant = servants.get(keyString(user));
		}
		if (servant == null && scid == 1) {
			ObjectResolver resolver = orb.getObjectResolver();
			org.omg.CORBA.Object obj = resolver == null ? null : resolver.resolve(user);
			if (obj != null) {
				createObjref(new com.ibm.rmi.corba.UserKeyImpl(user), obj,
						orb.getServerIIOPProfile());
				servant = obj;
			}
		}
		return servant;
	}

	/** Colocated calls: no per-call state. */
	public Object doPreinvoke(Object servant, String operation) {
		return null;
	}

	public void doPostinvoke(Object servant, String operation, Object unused, Object cookie,
			Object unused2) {
	}

	private static ObjectImpl objectImpl(org.omg.CORBA.Object obj) {
		if (obj instanceof DynamicStub)
			return ((DynamicStub) obj).getStub();
		if (!(obj instanceof ObjectImpl))
			throw new BAD_PARAM("Not an ObjectImpl: " + obj, 1330446346, CompletionStatus.COMPLETED_NO);
		return (ObjectImpl) obj;
	}

	/** The IOR of obj if this subcontract has connected it, or null. */
	private IOR connectedIOR(ObjectImpl impl) {
		org.omg.CORBA.portable.Delegate d;
		try {
			d = impl._get_delegate();
		} catch (BAD_OPERATION e) {
			return null;
		}
		if (!(d instanceof ClientSubcontract))
			return null;
		IOR ior = ((ClientSubcontract) d).marshal();
		if (ior == null || ior.getProfile() == null)
			return null;
		ObjectKey key = ior.getProfile().getObjectKeyObject();
		if (key.getSubcontractId() != scid || key.getServerId() != orb.getServerId())
			return null;
		synchronized (servants) {
			return servants.get(keyString(key.getUserKey())) == impl ? ior : null;
		}
	}

	private static String keyString(byte[] user) {
		return new String(user, java.nio.charset.StandardCharsets.ISO_8859_1);
	}
}
