/*
 * Gives a DynamicImplementation servant a ServerRequest backed by the incoming request stream.
 * Invoker._invoke builds one per call. The servant's invoke calls arguments once to read the in
 * and inout values into its own NVList, and records its outcome through set_result or
 * set_exception. reply then writes either an exception reply or a normal reply carrying the result
 * followed by the out and inout values. Because the NVList is kept by reference, the values the
 * servant stores in those same NamedValues are the ones written back.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * The ServerRequest a DynamicImplementation servant gets: arguments read into the servant's
 * NVList from the request stream; the result, out arguments or exception written on the reply.
 */
public class ServerRequestImpl extends org.omg.CORBA.ServerRequest {

	private final String operation;

	private final InputStream in;

	private NVList arguments;

	private Any result;

	private Any exception;

	ServerRequestImpl(String operation, InputStream in) {
		this.operation = operation;
		this.in = in;
	}

	public String operation() {
		return operation;
	}

	public void arguments(NVList list) {
		// The stream has already been consumed by the first call, so a second call is refused with
		// BAD_INV_ORDER rather than reading past the arguments.
		if (arguments != null)
			throw new BAD_INV_ORDER("arguments called twice", 1330446343, CompletionStatus.COMPLETED_NO);
		arguments = list;
		try {
			for (int i = 0; i < list.count(); i++) {
				NamedValue nv = list.item(i);
				// Only in and inout values travel in the request and are read in list order, so
				// the NVList must list the parameters in their declared order; out values are left
				// for the servant to fill.
				if (nv.flags() == ARG_IN.value || nv.flags() == ARG_INOUT.value)
					nv.value().read_value(in, nv.value().type());
			}
		} catch (org.omg.CORBA.Bounds e) {
			throw new org.omg.CORBA.INTERNAL(e.toString());
		}
	}

	public void set_result(Any any) {
		result = any;
	}

	public void set_exception(Any any) {
		exception = any;
	}

	public org.omg.CORBA.Context ctx() {
		throw new org.omg.CORBA.NO_IMPLEMENT("request contexts are not sent by this ORB");
	}

	/** Writes the reply the servant left: exception, or result then out/inout arguments. */
	OutputStream reply(ResponseHandler handler) {
		OutputStream out;
		if (exception != null) {
			// A standard exception is thrown instead of written, so the caller builds a system
			// exception reply; any other exception goes out as a user exception reply.
			throwIfSystemException(exception);
			out = handler.createExceptionReply();
			exception.write_value(out);
			return out;
		}
		out = handler.createReply();
		// A null result, from a void operation or when set_result was never called, writes nothing
		// before the out values.
		if (result != null)
			result.write_value(out);
		// arguments is null if the servant never called arguments, and then the reply carries only
		// the result.
		if (arguments != null) {
			try {
				for (int i = 0; i < arguments.count(); i++) {
					NamedValue nv = arguments.item(i);
					if (nv.flags() == ARG_OUT.value || nv.flags() == ARG_INOUT.value)
						nv.value().write_value(out);
				}
			} catch (org.omg.CORBA.Bounds e) {
				throw new org.omg.CORBA.INTERNAL(e.toString());
			}
		}
		return out;
	}

	/** A standard exception in set_exception goes back as a system exception reply. */
	private static void throwIfSystemException(Any any) {
		String id;
		try {
			id = any.type().id();
		} catch (org.omg.CORBA.TypeCodePackage.BadKind e) {
			// An Any whose TypeCode has no id is treated as a user exception.
			return;
		}
		// For example, an id of IDL:omg.org/CORBA/BAD_PARAM:1.0 is read back from the Any and
		// thrown as that system exception.
		if (!id.startsWith("IDL:omg.org/CORBA/"))
			return;
		throw com.ibm.rmi.util.Utility.readSystemException(any.create_input_stream());
	}

	/**
	 * Dispatches to a DynamicImplementation as the transport dispatches to an InvokeHandler;
	 * _is_a/_non_existent are the wrapped servant's.
	 */
	static final class Invoker extends Servant implements InvokeHandler {
		private final DynamicImplementation servant;

		Invoker(DynamicImplementation servant) {
			this.servant = servant;
		}

		/**
		 * Delegated so that the type information matches the wrapped servant, not this wrapper.
		 */
		public String[] _all_interfaces(POA poa, byte[] oid) {
			return servant._all_interfaces(poa, oid);
		}

		public boolean _is_a(String id) {
			return servant._is_a(id);
		}

		public boolean _non_existent() {
			return servant._non_existent();
		}

		public OutputStream _invoke(String op, InputStream in, ResponseHandler handler) {
			ServerRequestImpl request = new ServerRequestImpl(op, in);
			servant.invoke(request);
			// reply runs only after invoke returns, so whichever of set_result or set_exception
			// the servant called last decides the reply.
			return request.reply(handler);
		}
	}
}
