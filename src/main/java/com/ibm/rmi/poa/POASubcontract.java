package com.ibm.rmi.poa;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.ForwardRequest;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.ServerRequestReader;
import com.ibm.rmi.pi.ForwardRequestWrapper;

/**
 * The POA's server subcontract: finds the POA named by the key (asking adapter activators
 * on the way), passes the request through the POA manager, finds the servant, sets the POA
 * Current and lets the transport run the servant.
 */
public class POASubcontract implements ServerSubcontract {

	private static final String CLASS = POASubcontract.class.getName();

	/** The subcontract id in the keys of POA references. */
	public static final int SCID = 2;

	final POAImpl root;

	POASubcontract(POAImpl root) {
		this.root = root;
	}

	/** References of POA objects are made by their POA. */
	public IOR createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile) {
		throw new BAD_OPERATION("POA references are created by the POA");
	}

	public void destroyObjref(org.omg.CORBA.Object obj) {
		throw new BAD_OPERATION("POA objects are deactivated through the POA");
	}

	/** The POA and object id of key: OBJECT_NOT_EXIST if there is no such POA (any more). */
	private POACurrent.Invocation resolve(ObjectKey key, String operation) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(key.getUserKey()));
			in.readInt();
			POAImpl poa = root;
			for (int n = in.readShort(); poa != null && n > 0; n--)
				poa = poa.child(in.readUTF(), true);
			byte[] oid = poa == null ? null : poa.objectId(key);
			if (oid != null)
				return new POACurrent.Invocation(poa, oid, operation);
		} catch (IOException e) {
			// not a key of ours
		}
		throw new OBJECT_NOT_EXIST("no POA for " + key, 1330446340, CompletionStatus.COMPLETED_NO);
	}

	public ServerResponse dispatch(ServerRequestReader request) {
		POACurrent.Invocation inv;
		try {
			inv = resolve(request.getObjectKeyObject(), request.getOperationName());
			inv.poa.manager.enter(inv.poa);
		} catch (SystemException e) {
			return request.createSystemExceptionResponse(e);
		}
		POACurrent.push(inv);
		try {
			inv.poa.incarnate(inv);
			if (Trc.isLoggable(512L))
				Trc.info(512L, inv.operation, " on ", inv.servant.getClass().getName(), CLASS, "dispatch:82");
			Object target = inv.servant instanceof DynamicImplementation
					? new ServerRequestImpl.Invoker((DynamicImplementation) inv.servant) : inv.servant;
			if (request.requestInfo != null) // PI: the object id and POA path
				((com.ibm.rmi.pi.ServerRequestInfoImpl) request.requestInfo).setAdapter(inv.poa.path(), inv.oid);
			// PI: receive_request (servant located, before it runs)
			if (!inv.poa.singleThread)
				return request.invokeServant(target);
			synchronized (inv.poa.threadLock) {
				return request.invokeServant(target);
			}
		} catch (ForwardRequest e) {
			throw new ForwardRequestWrapper(e.forward_reference);
		} catch (SystemException e) {
			return request.createSystemExceptionResponse(e);
		} finally {
			try {
				inv.poa.postinvoke(inv);
			} finally {
				POACurrent.pop();
				inv.poa.manager.exit();
			}
		}
	}

	/** null (the object is here) or OBJECT_NOT_EXIST; servant managers count as here. */
	public IOR locate(ObjectKey key) {
		POACurrent.Invocation inv = resolve(key, "");
		if (inv.poa.servant(inv.oid) == null
				&& inv.poa.processing == org.omg.PortableServer.RequestProcessingPolicyValue._USE_ACTIVE_OBJECT_MAP_ONLY)
			throw new OBJECT_NOT_EXIST("object not active", 1330446340, CompletionStatus.COMPLETED_NO);
		return null;
	}

	/**
	 * POA servants are not handed to colocated callers: a POA servant is no CORBA object,
	 * and requests must pass the POA manager, servant managers and POA Current.
	 */
	public boolean isServantSupported() {
		return false;
	}

	/** The active (or default) servant of the key, or null. */
	public Object getServant(ObjectKey key) {
		try {
			POACurrent.Invocation inv = resolve(key, "");
			return inv.poa.servant(inv.oid);
		} catch (SystemException e) {
			return null;
		}
	}
}
