/*
 * Implements the javax.rmi Util, PortableRemoteObject and Stub delegate contracts over two static
 * maps. ties links each exported implementation, compared by identity, to its tie. unconnected
 * holds stubs made before their tie had an ORB. Exporting finds a _Name_Tie class up the
 * superclass chain and registers it. toCorba is the shared path of writeAny, writeRemoteObject,
 * writeAbstractObject and connect: it exports a remote implementation on demand and connects its
 * tie to the stream's ORB. CORBA system exceptions become java.rmi exceptions in
 * mapSystemException and wrapException.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.Serializable;
import java.rmi.AccessException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.UnexpectedException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;

/**
 * The javax.rmi delegates (Util, PortableRemoteObject, Stub) in one stateless class: com.ibm.rmi.ORB
 * names it in the javax.rmi.CORBA.UtilClass / PortableRemoteObjectClass / StubClass properties.
 */
public class RMIDelegate implements javax.rmi.CORBA.UtilDelegate, javax.rmi.CORBA.PortableRemoteObjectDelegate,
		javax.rmi.CORBA.StubDelegate {

	/** Exported objects and their ties. */
	private static final Map ties = Collections.synchronizedMap(new IdentityHashMap());

	/** Stubs toStub made for ties not connected yet, with their ties: Stub.connect connects them. */
	private static final Map unconnected = Collections.synchronizedMap(new java.util.WeakHashMap());

	// Util

	public RemoteException mapSystemException(SystemException e) {
		// An UnknownException carrying a server-side Error, RemoteException or RuntimeException is
		// handed to wrapException so the caller sees that original failure. A RuntimeException is
		// thrown from there rather than returned.
		if (e instanceof UnknownException) {
			Throwable t = ((UnknownException) e).originalEx;
			if (t instanceof Error || t instanceof RemoteException || t instanceof RuntimeException)
				return wrapException(t);
		}
		String n = e.getClass().getName();
		// The message takes the simple class name, the minor code and the completion value. For
		// example, COMM_FAILURE with minor 5 and COMPLETED_NO gives "CORBA COMM_FAILURE 5 1".
		String msg = "CORBA " + n.substring(n.lastIndexOf('.') + 1) + " " + e.minor + " " + e.completed.value();
		// BAD_PARAM, COMM_FAILURE and MARSHAL become MarshalException. INV_OBJREF and
		// OBJECT_NOT_EXIST become NoSuchObjectException. NO_PERMISSION becomes AccessException,
		// and any other kind becomes a plain RemoteException.
		RemoteException r = e instanceof org.omg.CORBA.BAD_PARAM || e instanceof org.omg.CORBA.COMM_FAILURE
				|| e instanceof org.omg.CORBA.MARSHAL ? new MarshalException(msg)
				: e instanceof org.omg.CORBA.INV_OBJREF || e instanceof org.omg.CORBA.OBJECT_NOT_EXIST
						? new NoSuchObjectException(msg)
						: e instanceof org.omg.CORBA.NO_PERMISSION ? new AccessException(msg) : new RemoteException(msg);
		// The original system exception stays reachable through detail.
		r.detail = e;
		return r;
	}

	public RemoteException wrapException(Throwable t) {
		if (t instanceof SystemException)
			return mapSystemException((SystemException) t);
		if (t instanceof Error)
			return new ServerError("Error occurred in server thread", (Error) t);
		if (t instanceof RemoteException)
			return new ServerException("RemoteException occurred in server thread", (Exception) t);
		// Unchecked exceptions are rethrown rather than wrapped, so this method returns only for
		// errors, remote exceptions and checked exceptions.
		if (t instanceof RuntimeException)
			throw (RuntimeException) t;
		return new UnexpectedException(t.toString(), (Exception) t);
	}

	/** A remote implementation as its (connected) tie, anything else as it is. */
	private Object toCorba(Object o, ORB orb) {
		// Null, non-remote values and objects that are already CORBA references pass through
		// untouched; only a remote implementation is replaced.
		if (!(o instanceof Remote) || o instanceof org.omg.CORBA.Object)
			return o;
		Tie tie = getTie((Remote) o);
		if (tie == null) {
			// An implementation not yet exported is exported here, so writing it to a stream is
			// enough to make it reachable. An export failure becomes a marshal exception.
			try {
				exportObject((Remote) o);
			} catch (RemoteException e) {
				throw Utility.marshal(e);
			}
			tie = getTie((Remote) o);
		}
		// tie.orb() throws BAD_OPERATION while the tie has no ORB, and only then is the tie
		// connected to the given ORB. An already connected tie keeps its own ORB.
		try {
			tie.orb();
		} catch (BAD_OPERATION e) {
			tie.orb(orb);
		}
		return tie.thisObject();
	}

	public void writeAny(OutputStream out, Object o) {
		ORB orb = out.orb();
		Any any = orb.create_any();
		o = toCorba(o, orb);
		// The typecode follows the value. A reference goes as objref and null as the AbstractBase
		// abstract interface. A String goes as a WStringValue box over an unbounded wstring, and
		// anything else as a value type with its class's repository id and no members listed.
		if (o instanceof org.omg.CORBA.Object)
			any.insert_Object((org.omg.CORBA.Object) o);
		else if (o == null)
			any.insert_Value(null, orb.create_abstract_interface_tc("IDL:omg.org/CORBA/AbstractBase:1.0", ""));
		else if (o instanceof String)
			any.insert_Value((Serializable) o, orb.create_value_box_tc(RepositoryId.WSTRING, "WStringValue",
					orb.create_wstring_tc(0)));
		else
			any.insert_Value((Serializable) o, orb.create_value_tc(RepositoryId.createForAnyType(o.getClass()),
					o.getClass().getName(), org.omg.CORBA.VM_NONE.value, null, new org.omg.CORBA.ValueMember[0]));
		out.write_any(any);
	}

	public Object readAny(InputStream in) {
		Any any = in.read_any();
		int k = any.type().kind().value();
		// objref kinds give back the reference, null and void kinds give null, and every other
		// kind is extracted as a value.
		return k == TCKind._tk_objref ? any.extract_Object()
				: k == TCKind._tk_null || k == TCKind._tk_void ? null : any.extract_Value();
	}

	public void writeRemoteObject(OutputStream out, Object o) {
		out.write_Object((org.omg.CORBA.Object) toCorba(o, out.orb()));
	}

	public void writeAbstractObject(OutputStream out, Object o) {
		((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(toCorba(o, out.orb()));
	}

	/**
	 * Keys are compared by identity, so two equal but distinct implementations get separate ties.
	 * Registering the same target again replaces its tie.
	 */
	public void registerTarget(Tie tie, Remote target) {
		ties.put(target, tie);
		tie.setTarget(target);
	}

	public void unexportObject(Remote target) throws NoSuchObjectException {
		// The entry is removed before deactivation, so the object counts as unexported even when
		// deactivate throws a SystemException, which is ignored.
		Tie tie = (Tie) ties.remove(target);
		if (tie == null)
			throw new NoSuchObjectException("not exported");
		try {
			tie.deactivate();
		} catch (SystemException e) {
			// never connected
		}
	}

	public Tie getTie(Remote target) {
		return (Tie) ties.get(target);
	}

	public ValueHandler createValueHandler() {
		// Each call returns a new handler, but all handlers share one static codebase object.
		return new ValueHandlerImpl();
	}

	public String getCodebase(Class c) {
		// Returns null for every class, so no codebase is offered.
		return null;
	}

	public Class loadClass(String name, String codebase, ClassLoader loader) throws ClassNotFoundException {
		return Utility.loadClassForClass(name, codebase, loader, null, null);
	}

	public boolean isLocal(Stub stub) throws RemoteException {
		try {
			return stub._is_local();
		} catch (SystemException e) {
			// A SystemException from the local check becomes the matching RemoteException.
			throw mapSystemException(e);
		}
	}

	public Object copyObject(Object o, ORB orb) throws RemoteException {
		// A single value goes through copyObjects, so it is copied exactly as one argument of a
		// list would be.
		return copyObjects(new Object[] { o }, orb)[0];
	}

	/** Copies the values through one stream, so objects they share stay shared; remote objects stay. */
	public Object[] copyObjects(Object[] o, ORB orb) throws RemoteException {
		// The clone leaves the caller's array unchanged. orb must be a com.ibm.rmi.corba.ORB, and
		// with noLocalCopies set the clone is returned holding the original values.
		Object[] r = o.clone();
		if (((com.ibm.rmi.corba.ORB) orb).noLocalCopies())
			return r;
		try {
			org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) orb
					.create_output_stream();
			// Every copyable value is written before any is read back, so one indirection table
			// covers them all. As a result, copyObjects({a, a}) returns two references to one copy
			// of a. Remote objects and references are skipped on both passes, so positions stay
			// aligned.
			for (int i = 0; i < r.length; i++)
				if (!(r[i] instanceof Remote || r[i] instanceof org.omg.CORBA.Object))
					out.write_value((Serializable) r[i]);
			org.omg.CORBA_2_3.portable.InputStream in = (org.omg.CORBA_2_3.portable.InputStream) out
					.create_input_stream();
			for (int i = 0; i < r.length; i++)
				if (!(r[i] instanceof Remote || r[i] instanceof org.omg.CORBA.Object))
					r[i] = in.read_value();
			return r;
		} catch (SystemException e) {
			throw mapSystemException(e);
		}
	}

	// PortableRemoteObject

	/** Creates and registers the tie p._Impl_Tie of the implementation class (or a superclass). */
	public void exportObject(Remote o) throws RemoteException {
		// Exporting an object that already has a tie does nothing.
		if (getTie(o) != null)
			return;
		// The tie for class p.Impl is p._Impl_Tie. For a class without a package, dot is -1, so
		// Impl gives _Impl_Tie. A missing tie class moves the search to the superclass, and any
		// other failure, such as instantiation, ends it with ExportException.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			String n = c.getName();
			int dot = n.lastIndexOf('.');
			try {
				Class t = Utility.loadClassForClass(n.substring(0, dot + 1) + "_" + n.substring(dot + 1) + "_Tie",
						null, c.getClassLoader(), null, null);
				registerTarget((Tie) t.newInstance(), o);
				return;
			} catch (ClassNotFoundException e) {
				// try the superclass
			} catch (Exception e) {
				throw new java.rmi.server.ExportException(n, e);
			}
		}
		throw new java.rmi.server.ExportException("no tie for " + o.getClass().getName());
	}

	/** The stub of an exported object; one of a tie not connected to an ORB yet connects on Stub.connect. */
	public Remote toStub(Remote o) throws NoSuchObjectException {
		// A stub is already the external form and is returned as it is.
		if (o instanceof Stub)
			return o;
		Tie tie = getTie(o);
		if (tie == null)
			throw new NoSuchObjectException("not exported");
		Object stub = null;
		// A connected tie gets a stub loaded for its reference. BAD_OPERATION means the tie has no
		// ORB yet: a bare stub is then built from the tie's first repository id and kept weakly in
		// unconnected until Stub.connect supplies an ORB.
		try {
			tie.orb();
			stub = Utility.loadStub((org.omg.CORBA.Object) tie, null, null, null, false);
		} catch (BAD_OPERATION e) {
			try {
				stub = Utility.loadStubClass(((ObjectImpl) tie)._ids()[0], null, null, o.getClass().getClassLoader())
						.newInstance();
				unconnected.put(stub, tie);
			} catch (Exception x) {
				// no stub class
			}
		}
		// Failures in the second path are swallowed, so they surface here as
		// NoSuchObjectException.
		if (stub == null)
			throw new NoSuchObjectException("no stub for " + o.getClass().getName());
		return (Remote) stub;
	}

	public Object narrow(Object from, Class to) throws ClassCastException {
		// Null, and objects already of type to, need no stub and are returned unchanged.
		if (from == null || to.isInstance(from))
			return from;
		try {
			ObjectImpl o = (ObjectImpl) from;
			String id = RepositoryId.createForAnyType(to);
			// The new stub shares from's delegate only if the remote object answers _is_a for to's
			// id. A negative answer, or any failure such as from not being an ObjectImpl, ends in
			// ClassCastException, with that failure as the cause.
			ObjectImpl stub = (ObjectImpl) Utility.loadStubClass(id, null, to, to.getClassLoader()).newInstance();
			if (o._is_a(id)) {
				stub._set_delegate(o._get_delegate());
				return stub;
			}
		} catch (Exception e) {
			throw (ClassCastException) new ClassCastException(to.getName()).initCause(e);
		}
		throw new ClassCastException(to.getName());
	}

	public void connect(Remote target, Remote source) throws RemoteException {
		// source's ORB is taken from its CORBA form. target then joins that ORB: a stub through
		// Stub.connect, an implementation by exporting it if needed and connecting its tie.
		ORB orb = ((ObjectImpl) toCorba(source, null))._orb();
		if (target instanceof Stub)
			((Stub) target).connect(orb);
		else
			toCorba(target, orb);
	}

	// Stub

	public int hashCode(Stub s) {
		try {
			// The ORB hash is bounded by Integer.MAX_VALUE. On a SystemException, for instance
			// when the stub has no delegate, the identity hash is used instead.
			return s._hash(Integer.MAX_VALUE);
		} catch (SystemException e) {
			return System.identityHashCode(s);
		}
	}

	public boolean equals(Stub s, Object o) {
		try {
			// The same object is equal without asking the ORB. Otherwise equality is
			// _is_equivalent against another ObjectImpl, and a SystemException counts as not
			// equal.
			return o == s || o instanceof ObjectImpl && s._is_equivalent((ObjectImpl) o);
		} catch (SystemException e) {
			return false;
		}
	}

	public String toString(Stub s) {
		// Built from hashCode(s), so it shares that method's fallback to the identity hash.
		return s.getClass().getName() + "@" + Integer.toHexString(hashCode(s));
	}

	/** A stub with a delegate must be one of orb; one toStub made gets its tie's, connected to orb. */
	public void connect(Stub s, ORB orb) throws RemoteException {
		try {
			// _orb() throws BAD_OPERATION when the stub has no delegate. A stub already on orb is
			// left alone, and one on any other ORB fails below.
			if (s._orb() == orb)
				return;
		} catch (BAD_OPERATION e) {
			// Only a delegate-less stub made by toStub can be connected. Its tie's target goes
			// through toCorba with orb, which connects the tie, and the stub takes that
			// reference's delegate. Removing the entry means a later call finds the delegate and
			// takes the _orb() path.
			Tie tie = (Tie) unconnected.remove(s);
			if (tie == null)
				throw new RemoteException("stub has no object reference");
			s._set_delegate(((ObjectImpl) toCorba(tie.getTarget(), orb))._get_delegate());
			return;
		}
		throw new RemoteException("stub connected to another ORB");
	}

	public void readObject(Stub s, java.io.ObjectInputStream in) throws java.io.IOException {
		// Stubs refuse Java serialization in both directions, naming the stub class.
		throw new java.io.NotSerializableException(s.getClass().getName());
	}

	public void writeObject(Stub s, java.io.ObjectOutputStream out) throws java.io.IOException {
		throw new java.io.NotSerializableException(s.getClass().getName());
	}
}
