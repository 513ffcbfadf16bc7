package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.Streamable;

/**
 * Copies the arguments, results and exceptions of a colocated call made
 * through a proxy servant into the class loader of the other side. Values
 * travel through a CDR stream (write_value/read_value, or _write/_read for a
 * Streamable); immutable values and object references are kept, and so is a
 * value whose class the target loader shares when the ORB runs with
 * noLocalCopies.
 */
public final class ProxyUtil {

	private static final String CLASS = ProxyUtil.class.getName();

	private ProxyUtil() {
	}

	/**
	 * Copies each object into the loader, in place (the array is returned, as the
	 * proxy servant's caller expects). <code>types</code> gives the declared
	 * type of each object (may be shorter than objects, e.g. without the result);
	 * when <code>originals</code> holds a Streamable at the same index, the copy
	 * is read into that instance.
	 */
	public static Object[] copyObjects(Object[] objects, com.ibm.rmi.corba.ORB orb, ClassLoader loader,
			Class[] types, Object[] originals) {
		if (objects == null) {
			return null;
		}
		for (int i = 0; i < objects.length; i++) {
			Class type = types != null && i < types.length ? types[i] : null;
			Object original = originals != null && i < originals.length ? originals[i] : null;
			objects[i] = copy(objects[i], orb, loader, type, original);
		}
		return objects;
	}

	/**
	 * Copies the object into the loader; <code>type</code> is its declared type, or null.
	 */
	public static Object copyObject(Object object, com.ibm.rmi.corba.ORB orb, ClassLoader loader, Class type) {
		return copy(object, orb, loader, type, null);
	}

	private static Object copy(Object object, com.ibm.rmi.corba.ORB orb, ClassLoader loader, Class type,
			Object original) {
		if (object == null || (type != null && type.isPrimitive()) || isImmutable(object)
				|| object instanceof org.omg.CORBA.Object) {
			return object;
		}
		Class target = classIn(object.getClass(), loader);
		if (target == object.getClass() && orb.noLocalCopies()) {
			return object;
		}
		if (Trc.isLoggable(1024L)) Trc.info(1024L, object.getClass().getName(), loader, CLASS, "copy");

		org.omg.CORBA_2_3.portable.OutputStream out =
				(org.omg.CORBA_2_3.portable.OutputStream) orb.create_output_stream();
		if (object instanceof Streamable) {
			Streamable copy = original instanceof Streamable ? (Streamable) original : (Streamable) newInstance(target);
			if (isEmpty(object))
				return copy; // an out parameter's holder: nothing to copy in
			((Streamable) object)._write(out);
			copy._read(out.create_input_stream());
			return copy;
		}
		out.write_value((java.io.Serializable) object);
		org.omg.CORBA_2_3.portable.InputStream in =
				(org.omg.CORBA_2_3.portable.InputStream) out.create_input_stream();
		// The value's nested classes are resolved in the target loader too.
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(loader);
		try {
			return in.read_value(target);
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	private static boolean isImmutable(Object object) {
		return object instanceof String || object instanceof Number || object instanceof Boolean
				|| object instanceof Character || object instanceof Class;
	}

	/** Whether the holder's value is null, as the Java mapping passes an out parameter. */
	private static boolean isEmpty(Object holder) {
		try {
			return holder.getClass().getField("value").get(holder) == null;
		} catch (Exception e) {
			return false; // no holder
		}
	}

	/**
	 * Answers the class of the same name in the loader, or the class itself
	 * when the loader does not know it.
	 */
	private static Class classIn(Class clazz, ClassLoader loader) {
		try {
			return Class.forName(clazz.getName(), false, loader);
		} catch (ClassNotFoundException e) {
			return clazz;
		}
	}

	private static Object newInstance(Class clazz) {
		try {
			return clazz.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new MARSHAL("Cannot create " + clazz.getName() + ": " + e, 0x4942F2C2,
					CompletionStatus.COMPLETED_NO);
		}
	}
}
