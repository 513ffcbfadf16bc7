/*
 * Implements CORBA TypeCodes in one class, where the kind decides which fields mean anything.
 * params maps each kind to a bit set (ID, NAMES, TYPES, LABELS, CONTENT, LENGTH, FIXED, VALUE).
 * allocate, the accessor checks, compare, compact, readBody and writeBody all consult that bit
 * set. The struct, union and value constructors call resolveRecursion, which embeds place holders
 * and recursive sequences into the TypeCode being built. Kinds without parameters share instances
 * from PRIMITIVES. readTypeCode and writeTypeCode mirror each other field for field, and complex
 * TypeCodes are recorded by absolute stream position so that repeats and cycles travel as
 * indirections.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.OutputStream;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;

/**
 * A TypeCode: its kind and the parameters of that kind, read from and
 * written to CDR streams (complex kinds as encapsulations, repeated and
 * recursive ones as indirections).
 */
public class TypeCodeImpl extends TypeCode implements Cloneable {

	/**
	 * Passed to trace calls as the source class name.
	 */
	private static final String CLASS = TypeCodeImpl.class.getName();

	// kind of the place holder made by create_recursive_tc until it is embedded
	private static final int TK_RECURSIVE = -2;

	// which parameters a kind has
	private static final int ID = 1, NAMES = 2, TYPES = 4, LABELS = 8,
			CONTENT = 16, LENGTH = 32, FIXED = 64, VALUE = 128;

	// OMG minor codes
	private static final int MINOR_BAD_KIND = org.omg.CORBA.OMGVMCID.value | 2;
	private static final int MINOR_INCOMPLETE = org.omg.CORBA.OMGVMCID.value | 1;
	private static final int MINOR_BAD_TC = 1229125830;

	/**
	 * Shared instances indexed by kind value, filled only for kinds whose params are 0; string and
	 * wstring carry a bound, so they are left out and built per call.
	 */
	private static final TypeCodeImpl[] PRIMITIVES = new TypeCodeImpl[TCKind._tk_wchar + 1];
	static {
		for (int k = 0; k < PRIMITIVES.length; k++)
			if (params(k) == 0 && (k <= TCKind._tk_Principal || k >= TCKind._tk_longlong))
				PRIMITIVES[k] = new TypeCodeImpl(k);
	}

	/**
	 * readBody needs it to create the Any objects for union labels, so readTypeCode sets it before
	 * reading the body.
	 */
	private transient org.omg.CORBA.ORB orb;
	private int kind;
	/**
	 * The constructor maps a null id or name to the empty string; compare treats an empty id as no
	 * id when checking equivalence.
	 */
	private String id = "";
	private String name = "";
	private String[] memberNames;
	private TypeCode[] memberTypes;
	private Any[] labels;
	private short[] visibility;
	private TypeCode discriminator;
	private TypeCode content; // content, original or concrete base type
	private int length;
	/**
	 * -1 means no default member; the constructor sets it from an octet label, readBody from the
	 * stream.
	 */
	private int defaultIndex = -1;
	private short digits, scale, modifier;
	private int recursiveOffset; // > 0 while a recursive sequence is unresolved

	/** A primitive TypeCode, or an empty one filled by readTypeCode. */
	public TypeCodeImpl(int kind) {
		// id and name stay empty; for complex kinds readTypeCode fills the rest through readBody.
		this.kind = kind;
	}

	private TypeCodeImpl(org.omg.CORBA.ORB orb, int kind, String id, String name) {
		this.orb = orb;
		this.kind = kind;
		this.id = id == null ? "" : id;
		this.name = name == null ? "" : name;
	}

	/** objref, native, abstract_interface */
	public TypeCodeImpl(ORB orb, int kind, String id, String name) {
		this((org.omg.CORBA.ORB) orb, kind, id, name);
	}

	/** struct, except */
	public TypeCodeImpl(ORB orb, int kind, String id, String name, StructMember[] members) {
		this((org.omg.CORBA.ORB) orb, kind, id, name);
		allocate(members.length);
		for (int i = 0; i < members.length; i++) {
			memberNames[i] = members[i].name;
			memberTypes[i] = members[i].type;
		}
		// Must run after memberTypes is filled, because members may hold place holders of this id
		// or recursive sequences that point here.
		resolveRecursion();
	}

