package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.ras.Trc;

import java.io.IOException;
import java.util.Arrays;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * Client-side delegate of an object reference: sends the requests of static
 * stubs and of the DII over the ORB's client GIOP and turns the replies into
 * results, exceptions and retries. The colocated path is added by
 * com.ibm.CORBA.iiop.ClientDelegate.
 */
public abstract class ClientDelegate extends org.omg.CORBA_2_3.portable.Delegate
		implements com.ibm.CORBA.iiop.ClientSubcontract, com.ibm.CORBA.iiop.Delegate {

	private static final String CLASS = ClientDelegate.class.getName();

	private static final String OBJECT_ID = "IDL:omg.org/CORBA/Object:1.0";

	/** The ORB this delegate belongs to. */
	protected ORB orb;

	/** The IOR this delegate was set up from. */
	protected IOR ior;

	/** Where requests go after a location forward; null while they go to <code>ior</code>. */
	protected IOR locatedIOR;

	public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
		this.orb = orb;
	}

	public void setOrb(ORB orb, com.ibm.rmi.IOR ior) {
		unmarshal(ior);
		setOrb((com.ibm.CORBA.iiop.ORB) orb);
	}

	public void setOrb(ORB orb, com.ibm.rmi.IOR ior, Object servant, ServerSubcontract subcontract) {
		setOrb(orb, ior);
	}

	public IOR marshal() {
		return ior;
	}

	public void unmarshal(IOR ior) {
		this.ior = ior;
		locatedIOR = null;
	}

	public void unexport() {
	}

	public boolean isClientCallback() {
		return false;
	}

	public IOR getCallbackIOR(String host, int port) {
		return null;
	}

	/**
	 * Request counting belongs to the colocated path; without a local servant
	 * no call may run locally.
	 */
	public int incrementRequestCounter() {
		return -1;
	}

	public void decrementRequestCounter(ServantObjectImpl servantObject) {
	}

	public Object getCorbaServant() {
		return null;
	}

	public ServantObjectImpl getServant() {
		return null;
	}

	public Object getTarget() {
		return null;
	}

	public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
		return orb;
	}

	public String get_codebase(org.omg.CORBA.Object self) {
		return ior == null ? null : ior.getCodebase();
	}

	// ---------------------------------------------------------------- remote requests

	public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
		return (OutputStream) createRequest(self, operation, responseExpected);
	}

	public ClientRequest createRequest(org.omg.CORBA.Object self, String operation,
			boolean responseExpected) {
		return createRequest(self, operation, responseExpected, null);
	}

	/**
	 * Starts a request to the current target (the forwarded one after a
	 * location forward). <code>request</code> is the DII request, or null for a
	 * stub's request.
	 */
	public ClientRequest createRequest(org.omg.CORBA.Object self, String operation,
			boolean responseExpected, Request request) {
		if (Trc.isLoggable(512L)) Trc.info(512L, operation, locatedIOR != null ? "forwarded" : "original", CLASS, "createRequest");
		if (locatedIOR == null && orb.getLocateRequest()) // com.ibm.CORBA.enableLocateRequest
			locatedIOR = orb.getClientGIOP().locate(ior);
		IOR target = locatedIOR != null ? locatedIOR : ior;
		// PI: send_request runs inside the client GIOP's createRequest, before the header is written.
		try {
			return orb.getClientGIOP().createRequest(target, operation, responseExpected, self, request);
		} catch (com.ibm.rmi.pi.ForwardRequestWrapper e) {
			// a client interceptor redirected the request
			locatedIOR = orb.objectToIOR(e.forward.forward);
			return createRequest(self, operation, responseExpected, request);
		}
	}

	public InputStream invoke(org.omg.CORBA.Object self, OutputStream output)
			throws ApplicationException, RemarshalException {
		ClientResponse response = invoke((ClientRequest) output);
		if (response == null) {
			return null;
		}
		InputStream in = (InputStream) response;
		if (response.getReplyStatus() == ClientResponse.USER_EXCEPTION) {
			throw new ApplicationException(response.peekUserExceptionId(), in);
		}
		return in;
	}

	/**
	 * Sends the request and waits for its reply (none for a oneway). A system
	 * exception reply is thrown; a location forward sets the new target and
	 * throws RemarshalException so that the caller sends the request again. The
	 * response of a NO_EXCEPTION or USER_EXCEPTION reply is returned.
	 */
	public ClientResponse invoke(ClientRequest request) throws RemarshalException {
		com.ibm.rmi.pi.InterceptorManager im = (com.ibm.rmi.pi.InterceptorManager) orb
				.getInterceptorManagerWithoutStateCheck();
		ClientResponse response;
		try {
			try {
				response = orb.getClientGIOP().invoke(request);
			} catch (org.omg.CORBA.SystemException e) {
				im.receiveReply(request, null, e);
				throw e;
			}
			// PI: receive_reply / receive_exception / receive_other
			im.receiveReply(request, response, null);
		} catch (com.ibm.rmi.pi.ForwardRequestWrapper e) {
			// a client interceptor redirected the request
			locatedIOR = orb.objectToIOR(e.forward.forward);
			throw new RemarshalException();
		}
		if (response == null) {
			return null;
		}
		int status = response.getReplyStatus();
		if (Trc.isLoggable(512L)) Trc.info(512L, request.getOperationName(), Trc.str(status), CLASS, "invoke");
		switch (status) {
		case ClientResponse.NO_EXCEPTION:
		case ClientResponse.USER_EXCEPTION:
			return response;
		case ClientResponse.SYSTEM_EXCEPTION:
			org.omg.CORBA.SystemException e = response.getSystemException();
			releaseResponse((InputStream) response);
			throw e;
		case ClientResponse.LOCATION_FORWARD:
		case ClientResponse.LOCATION_FORWARD_PERM:
			locatedIOR = response.getForwardedIOR();
			releaseResponse((InputStream) response);
			throw new RemarshalException();
		case ClientResponse.NEEDS_ADDRESSING_MODE: // send again with the GIOP 1.2 target address the server asks for
			orb.setAddressingDisposition(((InputStream) response).read_short());
			releaseResponse((InputStream) response);
			throw new RemarshalException();
		default:
			releaseResponse((InputStream) response);
			throw new INTERNAL("Unexpected reply status " + status, 0x4942F2C0,
					CompletionStatus.COMPLETED_MAYBE);
		}
	}

	public void releaseReply(org.omg.CORBA.Object self, InputStream input) {
		releaseResponse(input);
	}

	private static void releaseResponse(InputStream input) {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				// nothing left to free
			}
		}
	}

	/**
	 * Calls one of the CORBA object operations on the server; answers the
	 * reply body's boolean, or the object for _interface.
	 */
	private Object callObjectOperation(org.omg.CORBA.Object self, String operation, String argument) {
		while (true) {
			InputStream in = null;
			try {
				OutputStream out = request(self, operation, true);
				if (argument != null) {
					out.write_string(argument);
				}
				in = invoke(self, out);
				if ("_interface".equals(operation)) {
					return in.read_Object();
				}
				return Boolean.valueOf(in.read_boolean());
			} catch (ApplicationException e) {
				throw new UNKNOWN("Unexpected user exception " + e.getId() + " in " + operation,
						0x4942F2C1, CompletionStatus.COMPLETED_MAYBE);
			} catch (RemarshalException e) {
				// forwarded: send again
			} finally {
				releaseReply(self, in);
			}
		}
	}

	// ---------------------------------------------------------------- CORBA object operations

	/**
	 * Answers true when the stub's ids, the IOR's type id or the CORBA Object id
	 * name the repository id, without asking the server.
	 */
	public boolean is_a_byRepid(org.omg.CORBA.Object self, String repositoryId) {
		if (OBJECT_ID.equals(repositoryId)) {
			return true;
		}
		if (self instanceof ObjectImpl && Arrays.asList(((ObjectImpl) self)._ids()).contains(repositoryId)) {
			return true;
		}
		IOR target = locatedIOR != null ? locatedIOR : ior;
		return target != null && repositoryId.equals(target.getTypeId());
	}

	public boolean is_a_byServer(org.omg.CORBA.Object self, String repositoryId) {
		return ((Boolean) callObjectOperation(self, "_is_a", repositoryId)).booleanValue();
	}

	public boolean is_a(org.omg.CORBA.Object self, String repositoryId) {
		return is_a_byRepid(self, repositoryId) || is_a_byServer(self, repositoryId);
	}

	public boolean non_existent(org.omg.CORBA.Object self) {
		try {
			return ((Boolean) callObjectOperation(self, "_non_existent", null)).booleanValue();
		} catch (OBJECT_NOT_EXIST e) {
			return true;
		}
	}

	public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
		return (org.omg.CORBA.Object) callObjectOperation(self, "_interface", null);
	}

	public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
		return self;
	}

	public void release(org.omg.CORBA.Object self) {
	}

	public int hash(org.omg.CORBA.Object self, int maximum) {
		com.ibm.rmi.Profile profile = (com.ibm.rmi.Profile) ior.getProfile();
		int h = Arrays.hashCode(profile.getObjectKey()) * 31 + profile.getPort();
		return (int) ((h & 0x7fffffffL) % ((long) maximum + 1));
	}

	/**
	 * Two references are equivalent when their IORs name the same host, port
	 * and object key.
	 */
	public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
		if (self == other) {
			return true;
		}
		if (!(other instanceof ObjectImpl)) {
			return false;
		}
		org.omg.CORBA.portable.Delegate d = ((ObjectImpl) other)._get_delegate();
		if (!(d instanceof com.ibm.CORBA.iiop.ClientSubcontract)) {
			return false;
		}
		IOR otherIOR = ((com.ibm.CORBA.iiop.ClientSubcontract) d).marshal();
		if (otherIOR == null || ior == null) {
			return otherIOR == ior;
		}
		com.ibm.rmi.Profile p1 = (com.ibm.rmi.Profile) ior.getProfile();
		com.ibm.rmi.Profile p2 = (com.ibm.rmi.Profile) otherIOR.getProfile();
		return p1.getPort() == p2.getPort() && p1.getHost().equals(p2.getHost())
				&& Arrays.equals(p1.getObjectKey(), p2.getObjectKey());
	}

	// ---------------------------------------------------------------- DII

	public Request request(org.omg.CORBA.Object self, String operation) {
		return new RequestImpl(orb, self, null, operation, null, null, null, null);
	}

	public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
			NVList arguments, NamedValue result) {
		return new RequestImpl(orb, self, ctx, operation, arguments, result, null, null);
	}

	public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
			NVList arguments, NamedValue result, ExceptionList exceptions, ContextList contexts) {
		return new RequestImpl(orb, self, ctx, operation, arguments, result, exceptions, contexts);
	}
}
