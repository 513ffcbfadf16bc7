/*
 * Marshals Java values for RMI-IIOP. The static write and the instance readValue pair with
 * CDRWriter and CDRReader, which handle the value header, tags and chunking, while this class
 * handles replacement and state. State goes class by class from the topmost Serializable
 * superclass down. A writeObject class gets a format octet and a defaultWriteObject flag before
 * its own data, an Externalizable only a format octet, and any other class only its fields. Fields
 * and array elements are reached by Unsafe offsets and ReflectionFactory method handles, so
 * private fields of any class are read and set directly. The Out and In streams adapt Java's
 * serialization hooks onto the CDR stream.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.Externalizable;
import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.lang.invoke.MethodHandle;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.rmi.CORBA.EnumDesc;
import javax.rmi.CORBA.ProxyDesc;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.ValueInputStream;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

import sun.misc.Unsafe;
import sun.reflect.ReflectionFactory;

/**
 * RMI-IIOP values (Java-to-IDL): each class's fields from the top Serializable class down,
 * primitives then objects, each by name; writeObject classes and Externalizables chunked, with
 * format version 1 (and the defaultWriteObject flag). Unsafe offsets reach java.* fields too.
 */
public class ValueHandlerImpl implements javax.rmi.CORBA.ValueHandler {
	/**
	 * Supplies the serialization constructors and the writeObject, readObject, writeReplace and
	 * readResolve handles used below.
	 */
	private static final ReflectionFactory RF = ReflectionFactory.getReflectionFactory();

	/**
	 * Reads and writes object and array memory by offset, for primitive and object types alike.
	 */
	private static final Unsafe U;

	/**
	 * One instance serves every handler through getRunTimeCodeBase.
	 */
	private static final FVDCodeBaseImpl runTime = new FVDCodeBaseImpl();

