package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.Trc;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * A DII request. Its IN and INOUT arguments are sent in list order; the
 * reply fills the result and the OUT and INOUT arguments. Exceptions do not
 * propagate: a system exception, or a user exception (as an
 * UnknownUserException holding it when the ExceptionList names its type),
 * lands in <code>env()</code>.
 */
public class RequestImpl extends org.omg.CORBA.Request {

	private static final String CLASS = RequestImpl.class.getName();

	private final ORB orb;
	private final org.omg.CORBA.Object target;
	private final String operation;
	private final NVList arguments;
	private final NamedValue result;
	private final ExceptionList exceptions;
	private final ContextList contexts;
	private final Environment env;
	private Context ctx;

	/** Set when the reply of a deferred request has been processed. */
	private boolean responseReceived;

	public RequestImpl(ORB orb, org.omg.CORBA.Object target, Context ctx, String operation,
			NVList arguments, NamedValue result, ExceptionList exceptions, ContextList contexts) {
		this.orb = orb;
		this.target = target;
		this.ctx = ctx;
		this.operation = operation;
		this.arguments = arguments != null ? arguments : orb.create_list(0);
		this.result = result != null ? result : orb.create_named_value("", orb.create_any(), 0);
		this.exceptions = exceptions != null ? exceptions : orb.create_exception_list();
		this.contexts = contexts != null ? contexts : orb.create_context_list();
		this.env = orb.create_environment();
	}

	public org.omg.CORBA.Object target() {
		return target;
	}

	public String operation() {
		return operation;
	}

	public NVList arguments() {
		return arguments;
	}

	public NamedValue result() {
		return result;
	}

	public Environment env() {
		return env;
	}

	public ExceptionList exceptions() {
		return exceptions;
	}

	public ContextList contexts() {
		return contexts;
	}

	public Context ctx() {
		return ctx;
	}

	public void ctx(Context ctx) {
		this.ctx = ctx;
	}

	public Any add_in_arg() {
		return arguments.add(ARG_IN.value).value();
	}

	public Any add_named_in_arg(String name) {
		return arguments.add_item(name, ARG_IN.value).value();
	}

	public Any add_inout_arg() {
		return arguments.add(ARG_INOUT.value).value();
	}

	public Any add_named_inout_arg(String name) {
		return arguments.add_item(name, ARG_INOUT.value).value();
	}

	public Any add_out_arg() {
		return arguments.add(ARG_OUT.value).value();
	}

	public Any add_named_out_arg(String name) {
		return arguments.add_item(name, ARG_OUT.value).value();
	}

	public void set_return_type(TypeCode type) {
		result.value().type(type);
	}

	public Any return_value() {
		return result.value();
	}

	public void invoke() {
		doInvocation(true);
	}

	public void send_oneway() {
		doInvocation(false);
	}

	public void send_deferred() {
		synchronized (this) {
			responseReceived = false;
		}
		new Thread(new AsynchInvoke(orb, this, false)).start();
	}

	public synchronized boolean poll_response() {
		return responseReceived;
	}

	public synchronized void get_response() {
		while (!responseReceived) {
			try {
				wait();
			} catch (InterruptedException e) {
				// keep waiting for the response
			}
		}
	}

	/**
	 * Runs the request on the deferring thread and wakes up get_response.
	 */
	void completeRequest() {
		try {
			doInvocation(true);
		} finally {
			synchronized (this) {
				responseReceived = true;
				notifyAll();
			}
		}
	}

	private void doInvocation(boolean responseExpected) {
		if (Trc.isLoggable(512L)) Trc.info(512L, operation, target, CLASS, "doInvocation");
		env.clear();
		Delegate delegate = ((ObjectImpl) target)._get_delegate();
		while (true) {
			InputStream in = null;
			try {
				OutputStream out;
				if (delegate instanceof ClientDelegate) {
					out = (OutputStream) ((ClientDelegate) delegate).createRequest(target, operation,
							responseExpected, this);
				} else {
					out = delegate.request(target, operation, responseExpected);
				}
				for (int i = 0; i < arguments.count(); i++) {
					NamedValue nv = arguments.item(i);
					if ((nv.flags() & ARG_IN.value) != 0) {
						nv.value().write_value(out);
					}
				}
				in = delegate.invoke(target, out);
				if (responseExpected) {
					readResults(in);
				}
				return;
			} catch (RemarshalException e) {
				// forwarded: send again
			} catch (ApplicationException e) {
				env.exception(userException(e));
				delegate.releaseReply(target, e.getInputStream());
				return;
			} catch (SystemException e) {
				env.exception(e);
				return;
			} catch (org.omg.CORBA.Bounds e) {
				throw new INTERNAL(e.toString());
			} finally {
				if (in != null) {
					delegate.releaseReply(target, in);
				}
			}
		}
	}

	/** Reads the result and the OUT and INOUT arguments of a reply (also for the interceptors' receive_reply). */
	public void readResults(InputStream in) throws org.omg.CORBA.Bounds {
		Any value = result.value();
		int kind = value.type().kind().value();
		if (kind != TCKind._tk_void && kind != TCKind._tk_null) {
			value.read_value(in, value.type());
		}
		for (int i = 0; i < arguments.count(); i++) {
			NamedValue nv = arguments.item(i);
			if ((nv.flags() & ARG_OUT.value) != 0) {
				nv.value().read_value(in, nv.value().type());
			}
		}
	}

	/**
	 * Reads a user exception reply whose type the ExceptionList names into an
	 * UnknownUserException; any other is UNKNOWN, as CORBA says.
	 */
	private Exception userException(ApplicationException e) {
		String id = e.getId();
		try {
			for (int i = 0; i < exceptions.count(); i++) {
				TypeCode tc = exceptions.item(i);
				if (id.equals(tc.id())) {
					Any any = orb.create_any();
					any.read_value(e.getInputStream(), tc);
					return new UnknownUserException(any);
				}
			}
		} catch (org.omg.CORBA.UserException ue) {
			// Bounds or BadKind: an ExceptionList entry that is not an exception typecode
		}
		return new UNKNOWN("User exception " + id + " not in the request's exception list",
				0x4f4d0001, CompletionStatus.COMPLETED_MAYBE);
	}
}