	/** union; the member whose label is the octet 0 is the default one */
	public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode discriminator,
			UnionMember[] members) {
		this((org.omg.CORBA.ORB) orb, kind, id, name);
		this.discriminator = discriminator;
		allocate(members.length);
		for (int i = 0; i < members.length; i++) {
			memberNames[i] = members[i].name;
			memberTypes[i] = members[i].type;
			labels[i] = members[i].label;
			// An octet label marks the default member; if several members have one, the last of
			// them becomes defaultIndex.
			if (labels[i].type().kind().value() == TCKind._tk_octet)
				defaultIndex = i;
		}
		resolveRecursion();
	}

	/** enum */
	public TypeCodeImpl(ORB orb, int kind, String id, String name, String[] members) {
		this((org.omg.CORBA.ORB) orb, kind, id, name);
		allocate(members.length);
		// allocate gives an enum only a names array, so copying the names is all that is needed.
		System.arraycopy(members, 0, memberNames, 0, members.length);
	}

	/** alias, value_box */
	public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode original) {
		this((org.omg.CORBA.ORB) orb, kind, id, name);
		content = original;
	}

	/** value */
	public TypeCodeImpl(ORB orb, int kind, String id, String name, short typeModifier,
			TypeCode concreteBase, ValueMember[] members) {
		this((org.omg.CORBA.ORB) orb, kind, id, name);
		modifier = typeModifier;
		content = concreteBase;
		allocate(members.length);
		for (int i = 0; i < members.length; i++) {
			memberNames[i] = members[i].name;
			memberTypes[i] = members[i].type;
			visibility[i] = members[i].access;
		}
		resolveRecursion();
	}

	/** string, wstring */
	public TypeCodeImpl(ORB orb, int kind, int bound) {
		this((org.omg.CORBA.ORB) orb, kind, null, null);
		length = bound;
	}

	/** sequence, array */
	public TypeCodeImpl(ORB orb, int kind, int bound, TypeCode element) {
		this((org.omg.CORBA.ORB) orb, kind, null, null);
		length = bound;
		content = element;
	}

	/** recursive sequence: the elements are the enclosing TypeCode offset levels up */
	public TypeCodeImpl(ORB orb, int kind, int bound, int offset) {
		this((org.omg.CORBA.ORB) orb, kind, null, null);
		length = bound;
		// content stays null until a struct, union or value is built with this sequence at the
		// matching nesting depth; until then content_type throws BAD_TYPECODE.
		recursiveOffset = offset;
	}

	/** fixed */
	public TypeCodeImpl(ORB orb, int kind, short digits, short scale) {
		this((org.omg.CORBA.ORB) orb, kind, null, null);
		this.digits = digits;
		this.scale = scale;
	}

	/** recursive place holder, resolved by the enclosing struct, union or value of this id */
	public TypeCodeImpl(ORB orb, String id) {
		// TK_RECURSIVE makes kind() throw until resolve calls become with the enclosing TypeCode
		// of the same id.
		this((org.omg.CORBA.ORB) orb, TK_RECURSIVE, id, null);
	}

	public static TypeCode get_primitive_tc(TCKind tcKind) {
		int k = tcKind.value();
		// A fresh unbounded (length 0) instance on each call, since these kinds carry a bound and
		// are not in the table.
		if (k == TCKind._tk_string || k == TCKind._tk_wstring)
			return new TypeCodeImpl(k);
		// Kinds past the table or with parameters, such as objref or struct, have no entry here.
		if (k >= PRIMITIVES.length || PRIMITIVES[k] == null)
			throw new BAD_PARAM("not a primitive TypeCode kind: " + k, MINOR_BAD_KIND,
					CompletionStatus.COMPLETED_NO);
		return PRIMITIVES[k];
	}

	private void allocate(int n) {
		memberNames = new String[n];
		// Enums have no member types, so memberTypes stays null; readBody and compact test these
		// arrays for null to know which per-member fields exist.
		if ((params(kind) & TYPES) != 0)
			memberTypes = new TypeCode[n];
		if (kind == TCKind._tk_union)
			labels = new Any[n];
		if (kind == TCKind._tk_value)
			visibility = new short[n];
	}

	// the parameters a kind has (0 for the primitive ones)
	private static int params(int kind) {
		switch (kind) {
		case TK_RECURSIVE:
		case TCKind._tk_objref:
		case TCKind._tk_native:
		case TCKind._tk_abstract_interface:
			return ID;
		case TCKind._tk_struct:
		case TCKind._tk_except:
			return ID | NAMES | TYPES;
		case TCKind._tk_union:
			return ID | NAMES | TYPES | LABELS;
		case TCKind._tk_enum:
			return ID | NAMES;
		case TCKind._tk_alias:
		case TCKind._tk_value_box:
			return ID | CONTENT;
		case TCKind._tk_value:
			return ID | NAMES | TYPES | VALUE;
		case TCKind._tk_sequence:
		case TCKind._tk_array:
			return LENGTH | CONTENT;
		case TCKind._tk_string:
		case TCKind._tk_wstring:
			return LENGTH;
		case TCKind._tk_fixed:
			return FIXED;
		default:
			return 0;
		}
	}

	private void check(int param) throws BadKind {
		if ((params(kind) & param) == 0)
			throw new BadKind();
	}

	private void check(int param, int index) throws BadKind, Bounds {
		check(param);
		// Every kind that has members allocates memberNames, so it serves as the bound for all
		// per-member arrays.
		if (index < 0 || index >= memberNames.length)
			throw new Bounds();
	}

	/*
	 * Embeds this TypeCode where its members refer to it: place holders of the
	 * same id and recursive sequences whose offset reaches this level.
	 */
	private void resolveRecursion() {
		// Identity-keyed, so that a nested TypeCode reached twice, or through a cycle, is walked
		// only once.
		Map seen = new IdentityHashMap();
		for (int i = 0; i < memberTypes.length; i++)
			memberTypes[i] = resolve(memberTypes[i], 1, seen);
	}

	/**
	 * depth counts nesting levels from this TypeCode. For struct S with member sequence offset 1,
	 * the sequence is met at depth 1 and gets content S; in a member struct T of S, a sequence
	 * with offset 2 is met at depth 2 and also points to S.
	 */
	private TypeCode resolve(TypeCode t, int depth, Map seen) {
		if (!(t instanceof TypeCodeImpl))
			return t;
		TypeCodeImpl c = (TypeCodeImpl) t;
		if (c.kind == TK_RECURSIVE) {
			// A place holder for another id belongs to an outer TypeCode and is left for that
			// one's constructor.
			if (!c.id.equals(id))
				return c;
			// Other references to the place holder now answer as this TypeCode, while the member
			// slot itself is replaced by this.
			c.become(this);
			return this;
		}
		if (c.recursiveOffset > 0) {
			if (c.recursiveOffset == depth) {
				c.content = this;
				c.recursiveOffset = 0;
			}
			// A sequence with a different offset refers to a level further out and stays
			// unresolved for that level's constructor.
			return c;
		}
		// Already visited: stops endless descent through shared or cyclic TypeCodes.
		if (seen.put(c, c) != null)
			return c;
		if (c.content != null)
			c.content = resolve(c.content, depth + 1, seen);
		if (c.memberTypes != null)
			for (int i = 0; i < c.memberTypes.length; i++)
				c.memberTypes[i] = resolve(c.memberTypes[i], depth + 1, seen);
		return c;
	}

	// a resolved place holder answers as the TypeCode it stands for
	private void become(TypeCodeImpl t) {
		// id stays, as resolve matched on it; length, digits and scale are not copied because
		// struct, union and value kinds do not use them.
		orb = t.orb;
		kind = t.kind;
		name = t.name;
		memberNames = t.memberNames;
		memberTypes = t.memberTypes;
		labels = t.labels;
		visibility = t.visibility;
		discriminator = t.discriminator;
		content = t.content;
		defaultIndex = t.defaultIndex;
		modifier = t.modifier;
	}

	/* ------------------------- TypeCode operations ------------------------- */

	public TCKind kind() {
		// The place-holder kind has no TCKind, so it is reported as an incomplete TypeCode
		// instead.
		if (kind == TK_RECURSIVE)
			throw new BAD_TYPECODE("recursive TypeCode " + id + " is not embedded",
					MINOR_INCOMPLETE, CompletionStatus.COMPLETED_NO);
		return TCKind.from_int(kind);
	}

	public String id() throws BadKind {
		check(ID);
		return id;
	}

	public String name() throws BadKind {
		check(ID);
		return name;
	}

	public int member_count() throws BadKind {
		check(NAMES);
		return memberNames.length;
	}

	public String member_name(int index) throws BadKind, Bounds {
		check(NAMES, index);
		return memberNames[index];
	}

	public TypeCode member_type(int index) throws BadKind, Bounds {
		check(TYPES, index);
		return memberTypes[index];
	}

	public Any member_label(int index) throws BadKind, Bounds {
		check(LABELS, index);
		return labels[index];
	}

	public TypeCode discriminator_type() throws BadKind {
		check(LABELS);
		return discriminator;
	}

	public int default_index() throws BadKind {
		check(LABELS);
		return defaultIndex;
	}

	public int length() throws BadKind {
		check(LENGTH);
		return length;
	}

	public TypeCode content_type() throws BadKind {
		check(CONTENT);
		// Only an unresolved recursive sequence has a null content here.
		if (content == null)
			throw new BAD_TYPECODE("recursive sequence not embedded", MINOR_INCOMPLETE,
					CompletionStatus.COMPLETED_NO);
		return content;
	}

	public short fixed_digits() throws BadKind {
		check(FIXED);
		return digits;
	}

	public short fixed_scale() throws BadKind {
		check(FIXED);
		return scale;
	}

	public short member_visibility(int index) throws BadKind, Bounds {
		check(VALUE, index);
		return visibility[index];
	}

	public short type_modifier() throws BadKind {
		check(VALUE);
		return modifier;
	}

	public TypeCode concrete_base_type() throws BadKind {
		check(VALUE);
		return content;
	}

	public boolean equal(TypeCode tc) {
		// Each call gets a fresh pair list, which compare uses to track pairs already being
		// compared.
		return compare(this, tc, false, new ArrayList());
	}

	public boolean equivalent(TypeCode tc) {
		return compare(this, tc, true, new ArrayList());
	}

	/** The TypeCode without its alias layers. */
	public static TypeCode realType(TypeCode tc) {
		try {
			// Each alias layer is peeled off; content_type on an alias cannot raise BadKind, and
			// any BadKind from another TypeCode implementation becomes BAD_TYPECODE.
			while (tc.kind().value() == TCKind._tk_alias)
				tc = tc.content_type();
			return tc;
		} catch (BadKind e) {
			throw new BAD_TYPECODE(e.toString(), MINOR_BAD_TC, CompletionStatus.COMPLETED_NO);
		}
	}

	/*
	 * Compares two TypeCodes parameter by parameter; pairs already being
	 * compared (recursion) count as equal.
	 */
	private static boolean compare(TypeCode a, TypeCode b, boolean equiv, List pairs) {
		if (b == null)
			return false;
		if (equiv) {
			// For equivalence aliases are stripped first, so an alias and the type it names
			// compare as equivalent.
			a = realType(a);
			b = realType(b);
		}
		if (a == b)
			return true;
		// pairs is flat: even indexes hold a and odd ones b. A pair already on the list counts as
		// equal, which ends recursion through cyclic TypeCodes.
		for (int i = 0; i < pairs.size(); i += 2)
			if (pairs.get(i) == a && pairs.get(i + 1) == b)
				return true;
		pairs.add(a);
		pairs.add(b);
		try {
			int k = a.kind().value();
			if (k != b.kind().value())
				return false;
			int p = params(k);
			if ((p & ID) != 0) {
				boolean bothIds = a.id().length() > 0 && b.id().length() > 0;
				// Two non-empty ids decide equivalence on their own, e.g. two structs with id
				// "IDL:A:1.0" are equivalent whatever their members are.
				if (equiv && bothIds)
					return a.id().equals(b.id());
				if (!equiv && !(a.id().equals(b.id()) && a.name().equals(b.name())))
					return false;
			}
			if ((p & LENGTH) != 0 && a.length() != b.length())
				return false;
			if ((p & FIXED) != 0
					&& (a.fixed_digits() != b.fixed_digits() || a.fixed_scale() != b.fixed_scale()))
				return false;
			if ((p & CONTENT) != 0 && !compare(a.content_type(), b.content_type(), equiv, pairs))
				return false;
			if ((p & LABELS) != 0 && (a.default_index() != b.default_index()
					|| !compare(a.discriminator_type(), b.discriminator_type(), equiv, pairs)))
				return false;
			if ((p & VALUE) != 0 && (a.type_modifier() != b.type_modifier()
					|| !compare(a.concrete_base_type(), b.concrete_base_type(), equiv, pairs)))
				return false;
			if ((p & NAMES) == 0)
				return true;
			int n = a.member_count();
			if (n != b.member_count())
				return false;
			for (int i = 0; i < n; i++) {
				if (!equiv && !a.member_name(i).equals(b.member_name(i)))
					return false;
				if ((p & TYPES) != 0 && !compare(a.member_type(i), b.member_type(i), equiv, pairs))
					return false;
				// Labels are compared with Any.equal in both modes, since equivalence ignores only
				// names.
				if ((p & LABELS) != 0 && !a.member_label(i).equal(b.member_label(i)))
					return false;
				if ((p & VALUE) != 0 && a.member_visibility(i) != b.member_visibility(i))
					return false;
			}
			return true;
		} catch (BadKind e) {
			return false;
		} catch (Bounds e) {
			return false;
		}
	}

	public TypeCode get_compact_typecode() {
		// done maps each original to its copy, so shared and recursive parts stay shared in the
		// result.
		return compact(this, new IdentityHashMap());
	}

	// a copy without names and member names (enum member names stay); aliases stay
	private static TypeCode compact(TypeCode t, Map done) {
		if (!(t instanceof TypeCodeImpl))
			return t == null ? null : t.get_compact_typecode();
		TypeCodeImpl tc = (TypeCodeImpl) t;
		int p = params(tc.kind);
		// Kinds without id or content, such as primitives, string, wstring and fixed, have nothing
		// to strip and are returned as they are.
		if ((p & (ID | CONTENT)) == 0)
			return tc;
		TypeCodeImpl c = (TypeCodeImpl) done.get(tc);
		if (c != null)
			return c;
		try {
			c = (TypeCodeImpl) tc.clone();
		} catch (CloneNotSupportedException e) {
			throw new BAD_TYPECODE(e.toString(), MINOR_BAD_TC, CompletionStatus.COMPLETED_NO);
		}
		// Registered before recursing, so a cycle back to tc finds this copy instead of cloning
		// again.
		done.put(tc, c);
		c.name = "";
		// Fresh arrays keep the original's names and types untouched after the shallow clone.
		// Enums have no memberTypes, so their names are kept.
		if (tc.memberTypes != null) {
			c.memberNames = new String[tc.memberNames.length];
			java.util.Arrays.fill(c.memberNames, "");
			c.memberTypes = new TypeCode[tc.memberTypes.length];
			for (int i = 0; i < c.memberTypes.length; i++)
				c.memberTypes[i] = compact(tc.memberTypes[i], done);
		}
		c.content = compact(tc.content, done);
		c.discriminator = compact(tc.discriminator, done);
		return c;
	}

	/* ------------------------------ CDR ------------------------------ */

	/**
	 * Reads a TypeCode. Each complex one is kept in the stream's type store at
	 * the absolute position of its kind, where indirections find it; its
	 * encapsulation is read in place, so positions stay absolute.
	 * @param context forced by the callers' signature; they pass null
	 */
	public static TypeCodeImpl readTypeCode(CDRReader in, Object context) {
		int k = in.read_long();
		// Position of the kind just read. Encapsulations are read in place, so it is absolute and
		// matches what writeTypeCode recorded.
		int pos = in.get_offset() - 4;
		if (k == -1) {
			// get_offset is evaluated before read_long, so the base is the position of the offset
			// field. For a TypeCode whose kind is at 100 and an indirection whose offset field is
			// at 204, the written offset is -104 and 204 + -104 = 100.
			int target = in.get_offset() + in.read_long();
			TypeCodeImpl t = in.getTypeAtPosition(target);
			if (Trc.isLoggable(512L))
				Trc.info(512L, "TypeCode indirection", new Integer(target), t, CLASS, "readTypeCode");
			if (t == null)
				throw new MARSHAL("no TypeCode at indirection " + target, 1229125831,
						CompletionStatus.COMPLETED_NO);
			return t;
		}
		if (k >= 0 && k < PRIMITIVES.length && PRIMITIVES[k] != null)
			return PRIMITIVES[k];
		int p = params(k);
		// params of the place-holder kind is non-zero, so negative kinds are rejected here to keep
		// it from being read from a stream.
		if (p == 0 || k < 0)
			throw new MARSHAL("bad TypeCode kind " + k, 1229125832, CompletionStatus.COMPLETED_NO);
		TypeCodeImpl t = new TypeCodeImpl(k);
		t.orb = in.orb();
		if (k == TCKind._tk_fixed) {
			t.digits = in.read_ushort();
			t.scale = in.read_short();
		} else if (p == LENGTH) {
			t.length = in.read_long();
		} else {
			// Registered before its body is read, so indirections inside the body that point back
			// to it find it.
			in.addTypeAtPosition(t, pos);
			CDRInputStream encap = (CDRInputStream) in;
			encap.openEncapsulation();
			t.readBody(in);
			encap.closeEncapsulation();
		}
		return t;
	}

	private void readBody(CDRReader in) {
		int p = params(kind);
		if ((p & ID) != 0) {
			id = in.read_string();
			name = in.read_string();
		}
		if (kind == TCKind._tk_union) {
			discriminator = readTypeCode(in, null);
			defaultIndex = in.read_long();
		} else if (kind == TCKind._tk_value) {
			modifier = in.read_short();
			content = readTypeCode(in, null);
		}
		if ((p & NAMES) != 0) {
			int n = in.read_long();
			// A count larger than the bytes left cannot be genuine, and this stops a huge array
			// from being allocated.
			if (n < 0 || n > in.getSize() - in.get_offset())
				throw new MARSHAL("bad TypeCode member count " + n, 1229125832,
						CompletionStatus.COMPLETED_NO);
			allocate(n);
			for (int i = 0; i < memberNames.length; i++) {
				// labels is non-null only for unions; each label is read in the discriminator's
				// type, in the order writeBody wrote it.
				if (labels != null) {
					labels[i] = orb.create_any();
					labels[i].read_value(in, discriminator);
					// The default member's wire label is a placeholder zero, so it is replaced by
					// the octet 0 that marks the default member, as in the union constructor.
					if (i == defaultIndex)
						labels[i].insert_octet((byte) 0);
				}
				memberNames[i] = in.read_string();
				if (memberTypes != null)
					memberTypes[i] = readTypeCode(in, null);
				if (visibility != null)
					visibility[i] = in.read_short();
			}
		}
		// Sequence and array write their content before the bound, and the reading order must
		// match that.
		if ((p & CONTENT) != 0) {
			content = readTypeCode(in, null);
			if ((p & LENGTH) != 0)
				length = in.read_long();
		}
	}

	/**
	 * Writes a TypeCode: simple kinds in place, complex ones as an
	 * encapsulation, and one met again inside the same top-level TypeCode
	 * (repeated or recursive) as the indirection -1 and its relative offset.
	 */
	public static void writeTypeCode(OutputStream out, TypeCode tc) {
		try {
			// positions is fresh for each top-level TypeCode, so indirections only point inside
			// the TypeCode now being written.
			write((CDRWriter) out, tc, new IdentityHashMap());
		} catch (BadKind e) {
			throw new BAD_TYPECODE(e.toString(), MINOR_BAD_TC, CompletionStatus.COMPLETED_NO);
		} catch (Bounds e) {
			throw new BAD_TYPECODE(e.toString(), MINOR_BAD_TC, CompletionStatus.COMPLETED_NO);
		}
	}

	// positions: the complex TypeCodes written so far by their absolute position
	private static void write(CDRWriter out, TypeCode tc, Map positions) throws BadKind, Bounds {
		Integer at = (Integer) positions.get(tc);
		if (at != null) {
			out.write_long(-1);
			// Relative to the offset field itself; the -1 has already aligned the stream, so that
			// field starts at get_offset.
			out.write_long(at.intValue() - out.get_offset());
			return;
		}
		int k = tc.kind().value();
		out.write_long(k);
		int p = params(k);
		if (k == TCKind._tk_fixed) {
			out.write_ushort(tc.fixed_digits());
			out.write_short(tc.fixed_scale());
		} else if (p == LENGTH) {
			out.write_long(tc.length());
		} else if (p != 0) {
			// The kind's own position, recorded before the body so that recursive references
			// inside the body become indirections rather than endless recursion.
			positions.put(tc, new Integer(out.get_offset() - 4));
			out.beginEncapsulation();
			writeBody(out, tc, k, positions);
			out.endEncapsulation();
		}
	}

	private static void writeBody(CDRWriter out, TypeCode tc, int k, Map positions)
			throws BadKind, Bounds {
		int p = params(k);
		if ((p & ID) != 0) {
			out.write_string(tc.id());
			out.write_string(tc.name());
		}
		if (k == TCKind._tk_union) {
			write(out, tc.discriminator_type(), positions);
			out.write_long(tc.default_index());
		} else if (k == TCKind._tk_value) {
			out.write_short(tc.type_modifier());
			write(out, tc.concrete_base_type(), positions);
		}
		if ((p & NAMES) != 0) {
			int n = tc.member_count();
			out.write_long(n);
			for (int i = 0; i < n; i++) {
				if (k == TCKind._tk_union)
					writeLabel(out, tc, i);
				out.write_string(tc.member_name(i));
				if ((p & TYPES) != 0)
					write(out, tc.member_type(i), positions);
				if (k == TCKind._tk_value)
					out.write_short(tc.member_visibility(i));
			}
		}
		if ((p & CONTENT) != 0) {
			write(out, tc.content_type(), positions);
			if ((p & LENGTH) != 0)
				out.write_long(tc.length());
		}
	}

	// the label in the discriminator's type; the default member's is a zero
	private static void writeLabel(OutputStream out, TypeCode tc, int i) throws BadKind, Bounds {
		// member_label of the default member holds an octet and not a value of the discriminator
		// type, so it cannot be written as it is.
		if (i != tc.default_index()) {
			tc.member_label(i).write_value(out);
			return;
		}
		// A zero of the discriminator's size: 2 octets for short kinds, 8 for long long kinds, 1
		// for boolean and char, a wchar for wchar, and 4 for all others such as long and enum.
		switch (realType(tc.discriminator_type()).kind().value()) {
		case TCKind._tk_short:
		case TCKind._tk_ushort:
			out.write_short((short) 0);
			break;
		case TCKind._tk_longlong:
		case TCKind._tk_ulonglong:
			out.write_longlong(0L);
			break;
		case TCKind._tk_boolean:
			out.write_boolean(false);
			break;
		case TCKind._tk_char:
			out.write_char((char) 0);
			break;
		case TCKind._tk_wchar:
			out.write_wchar((char) 0);
			break;
		default:
			out.write_long(0);
		}
	}

	public String toString() {
		// Shows the kind as its int value, so the place-holder kind -2 can be shown without
		// calling kind().
		return "TypeCode " + kind + (id.length() > 0 ? " " + id : "");
	}
}