	static {
		try {
			// theUnsafe is read reflectively. If that fails the class cannot initialize, and later
			// uses of it raise NoClassDefFoundError.
			Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			U = (Unsafe) f.get(null);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Writes the value v (its null tag or an indirection is written already): header, state, end. */
	public static void write(CDRWriter out, Serializable v) {
		try {
			Serializable r = replace(v);
			// A replacement may itself be null or already written, so the writer gets the chance
			// to emit a null tag or indirection for it instead. The caller has already checked an
			// unreplaced v.
			if (r != v && out.writeNullOrIndirection(r))
				return;
			v = r;
			Class c = v.getClass();
			// Custom-marshaled classes are chunked, and so is any value nested inside a value that
			// is already chunked.
			boolean chunked = out.inChunkedValue() || custom(c);
			out.beginValue(v, null, id(c), chunked);
			if (v instanceof String) {
				out.write_wstring((String) v);
			} else if (c == Class.class) {
				// A Class has no fields of its own: a long 0 and the class's repository id,
				// written as a value, are sent as its state.
				out.write_long(0);
				out.write_value(RepositoryId.createForAnyType((Class) v));
			} else if (v instanceof IDLEntity) {
				// IDL entities are written by their Helper class, found by name. The
				// InvocationTargetException from invoke is unwrapped by rethrow.
				Utility.loadClassForClass(c.getName() + "Helper", null, c.getClassLoader(), c, null)
						.getMethod("write", new Class[] { org.omg.CORBA.portable.OutputStream.class, c })
						.invoke(null, new Object[] { out, v });
			} else {
				writeState(out, v, c);
			}
			out.endValue(chunked);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private static RuntimeException rethrow(Throwable t) {
		// Reflective failures expose their cause. Unchecked throwables pass unchanged, and checked
		// ones become a marshal exception through Utility.marshal.
		if (t instanceof java.lang.reflect.InvocationTargetException)
			t = t.getCause();
		return t instanceof RuntimeException ? (RuntimeException) t : Utility.marshal(t);
	}

	private static boolean custom(Class c) {
		// Custom marshaling is inherited: a class counts if it or any superclass is Externalizable
		// or declares writeObject. The recursion ends at Object's null superclass.
		return c != null && (Externalizable.class.isAssignableFrom(c) || RF.writeObjectForSerialization(c) != null
				|| custom(c.getSuperclass()));
	}

	/** writeReplace; an enum goes as an EnumDesc, a proxy as a ProxyDesc, as Java-to-IDL peers send them. */
	private static Serializable replace(Serializable v) throws Throwable {
		// Enums and proxies are mapped before writeReplace is consulted, so an enum's own
		// writeReplace is not called here.
		if (v instanceof Enum) {
			EnumDesc d = new EnumDesc();
			d.value = ((Enum) v).name();
			d.className = v.getClass().getName();
			return d;
		}
		if (Proxy.isProxyClass(v.getClass())) {
			ProxyDesc d = new ProxyDesc();
			Class[] k = v.getClass().getInterfaces();
			d.interfaces = new String[k.length];
			for (int i = 0; i < k.length; i++)
				d.interfaces[i] = k[i].getName();
			d.handler = Proxy.getInvocationHandler(v);
			return d;
		}
		MethodHandle wr = RF.writeReplaceForSerialization(v.getClass());
		// A class without writeReplace gives a null handle and keeps v.
		return wr == null ? v : (Serializable) wr.invoke(v);
	}

	public void writeValue(org.omg.CORBA.portable.OutputStream os, Serializable v) {
		try {
			// Writes only the state, with no replacement and no header, which stay the caller's
			// part.
			writeState((OutputStream) os, v, v.getClass());
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private static void writeState(OutputStream out, Serializable v, Class c) throws Throwable {
		// An array is its length as a long, then each element. Elements of Serializable[] or
		// Externalizable[] go as abstract interfaces, and Object[] elements go as any.
		if (c.isArray()) {
			int n = Array.getLength(v);
			out.write_long(n);
			Class t = c.getComponentType();
			for (int i = 0; i < n; i++)
				if (isAny(t) && t != Object.class) // Serializable[], Externalizable[]: abstract interfaces
					Util.writeAbstractObject(out, Array.get(v, i));
				else
					writeAt(out, v, element(c, i), t);
		} else if (v instanceof Externalizable) {
			// Externalizable data follows format octet 1 with no defaultWriteObject flag, because
			// Out is built with pending false.
			out.write_octet((byte) 1);
			((Externalizable) v).writeExternal(new Out(out, v, c, false));
		} else {
			writeClass(out, v, c);
		}
	}

	private static void writeClass(OutputStream out, Object v, Class c) throws Throwable {
		// Recursing first puts superclass state before subclass state. For C extends B, both
		// Serializable, B's fields go before C's. The chain stops at the first superclass that is
		// not Serializable, whose fields are not sent.
		if (Serializable.class.isAssignableFrom(c.getSuperclass()))
			writeClass(out, v, c.getSuperclass());
		MethodHandle wo = RF.writeObjectForSerialization(c);
		if (wo == null) {
			writeDefault(out, v, c);
			return;
		}
		// After octet 1 comes the flag: true from defaultWriteObject or writeFields, false from
		// the first other write. s.stream() writes false if writeObject wrote nothing at all.
		out.write_octet((byte) 1);
		Out s = new Out(out, v, c, true);
		wo.invoke(v, s);
		s.stream();
	}

	private static long element(Class c, int i) {
		// Address of element i: if the base offset were 16 and the scale 4, as for an int[],
		// element 3 would sit at 28.
		return U.arrayBaseOffset(c) + (long) i * U.arrayIndexScale(c);
	}

	/** The serializable fields of c in stream order (null for a serialPersistentFields name c does not declare). */
	private static Field[] fields(Class c) {
		// ObjectStreamClass orders primitives first, then objects, each by name, so writer and
		// reader walk the fields alike.
		ObjectStreamField[] s = ObjectStreamClass.lookup(c).getFields();
		Field[] f = new Field[s.length];
		for (int i = 0; i < s.length; i++)
			try {
				f[i] = c.getDeclaredField(s[i].getName());
			} catch (NoSuchFieldException e) {
				// read and dropped, as Java serialization does
			}
		return f;
	}

	static void writeDefault(OutputStream out, Object o, Class c) {
		// Covers class c's own fields only; writeClass supplies each superclass in turn.
		Field[] f = fields(c);
		for (int i = 0; i < f.length; i++)
			writeAt(out, o, U.objectFieldOffset(f[i]), f[i].getType());
	}

	static void readDefault(InputStream in, Object o, Class c) {
		Field[] f = fields(c);
		for (int i = 0; i < f.length; i++)
			if (f[i] == null)
				readBoxed(in, ObjectStreamClass.lookup(c).getFields()[i].getType());
			else
				readAt(in, o, U.objectFieldOffset(f[i]), f[i].getType());
	}

	/** Java-to-IDL: Object, Serializable and Externalizable are sent as any, remote types as references. */
	private static boolean isAny(Class t) {
		// Fields declared as these three types go as any; array elements of the last two go as
		// abstract interfaces instead.
		return t == Object.class || t == Serializable.class || t == Externalizable.class;
	}

	private static boolean isRef(Class t) {
		// Remote interfaces and CORBA object types are written as object references.
		return java.rmi.Remote.class.isAssignableFrom(t) || org.omg.CORBA.Object.class.isAssignableFrom(t);
	}

	/** An RMI/IDL abstract interface (each method throws RemoteException or a superclass), sent as abstract interface. */
	private static boolean isAbstract(Class t) {
		// Any and reference types are excluded first. Every method must then declare
		// RemoteException or one of its superclasses, such as IOException or Exception. An
		// interface with no methods counts as abstract.
		if (!t.isInterface() || isAny(t) || isRef(t))
			return false;
		java.lang.reflect.Method[] m = t.getMethods();
		for (int i = 0, j = 0; i < m.length; i++, j = 0) {
			Class[] x = m[i].getExceptionTypes();
			while (j < x.length && !x[j].isAssignableFrom(java.rmi.RemoteException.class))
				j++;
			if (j == x.length)
				return false;
		}
		return true;
	}

	private static char code(Class t) {
		// Gives the switch letter for a primitive class from its name. boolean and byte both start
		// with b, so their second letters o and y are used. int, long, short, char and float give
		// their first letter, and double falls to the default.
		String n = t.getName();
		return n.charAt(0) == 'b' ? n.charAt(1) : n.charAt(0);
	}

	/** Writes the field or array element of type t at offset off of o. */
	private static void writeAt(OutputStream out, Object o, long off, Class t) {
		// Object fields are sent by declared type, not runtime type: as any, as a reference, as an
		// abstract interface, or as a value expecting t.
		if (!t.isPrimitive()) {
			Object v = U.getObject(o, off);
			if (isAny(t))
				Util.writeAny(out, v);
			else if (isRef(t))
				Util.writeRemoteObject(out, v);
			else if (isAbstract(t))
				Util.writeAbstractObject(out, v);
			else
				out.write_value((Serializable) v, t);
			return;
		}
		switch (code(t)) {
		case 'o': out.write_boolean(U.getBoolean(o, off)); break;
		case 'y': out.write_octet(U.getByte(o, off)); break;
		case 'c': out.write_wchar(U.getChar(o, off)); break;
		case 's': out.write_short(U.getShort(o, off)); break;
		// Java int maps to IDL long, and Java long to IDL long long.
		case 'i': out.write_long(U.getInt(o, off)); break;
		case 'l': out.write_longlong(U.getLong(o, off)); break;
		case 'f': out.write_float(U.getFloat(o, off)); break;
		default: out.write_double(U.getDouble(o, off));
		}
	}

	private static void readAt(InputStream in, Object o, long off, Class t) {
		// Uses the same type dispatch as writeAt, so each field is read in the encoding it was
		// written with.
		if (!t.isPrimitive()) {
			U.putObject(o, off, isAny(t) ? Util.readAny(in) : isRef(t) ? in.read_Object(t)
					: isAbstract(t) ? in.read_abstract_interface(t) : in.read_value(t));
			return;
		}
		switch (code(t)) {
		case 'o': U.putBoolean(o, off, in.read_boolean()); break;
		case 'y': U.putByte(o, off, in.read_octet()); break;
		case 'c': U.putChar(o, off, in.read_wchar()); break;
		case 's': U.putShort(o, off, in.read_short()); break;
		case 'i': U.putInt(o, off, in.read_long()); break;
		case 'l': U.putLong(o, off, in.read_longlong()); break;
		case 'f': U.putFloat(o, off, in.read_float()); break;
		default: U.putDouble(o, off, in.read_double());
		}
	}

	/** A field value of type t (boxed) through a one-element array. */
	private static void writeBoxed(OutputStream out, Class t, Object v) {
		// Routes a boxed PutField value through writeAt's offset path. A null v leaves the element
		// at its default (0, false or null), so an unset field goes as that default.
		Object a = Array.newInstance(t, 1);
		if (v != null)
			Array.set(a, 0, v);
		writeAt(out, a, element(a.getClass(), 0), t);
	}

	private static Object readBoxed(InputStream in, Class t) {
		// Returns the value read, boxed; GetField and dropped fields use it.
		Object a = Array.newInstance(t, 1);
		readAt(in, a, element(a.getClass(), 0), t);
		return Array.get(a, 0);
	}

	/** Reads the state of a value of class c whose header CDRReader has read; offset is its tag's. */
	public Serializable readValue(org.omg.CORBA.portable.InputStream is, int offset, Class c, String repId,
			org.omg.SendingContext.RunTime sender) {
		// is must be a CDRReader. The new object is cached at offset before its state is read, so
		// indirections back to this value inside it resolve to the same object.
		CDRReader in = (CDRReader) is;
		try {
			Object o;
			if (c.isArray()) {
				int n = in.read_long();
				// A negative length makes Array.newInstance throw NegativeArraySizeException,
				// which rethrow passes on unchanged.
				o = Array.newInstance(c.getComponentType(), n);
				in.addToValueCache(offset, o);
				Class t = c.getComponentType();
				for (int i = 0; i < n; i++)
					if (isAny(t) && t != Object.class)
						Array.set(o, i, in.read_abstract_interface());
					else
						readAt(in, o, element(c, i), t);
			} else {
				boolean ext = Externalizable.class.isAssignableFrom(c);
				// Serializable classes are instantiated by ReflectionFactory's serialization
				// constructor, Externalizables by its externalization constructor.
				o = (ext ? RF.newConstructorForExternalization(c) : RF.newConstructorForSerialization(c)).newInstance();
				in.addToValueCache(offset, o);
				if (ext) {
					// The format octet before readExternal's data is skipped without checking its
					// value.
					in.read_octet();
					((Externalizable) o).readExternal(new In(in, o, c, false, false));
				} else {
					readClass(in, o, c);
				}
				// readResolve runs once all state is set. The cache keeps the object from before
				// resolution, so back references read inside the value see that one.
				MethodHandle rr = RF.readResolveForSerialization(c);
				if (rr != null)
					o = rr.invoke(o);
				if (o instanceof EnumDesc) {
					Class k = Utility.loadClassForClass(((EnumDesc) o).className, null, in.getClassLoader(), null, null);
					// If the named class is a constant's body subclass rather than the enum
					// itself, its superclass is used as the enum type.
					o = Enum.valueOf(k.isEnum() ? k : k.getSuperclass(), ((EnumDesc) o).value);
				} else if (o instanceof ProxyDesc) {
					ProxyDesc p = (ProxyDesc) o;
					Class[] k = new Class[p.interfaces.length];
					for (int i = 0; i < k.length; i++)
						k[i] = Utility.loadClassForClass(p.interfaces[i], p.codebase, in.getClassLoader(), null, null);
					// The proxy is defined in the handler's class loader.
					o = Proxy.newProxyInstance(p.handler.getClass().getClassLoader(), k, p.handler);
				}
			}
			return (Serializable) o;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private static void readClass(InputStream in, Object o, Class c) throws Throwable {
		// Reads in the same order as writeClass: superclass state first. A writeObject class then
		// has a format octet, where 2 marks version 2, and the defaultWriteObject flag.
		if (Serializable.class.isAssignableFrom(c.getSuperclass()))
			readClass(in, o, c.getSuperclass());
		boolean dflt = true, v2 = false;
		if (RF.writeObjectForSerialization(c) != null) {
			v2 = in.read_octet() == 2;
			dflt = in.read_boolean();
		}
		// The sender's flag, not the presence of readObject, decides whether default fields are on
		// the stream. A class without readObject reads them only when the flag is true.
		In s = new In(in, o, c, dflt, v2);
		MethodHandle ro = RF.readObjectForSerialization(c);
		if (ro != null)
			ro.invoke(o, s);
		else if (dflt)
			readDefault(in, o, c);
		// s.stream() opens the version 2 custom value if readObject never read it, so start_value
		// and end_value stay paired.
		if (v2)
			((ValueInputStream) s.stream()).end_value();
	}

	public String getRMIRepositoryID(Class c) {
		return id(c);
	}

	/** An IDLEntity goes as a boxed IDL value with an RMI: id (Java-to-IDL). */
	private static String id(Class c) {
		// IDL entities get RepositoryId.rmiId; every other class gets createForAnyType.
		return IDLEntity.class.isAssignableFrom(c) ? RepositoryId.rmiId(c) : RepositoryId.createForAnyType(c);
	}

	public boolean isCustomMarshaled(Class c) {
		// Same inherited test that write uses to choose chunking.
		return custom(c);
	}

	public Serializable writeReplace(Serializable v) {
		// The same mapping write applies, with checked failures rethrown unchecked.
		try {
			return replace(v);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public org.omg.SendingContext.RunTime getRunTimeCodeBase() {
		return runTime;
	}

	/** writeObject/writeExternal data onto the CDR stream; the defaultWriteObject flag goes first. */
	private static final class Out extends ObjectOutputStream {
		private final OutputStream out;
		private final Object o;
		private final Class c;
		/**
		 * pending is true while a writeObject class still owes its defaultWriteObject flag. The
		 * first of defaultWriteObject, writeFields or a data write settles it.
		 */
		private boolean pending;
		/**
		 * Filled by the PutField from putFields and read by writeFields; a second putFields call
		 * replaces it.
		 */
		private Map put;

		Out(OutputStream out, Object o, Class c, boolean pending) throws IOException {
			this.out = out;
			this.o = o;
			this.c = c;
			this.pending = pending;
		}

		OutputStream stream() {
			// Every data write comes through here, so a pending flag goes out as false before any
			// data.
			if (pending)
				out.write_boolean(pending = false);
			return out;
		}

		private void writeDefaultFlag() throws IOException {
			// After data, after a second call, or within writeExternal, there is no flag left to
			// write, so NotActiveException is thrown.
			if (!pending)
				throw new NotActiveException();
			out.write_boolean(true);
			pending = false;
		}

		public void defaultWriteObject() throws IOException {
			writeDefaultFlag();
			writeDefault(out, o, c);
		}

		public PutField putFields() {
			// Values are only collected by name here. writeFields writes them in stream order, and
			// PutField.write adds nothing.
			final Map m = put = new HashMap();
			return new PutField() {
				public void put(String n, boolean v) { m.put(n, v); }
				public void put(String n, byte v) { m.put(n, v); }
				public void put(String n, char v) { m.put(n, v); }
				public void put(String n, short v) { m.put(n, v); }
				public void put(String n, int v) { m.put(n, v); }
				public void put(String n, long v) { m.put(n, v); }
				public void put(String n, float v) { m.put(n, v); }
				public void put(String n, double v) { m.put(n, v); }
				public void put(String n, Object v) { m.put(n, v); }
				public void write(java.io.ObjectOutput o) { }
			};
		}

		public void writeFields() throws IOException {
			writeDefaultFlag();
			ObjectStreamField[] f = ObjectStreamClass.lookup(c).getFields();
			for (int i = 0; i < f.length; i++)
				writeBoxed(out, f[i].getType(), put.get(f[i].getName()));
		}

		protected void writeObjectOverride(Object v) {
			// Objects in custom data go as abstract interfaces, which carry either references or
			// values.
			Util.writeAbstractObject(stream(), v);
		}

		public void writeUnshared(Object v) {
			writeObjectOverride(v);
		}

		public void write(int v) { stream().write_octet((byte) v); }
		public void write(byte[] b) { write(b, 0, b.length); }
		public void write(byte[] b, int off, int len) { stream().write_octet_array(b, off, len); }
		public void writeBoolean(boolean v) { stream().write_boolean(v); }
		public void writeByte(int v) { write(v); }
		public void writeShort(int v) { stream().write_short((short) v); }
		public void writeChar(int v) { stream().write_wchar((char) v); }
		public void writeInt(int v) { stream().write_long(v); }
		public void writeLong(long v) { stream().write_longlong(v); }
		public void writeFloat(float v) { stream().write_float(v); }
		public void writeDouble(double v) { stream().write_double(v); }
		/**
		 * Each char becomes one ISO-8859-1 byte.
		 */
		public void writeBytes(String v) { write(v.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)); }
		public void writeChars(String v) { stream().write_wchar_array(v.toCharArray(), 0, v.length()); }
		/**
		 * Strings go as a wstring rather than modified UTF-8.
		 */
		public void writeUTF(String v) { stream().write_wstring(v); }
		/**
		 * Buffering and closing belong to the CDR stream, so these do nothing.
		 */
		public void flush() { }
		public void close() { }
	}

	/** readObject/readExternal data from the CDR stream. */
	private static final class In extends ObjectInputStream {
		private final InputStream in;
		private final Object o;
		private final Class c;
		private final boolean dflt;
		/**
		 * v2 stays true until the first data read opens the custom value, which happens at most
		 * once.
		 */
		private boolean v2;

		In(InputStream in, Object o, Class c, boolean dflt, boolean v2) throws IOException {
			this.in = in;
			this.o = o;
			this.c = c;
			this.dflt = dflt;
			this.v2 = v2;
		}

		/** Format version 2 sends the optional data as a custom value: opened on the first read. */
		InputStream stream() {
			// The flag is cleared after opening, so later reads do not start another value.
			if (v2)
				((ValueInputStream) in).start_value();
			v2 = false;
			return in;
		}

		public void defaultReadObject() {
			// If the sender wrote no default fields, nothing is read and fields keep the values
			// they were constructed with.
			if (dflt)
				readDefault(in, o, c);
		}

		public GetField readFields() {
			final Map m = new HashMap();
			ObjectStreamField[] f = ObjectStreamClass.lookup(c).getFields();
			// Fields are read only when the sender's flag was set. Otherwise the map stays empty,
			// every get returns its default and defaulted answers true; unknown names behave the
			// same way.
			for (int i = 0; dflt && i < f.length; i++)
				m.put(f[i].getName(), readBoxed(in, f[i].getType()));
			return new GetField() {
				Object valueOr(String n, Object d) { return m.containsKey(n) ? m.get(n) : d; }
				public ObjectStreamClass getObjectStreamClass() { return ObjectStreamClass.lookup(c); }
				public boolean defaulted(String n) { return !m.containsKey(n); }
				public boolean get(String n, boolean d) { return (Boolean) valueOr(n, d); }
				public byte get(String n, byte d) { return (Byte) valueOr(n, d); }
				public char get(String n, char d) { return (Character) valueOr(n, d); }
				public short get(String n, short d) { return (Short) valueOr(n, d); }
				public int get(String n, int d) { return (Integer) valueOr(n, d); }
				public long get(String n, long d) { return (Long) valueOr(n, d); }
				public float get(String n, float d) { return (Float) valueOr(n, d); }
				public double get(String n, double d) { return (Double) valueOr(n, d); }
				public Object get(String n, Object d) { return valueOr(n, d); }
			};
		}

		protected Object readObjectOverride() {
			// Reads objects as abstract interfaces, like Out.writeObjectOverride.
			return stream().read_abstract_interface();
		}

		public Object readUnshared() { return readObjectOverride(); }
		public int read() { return stream().read_octet() & 0xff; }
		/**
		 * Reads exactly len octets and returns len.
		 */
		public int read(byte[] b, int off, int len) { stream().read_octet_array(b, off, len); return len; }
		public void readFully(byte[] b) { read(b, 0, b.length); }
		public void readFully(byte[] b, int off, int len) { read(b, off, len); }
		public boolean readBoolean() { return stream().read_boolean(); }
		public byte readByte() { return stream().read_octet(); }
		/**
		 * Masking with 0xff turns the signed octet into 0..255, so an octet of -1 gives 255.
		 */
		public int readUnsignedByte() { return read(); }
		public short readShort() { return stream().read_short(); }
		public int readUnsignedShort() { return stream().read_short() & 0xffff; }
		public char readChar() { return stream().read_wchar(); }
		public int readInt() { return stream().read_long(); }
		public long readLong() { return stream().read_longlong(); }
		public float readFloat() { return stream().read_float(); }
		public double readDouble() { return stream().read_double(); }
		public String readUTF() { return stream().read_wstring(); }
		public int available() { return 0; }
		public void close() { }
	}
}
