/*
 * Builds and parses the repository ids that name values on the wire. createForAnyType picks the
 * WStringValue id for String, the ClassDesc id for Class, the Helper's id for IDL entities, and
 * otherwise an RMI: id built from the hash and serialVersionUID, caching each by class. An
 * instance wraps one id and maps it back to a class name, then to a Class through Utility's loader
 * search.
 */
package com.ibm.rmi.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Repository ids of values: the RMI: form with the Java-to-IDL hashes, the IDL: form, and the
 * bits of a value tag.
 */
public class RepositoryId {
	public static final String kClassDescValueRepID = "RMI:javax.rmi.CORBA.ClassDesc:2BABDA04587ADCCC:CFBF02CF5294176B";

	public static final String WSTRING = "IDL:omg.org/CORBA/WStringValue:1.0";

	/**
	 * Maps a class to its id; the weak keys let a class be unloaded, and the synchronized wrapper
	 * serializes concurrent gets and puts.
	 */
	private static final Map ids = Collections.synchronizedMap(new WeakHashMap());

	private final String id;

	private RepositoryId(String id) {
		this.id = id;
	}

	public static RepositoryId get(String id) {
		return new RepositoryId(id);
	}

	/** Escapes '$' and the characters outside ISO Latin-1 as \\Uxxxx. */
	public static String escape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// hex gives 16 digits and substring(12) keeps the last four, so '$' (0x24) becomes
			// \U0024.
			sb.append(c > 0xff || c == '$' ? "\\U" + hex(c).substring(12) : String.valueOf(c));
		}
		return sb.toString();
	}

	public static boolean isCodeBasePresent(int tag) {
		return (tag & 1) == 1;
	}

	public static int getTypeInfo(int tag) {
		return tag & 6;
	}

	public static boolean isChunkedEncoding(int tag) {
		return (tag & 8) != 0;
	}

	public static String createForAnyType(Class clz, boolean b, short major, short minor) {
		return createForAnyType(clz);
	}

	/** The repository id a value or object reference of class clz is sent with. */
	public static String createForAnyType(Class clz) {
		if (clz == null)
			return "";
		String id = (String) ids.get(clz);
		if (id != null)
			return id;
		if (clz == String.class)
			id = WSTRING;
		else if (clz == Class.class)
			id = kClassDescValueRepID;
		else if (org.omg.CORBA.portable.IDLEntity.class.isAssignableFrom(clz)) {
			try {
				id = (String) Utility.loadClassForClass(clz.getName() + "Helper", null, clz.getClassLoader(), clz, null)
						.getMethod("id", new Class[0]).invoke(null, new Object[0]);
			} catch (Exception e) {
				// Any failure to find or call Helper.id() falls back to an id made from the name:
				// a.b.C gives IDL:a/b/C:1.0.
				id = "IDL:" + clz.getName().replace('.', '/') + ":1.0";
			}
		} else {
			id = rmiId(clz);
		}
		ids.put(clz, id);
		return id;
	}

	/** The RMI: hashed id (an IDLEntity sent as an RMI value, a boxed IDL type, has one too). */
	public static String rmiId(Class clz) {
		Class leaf = clz;
		while (leaf.isArray())
			leaf = leaf.getComponentType();
		// An array takes its hash and serialVersionUID from its innermost component type but keeps
		// its own name in the id. The serialVersionUID is appended only when it differs from the
		// hash, so a class that is not serializable gets RMI:name:0000000000000000.
		long h = hash(leaf), suid = leaf.isPrimitive() || leaf.isInterface() || !Serializable.class.isAssignableFrom(leaf) ? h
				: ObjectStreamClass.lookup(leaf).getSerialVersionUID();
		return "RMI:" + escape(clz.getName()) + ":" + hex(h) + (suid == h ? "" : ":" + hex(suid));
	}

	private static String hex(long v) {
		// Pads with zeros on the left and keeps the last 16 characters, so 0x1F gives
		// 000000000000001F.
		String s = "000000000000000" + Long.toHexString(v).toUpperCase();
		return s.substring(s.length() - 16);
	}

	/** The Java-to-IDL hash: SHA-1 over the parent's hash, the writeObject flag and the sorted fields. */
	private static long hash(Class c) {
		if (c.isPrimitive() || c.isInterface() || !Serializable.class.isAssignableFrom(c))
			return 0;
		if (Externalizable.class.isAssignableFrom(c))
			return 1;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeLong(hash(c.getSuperclass()));
			out.writeInt(sun.reflect.ReflectionFactory.getReflectionFactory().writeObjectForSerialization(c) == null ? 1 : 2);
			ObjectStreamField[] fields = ObjectStreamClass.lookup(c).getFields();
			// Sorting the fields by name makes the hash independent of the order in which they are
			// declared.
			Arrays.sort(fields, new Comparator() {
				public int compare(Object a, Object b) {
					return ((ObjectStreamField) a).getName().compareTo(((ObjectStreamField) b).getName());
				}
			});
			for (int i = 0; i < fields.length; i++) {
				out.writeUTF(fields[i].getName());
				out.writeUTF(fields[i].isPrimitive() ? String.valueOf(fields[i].getTypeCode()) : fields[i].getTypeString());
			}
			byte[] sha = MessageDigest.getInstance("SHA").digest(bytes.toByteArray());
			long h = 0;
			// The first eight digest bytes form the hash little-endian: byte 0 becomes the lowest
			// 8 bits.
			for (int i = 0; i < 8; i++)
				h += (long) (sha[i] & 0xff) << (i * 8);
			return h;
		} catch (Exception e) {
			throw new org.omg.CORBA.MARSHAL(e.toString());
		}
	}

	public boolean isProxy() {
		return id.startsWith("RMI:") && className().indexOf("$Proxy") >= 0;
	}

	public boolean isIDLType() {
		return id.startsWith("IDL:");
	}

	/** The Java class name the id stands for (IDL: M/I with a reversed dotted prefix gives M.I). */
	public String className() {
		if (id.equals(WSTRING))
			return "java.lang.String";
		int end = id.lastIndexOf(':');
		if (isIDLType()) {
			// Example: IDL:omg.org/CosNaming/NamingContext:1.0 splits into omg.org, CosNaming and
			// NamingContext. Only the first part's dotted labels are reversed, giving
			// org.omg.CosNaming.NamingContext.
			String[] parts = id.substring(4, end).split("/");
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < parts.length; i++) {
				String[] dom = i == 0 ? parts[0].split("\\.") : new String[] { parts[i] };
				for (int j = dom.length - 1; j >= 0; j--)
					sb.append(sb.length() > 0 ? "." : "").append(dom[j]);
			}
			return sb.toString();
		}
		if (!id.startsWith("RMI:"))
			return id;
		end = id.indexOf(':', 4);
		String s = id.substring(4, end < 0 ? id.length() : end);
		// Undoes escape: each \U and its four hex digits turn back into one char, so a\U0024B
		// becomes a$B.
		for (int i; (i = s.indexOf("\\U")) >= 0;)
			s = s.substring(0, i) + (char) Integer.parseInt(s.substring(i + 2, i + 6), 16) + s.substring(i + 6);
		return s;
	}

	public Class getClassFromType(String codebase, ClassLoader loader) throws ClassNotFoundException {
		return getClassFromType(null, codebase, loader, (short) 0, (short) 0);
	}

	public Class getClassFromType(Class expected, String codebase, ClassLoader loader, short major,
			short minor) throws ClassNotFoundException {
		String name = className();
		// An expected class with the same name is returned without loading. Otherwise
		// loadClassForClass tries loader, expected's loader, the context loader and Utility's
		// loader in turn.
		if (expected != null && expected.getName().equals(name))
			return expected;
		return Utility.loadClassForClass(name, codebase, loader, expected, null);
	}

	public Class getClassFromType() throws ClassNotFoundException {
		return getClassFromType(null, null);
	}
}
