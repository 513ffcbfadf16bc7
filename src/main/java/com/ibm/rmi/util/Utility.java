package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.CDRReader;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ValueFactory;

/**
 * Stub loading and system exception reading for the streams and the ORB.
 */
public final class Utility {
	private static final String CLASS = Utility.class.getName();

	/** Tie -> its stub, so a colocated Tie read twice gives the same stub. */
	private static final Map stubsForTies = Collections.synchronizedMap(new WeakHashMap());

	private Utility() {
	}

	/**
	 * A stub of the local servant (an ObjectImpl servant or a Tie) sharing its
	 * delegate: of stubClass, or of the class named by the servant's type id. Null if no
	 * stub class can be loaded.
	 */
	public static org.omg.CORBA.Object loadStub(org.omg.CORBA.Object servant, Class stubClass,
			Class expectedType, String codebase, boolean unused) {
		ObjectImpl stub = (ObjectImpl) stubsForTies.get(servant);
		if (stub != null)
			return stub;
		ObjectImpl impl = (ObjectImpl) (servant instanceof Tie ? ((Tie) servant).thisObject() : servant);
		try {
			Class cls = stubClass;
			if (cls == null)
				cls = loadStubClass(impl._ids()[0], codebase, expectedType, servant.getClass().getClassLoader());
			stub = (ObjectImpl) cls.newInstance();
		} catch (Exception e) {
			if (Trc.isLoggable(1024L))
				Trc.info(1024L, e, CLASS, "loadStub");
			return null;
		}
		stub._set_delegate(impl._get_delegate());
		if (servant instanceof Tie)
			stubsForTies.put(servant, stub);
		return stub;
	}

	/** Forgets the stub made for a Tie (its object is disconnected). */
	public static void purgeStubForTie(org.omg.CORBA.Object servant) {
		stubsForTies.remove(servant);
	}

	/**
	 * The stub class of a repository id: IDL:M/I:1.0 gives M._IStub (an IDL prefix such as
	 * omg.org reversed), RMI:p.I:... gives p._I_Stub (org.omg.stub.p._I_Stub for java.* types).
	 */
	public static Class loadStubClass(String repId, String codebase, Class expectedType,
			ClassLoader loader) throws ClassNotFoundException {
		String name = stubClassName(repId);
		if (name == null)
			throw new ClassNotFoundException(repId);
		return loadClassForClass(name, codebase, loader, expectedType, null);
	}

	static String stubClassName(String repId) {
		boolean idl = repId.startsWith("IDL:") && repId.lastIndexOf(':') > 4;
		if (!idl && !repId.startsWith("RMI:"))
			return null;
		String cn = RepositoryId.get(repId).className();
		int dot = cn.lastIndexOf('.');
		String stub = cn.substring(0, dot + 1) + "_" + cn.substring(dot + 1) + (idl ? "Stub" : "_Stub");
		return !idl && (cn.startsWith("java.") || cn.startsWith("javax.")) ? "org.omg.stub." + stub : stub;
	}

	/**
	 * Reads a system exception body (repository id, minor, completion status) and creates
	 * the org.omg.CORBA exception the id names (UNKNOWN for any other id).
	 */
	public static SystemException readSystemException(org.omg.CORBA.portable.InputStream in) {
		String id = in.read_string();
		int minor = in.read_ulong();
		CompletionStatus status = CompletionStatus.from_int(in.read_ulong());
		int end = id.lastIndexOf(':');
		if (id.startsWith("IDL:omg.org/CORBA/") && end > 18) {
			try {
				Class cls = Class.forName("org.omg.CORBA." + id.substring(18, end));
				if (SystemException.class.isAssignableFrom(cls))
					return (SystemException) cls.getConstructor(new Class[] { int.class, CompletionStatus.class })
							.newInstance(new Object[] { Integer.valueOf(minor), status });
			} catch (Exception e) {
				if (Trc.isLoggable(512L))
					Trc.info(512L, id, e, CLASS, "readSystemException");
			}
		}
		return new UNKNOWN(id, minor, status);
	}

	/** The factory of repId (registered or by its name), else cls's <Type>DefaultFactory; MARSHAL if none. */
	public static ValueFactory getFactory(Class cls, String codebase, org.omg.CORBA.ORB orb, String repId) {
		try {
			if (orb != null)
				try {
					return ((org.omg.CORBA_2_3.ORB) orb).lookup_value_factory(repId);
				} catch (org.omg.CORBA.BAD_PARAM e) {
					if (cls == null)
						throw e;
				}
			return (ValueFactory) companion(cls, codebase, repId, "DefaultFactory").newInstance();
		} catch (Exception e) {
			throw marshal(e);
		}
	}

	/** The BoxedValueHelper of a boxed value type (WStringValue's for the wstring box). */
	public static BoxedValueHelper getHelper(Class cls, String codebase, String repId) {
		if (cls == null && RepositoryId.WSTRING.equals(repId))
			return new org.omg.CORBA.WStringValueHelper();
		try {
			return (BoxedValueHelper) companion(cls, codebase, repId, "Helper").newInstance();
		} catch (Exception e) {
			throw marshal(e);
		}
	}

	private static Class companion(Class cls, String codebase, String repId, String suffix) throws ClassNotFoundException {
		String name = (cls != null ? cls.getName() : RepositoryId.get(repId).className()) + suffix;
		return loadClassForClass(name, codebase, null, cls, null);
	}

	/** MARSHAL with e as cause (e itself if it is one). */
	public static org.omg.CORBA.MARSHAL marshal(Throwable e) {
		if (e instanceof org.omg.CORBA.MARSHAL)
			return (org.omg.CORBA.MARSHAL) e;
		org.omg.CORBA.MARSHAL m = new org.omg.CORBA.MARSHAL(e.toString(), 0, CompletionStatus.COMPLETED_MAYBE);
		m.initCause(e);
		return m;
	}

	private static final Class[] PRIMITIVES = { boolean.class, byte.class, char.class, short.class, int.class,
			long.class, float.class, double.class, void.class };

	/** Loads className (a primitive name too) from loader, relatedLoader, relatedType's, the context's or ours. */
	public static Class loadClassForClass(String className, String codebase, ClassLoader loader,
			Class relatedType, ClassLoader relatedLoader) throws ClassNotFoundException {
		for (int i = 0; i < PRIMITIVES.length; i++)
			if (PRIMITIVES[i].getName().equals(className))
				return PRIMITIVES[i];
		ClassLoader[] loaders = { loader, relatedLoader, relatedType == null ? null : relatedType.getClassLoader(),
				Thread.currentThread().getContextClassLoader(), Utility.class.getClassLoader() };
		for (int i = 0; i < loaders.length; i++) {
			try {
				if (loaders[i] != null || i == 4)
					return Class.forName(className, false, loaders[i]);
			} catch (ClassNotFoundException e) {
				// next loader
			}
		}
		throw new ClassNotFoundException(className);
	}

	/** Reads a javax.rmi.CORBA.ClassDesc body (codebase and repository id values) as its Class. */
	public static Class readClassValue(CDRReader in) {
		String codebase = (String) in.read_value(String.class);
		try {
			return RepositoryId.get((String) in.read_value(String.class)).getClassFromType(codebase, in.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw marshal(e);
		}
	}
}
