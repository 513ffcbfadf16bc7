/*
 * Implements the DynAny kinds with one base class: leaf kinds keep their value in an Any (val)
 * with comps null, while constructed kinds keep child DynAnys in comps, with member names in names
 * and a cursor in pos. Values move between forms through CDR: out() encodes an Any or DynAny into
 * an ORB output stream and read() parses such a stream into this tree, so set, copy, to_any and
 * equal all work by encoding and re-reading. create picks the subclass from the real kind and init
 * fills in defaults; Union keeps its discriminator and member as two components.
 */
package com.ibm.rmi.corba.DynamicAny;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import static org.omg.CORBA.TCKind.*;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.*;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

import com.ibm.rmi.corba.TypeCodeImpl;

/** A DynAny: TypeCode, components (or an Any) and position. */
public class DynAnyImpl extends LocalObject implements DynAny {

	private static final int MINOR_BAD_TC = 1229125835;

	ORB orb;
	/**
	 * tc is the TypeCode as given, possibly an alias, and is what values are read and written
	 * with; rt, from TypeCodeImpl.realType, decides kind, lengths and members.
	 */
	TypeCode tc, rt;
	int kind;
	/**
	 * After init, val is set exactly when comps is null, and that pairing is what marks a leaf
	 * throughout the class.
	 */
	Any val;
	DynAny[] comps;
	String[] names; // struct, exception, value members
	String id;
	/**
	 * bound is the string or sequence limit, 0 meaning unbounded, except for fixed, where it is
	 * the scale and digits the digit count; pos is -1 when there is no current component.
	 */
	int pos = -1, bound, digits; // bound: string/sequence length, fixed scale
	boolean nul; // a null value
	boolean top, dead; // made by the factory or copy(); destroyed

	static DynAnyImpl create(ORB orb, TypeCode tc) throws InconsistentTypeCode {
		TypeCode rt = TypeCodeImpl.realType(tc);
		DynAnyImpl d;
		// Principal, long double, native and abstract interface are refused; every kind not
		// listed, such as the primitives, string and objref, uses the base class as a leaf.
		switch (rt.kind().value()) {
		case _tk_struct:
		case _tk_except:
			d = new Struct();
			break;
		case _tk_value:
			d = new Value();
			break;
		case _tk_value_box:
			d = new Box();
			break;
		case _tk_union:
			d = new Union();
			break;
		case _tk_sequence:
			d = new Seq();
			break;
		case _tk_array:
			d = new Arr();
			break;
		case _tk_enum:
			d = new Enum();
			break;
		case _tk_fixed:
			d = new Fixed();
			break;
		case _tk_Principal:
		case _tk_longdouble:
		case _tk_native:
		case _tk_abstract_interface:
			throw new InconsistentTypeCode();
		default:
			d = new DynAnyImpl();
		}
		d.orb = orb;
		d.tc = tc;
		d.rt = rt;
		d.kind = rt.kind().value();
		// Values and boxes start out null, so init gives them no members yet; set_to_value builds
		// them later.
		d.nul = d.kind == _tk_value || d.kind == _tk_value_box;
		try {
			d.init();
		} catch (InconsistentTypeCode e) {
			throw e;
		} catch (UserException e) {
			throw bad(e);
		}
		// Puts the cursor on the first component, or at -1 when there is none.
		d.rewind();
		return d;
	}

	static BAD_TYPECODE bad(Exception e) {
		return new BAD_TYPECODE(e.toString(), MINOR_BAD_TC, CompletionStatus.COMPLETED_NO);
	}

	/** Sets the default value (CORBA create_dyn_any_from_type_code). */
	void init() throws UserException {
		ArrayList n = new ArrayList(), c = new ArrayList();
		switch (kind) {
		// Arrays get one default element per slot and fall through so bound also holds the array
		// length; sequences start empty.
		case _tk_array:
			for (int i = 0; i < rt.length(); i++)
				c.add(create(orb, rt.content_type()));
		case _tk_sequence:
			bound = rt.length();
			break;
		case _tk_value_box:
		case _tk_value:
		case _tk_struct:
		case _tk_except:
			id = rt.id();
			if (nul) // a null value gets its members when set (values may be recursive)
				break;
			if (kind == _tk_value_box) {
				n.add("");
				c.add(create(orb, rt.content_type()));
			} else
				members(rt, n, c);
			break;
		default:
			if (kind == _tk_string || kind == _tk_wstring)
				bound = rt.length();
			if (kind == _tk_fixed) {
				digits = rt.fixed_digits();
				bound = rt.fixed_scale();
			}
			for (int i = 0; kind == _tk_enum && i < rt.member_count(); i++)
				n.add(rt.member_name(i));
			// A leaf default is written into a scratch stream and read back with tc, so the Any
			// carries a correctly typed zero value.
			OutputStream o = orb.create_output_stream();
			switch (kind) {
			case _tk_wchar:
				o.write_wchar('\0');
				break;
			case _tk_string:
				o.write_string("");
				break;
			case _tk_wstring:
				o.write_wstring("");
				break;
			case _tk_TypeCode:
				o.write_TypeCode(orb.get_primitive_tc(TCKind.tk_null));
				break;
			case _tk_any:
				o.write_any(orb.create_any());
				break;
			case _tk_objref:
				o.write_Object(null);
				break;
			default: // zeros read as 0, false, '\0', the first enumerator, fixed 0
				o.write_longlong(0L);
				o.write_longlong(0L);
			}
			val = orb.create_any();
			val.read_value(o.create_input_stream(), tc);
		}
		// Only non-leaf kinds get a components array, empty for a sequence or a null value; names
		// is always set, empty when there are none.
		if (val == null)
			comps = (DynAny[]) c.toArray(new DynAny[c.size()]);
		names = (String[]) n.toArray(new String[n.size()]);
	}

	// the members of a struct/exception/value, those of the value's bases first
	private void members(TypeCode t, ArrayList n, ArrayList c) throws UserException {
		// Recursing on the concrete base first puts base members ahead of this type's own, so
		// write and read handle them in that order.
		TypeCode b = kind == _tk_value ? t.concrete_base_type() : null;
		if (b != null && b.kind().value() == _tk_value)
			members(b, n, c);
		for (int i = 0; i < t.member_count(); i++) {
			n.add(t.member_name(i));
			c.add(create(orb, t.member_type(i)));
		}
	}

	void write(OutputStream o) {
		if (comps == null) {
			val.write_value(o);
			return;
		}
		// The layout mirrors read(): a sequence length, then an exception's repository id or a
		// value's tag and id, then each counted component.
		if (kind == _tk_sequence)
			o.write_long(comps.length);
		if (id != null && kind != _tk_struct) {
			if (kind != _tk_except)
				o.write_long(nul ? 0 : 0x7fffff02);
			if (!nul)
				o.write_string(id);
		}
		// count() is 0 for a null value, so a null value writes only its tag.
		for (int i = 0; i < count(); i++)
			((DynAnyImpl) comps[i]).write(o);
	}

	void read(InputStream in) {
		if (comps == null) {
			val.read_value(in, tc);
			return;
		}
		if (kind == _tk_sequence)
			resize(in.read_long());
		if (kind == _tk_except)
			in.read_string();
		else if (id != null && kind != _tk_struct) { // value tag, [codebase], [ids], [chunk size]
			// A non-zero tag first builds members via set_to_value; bit 1 means a codebase string,
			// bits 2 and 4 give no id, one id or (both set) a counted list, and bit 8 a chunk
			// size, all skipped.
			int tag = in.read_long();
			if (tag != 0)
				set_to_value();
			nul = tag == 0;
			if ((tag & 1) != 0)
				skip(in);
			int n = (tag & 6) == 6 ? in.read_long() : (tag & 6) / 2;
			// A list count of -1 is an indirection whose offset long is skipped, and the loop
			// below then does nothing.
			if (n == -1)
				in.read_long();
			for (; n > 0; n--)
				skip(in);
			if ((tag & 8) != 0)
				in.read_long();
		}
		// count() is evaluated each pass, so for a union the member is chosen only after the
		// discriminator, read first, holds its new value.
		for (int i = 0; i < count(); i++)
			((DynAnyImpl) comps[i]).read(in);
	}

	// a string of a value header, or -1 and the offset of an earlier one
	private static void skip(InputStream in) {
		// Example: a length of 5 skips five octets; -1 skips the following offset long instead.
		int n = in.read_long();
		if (n == -1)
			in.read_long();
		else
			in.read_octet_array(new byte[n], 0, n);
	}

	// a stream holding the value of an Any or a DynAny
	final OutputStream out(Object v) {
		live();
		OutputStream o = orb.create_output_stream();
		// A DynAnyImpl is encoded directly from its tree, any other DynAny through its to_any.
		if (v instanceof DynAnyImpl)
			((DynAnyImpl) v).write(o);
		else
			(v instanceof Any ? (Any) v : ((DynAny) v).to_any()).write_value(o);
		return o;
	}

	// takes the value of an Any or a DynAny of an equivalent type
	void set(Object v) throws TypeMismatch {
		TypeCode t = v instanceof Any ? ((Any) v).type() : ((DynAny) v).type();
		// Equivalence rather than equality is required, so an alias and its real type can be
		// assigned to each other.
		if (!t.equivalent(type()))
			throw new TypeMismatch();
		take(v);
	}

	final void take(Object v) {
		// Encoding then re-reading replaces the whole contents, including a sequence's length and
		// a value's null state, and resets the cursor.
		read(out(v).create_input_stream());
		rewind();
	}

	public TypeCode type() {
		live();
		return tc;
	}

	public void assign(DynAny d) throws TypeMismatch {
		set(d);
	}

	public void from_any(Any a) throws TypeMismatch, InvalidValue {
		try {
			set(a);
		} catch (BAD_OPERATION e) { // no value
			throw new InvalidValue();
		}
	}

	public Any to_any() {
		Any a = orb.create_any();
		// Reading with tc makes the Any's type the possibly aliased TypeCode, not rt.
		a.read_value(out(this).create_input_stream(), tc);
		return a;
	}

	public boolean equal(DynAny d) {
		// Equal means equivalent types and CDR encodings that match octet for octet.
		return type().equivalent(d.type()) && Arrays.equals(bytes(this), bytes(d));
	}

	final byte[] bytes(Object v) {
		// The cast requires the ORB's output streams to be CDROutputStreams.
		return ((com.ibm.CORBA.iiop.CDROutputStream) out(v)).toByteArray();
	}

	public void destroy() {
		live();
		// destroy on a component only checks liveness and leaves it usable.
		if (top)
			kill();
	}

	// marks this DynAny and its components destroyed
	private void kill() {
		dead = true;
		// Recursion marks every component, so later calls that check live() anywhere in the tree
		// throw OBJECT_NOT_EXIST; the null test covers an empty union member slot.
		for (int i = 0; comps != null && i < comps.length; i++)
			if (comps[i] != null)
				((DynAnyImpl) comps[i]).kill();
	}

	final void live() {
		if (dead)
			throw new OBJECT_NOT_EXIST("DynAny destroyed", 0, CompletionStatus.COMPLETED_NO);
	}

	public DynAny copy() {
		live();
		// The copy is a fresh tree from tc holding this one's encoded value, so it shares no
		// components with the original.
		DynAnyImpl d = fresh();
		d.take(this);
		return d.root();
	}

	// marks this DynAny one that destroy() destroys
	final DynAnyImpl root() {
		top = true;
		return this;
	}

	final DynAnyImpl fresh() {
		try {
			return create(orb, tc);
		} catch (InconsistentTypeCode e) {
			throw bad(e);
		}
	}

	int count() {
		live();
		// A leaf or a null value has no components.
		return comps == null || nul ? 0 : comps.length;
	}

	public int component_count() {
		return count();
	}

	public boolean seek(int i) {
		// Out-of-range positions leave the cursor at -1 and return false; for example next() from
		// the last of 3 components tries 3 and ends at -1.
		boolean ok = i >= 0 && i < count();
		pos = ok ? i : -1;
		return ok;
	}

	public void rewind() {
		seek(0);
	}

	public boolean next() {
		return seek(pos + 1);
	}

	public DynAny current_component() throws TypeMismatch {
		// Only leaves and member-less exceptions throw TypeMismatch; an empty struct, sequence or
		// null value returns null instead.
		if (count() == 0 && (comps == null || kind == _tk_except))
			throw new TypeMismatch();
		return pos < 0 || pos >= count() ? null : comps[pos];
	}

	final DynAnyImpl comp() throws InvalidValue {
		live();
		// A leaf is its own current component, so insert and get calls work both on a leaf
		// directly and on the component under a constructed DynAny's cursor.
		DynAnyImpl c = comps == null ? this : pos < 0 || pos >= count() ? null : (DynAnyImpl) comps[pos];
		if (c == null)
			throw new InvalidValue();
		return c;
	}

	// the Any of the current component, which must be of kind k
	final Any leaf(int k) throws TypeMismatch, InvalidValue {
		DynAnyImpl c = comp();
		if (c.kind != k || c.val == null)
			throw new TypeMismatch();
		return c.val;
	}

	final Any str(int k, String s) throws TypeMismatch, InvalidValue {
		Any a = leaf(k);
		// A bound of 0 means unbounded; otherwise a longer string, or a null one, is InvalidValue,
		// e.g. bound 5 rejects a six-character string.
		if (s == null || comp().bound > 0 && s.length() > comp().bound)
			throw new InvalidValue();
		return a;
	}

	public void insert_boolean(boolean v) throws TypeMismatch, InvalidValue {
		leaf(_tk_boolean).insert_boolean(v);
	}

	public void insert_octet(byte v) throws TypeMismatch, InvalidValue {
		leaf(_tk_octet).insert_octet(v);
	}

	public void insert_char(char v) throws TypeMismatch, InvalidValue {
		leaf(_tk_char).insert_char(v);
	}

	public void insert_short(short v) throws TypeMismatch, InvalidValue {
		leaf(_tk_short).insert_short(v);
	}

	public void insert_ushort(short v) throws TypeMismatch, InvalidValue {
		leaf(_tk_ushort).insert_ushort(v);
	}

	public void insert_long(int v) throws TypeMismatch, InvalidValue {
		leaf(_tk_long).insert_long(v);
	}

	public void insert_ulong(int v) throws TypeMismatch, InvalidValue {
		leaf(_tk_ulong).insert_ulong(v);
	}

	public void insert_float(float v) throws TypeMismatch, InvalidValue {
		leaf(_tk_float).insert_float(v);
	}

	public void insert_double(double v) throws TypeMismatch, InvalidValue {
		leaf(_tk_double).insert_double(v);
	}

	public void insert_string(String v) throws TypeMismatch, InvalidValue {
		str(_tk_string, v).insert_string(v);
	}

	public void insert_reference(org.omg.CORBA.Object v) throws TypeMismatch, InvalidValue {
		leaf(_tk_objref).insert_Object(v);
	}

	public void insert_typecode(TypeCode v) throws TypeMismatch, InvalidValue {
		leaf(_tk_TypeCode).insert_TypeCode(v);
	}

	public void insert_longlong(long v) throws TypeMismatch, InvalidValue {
		leaf(_tk_longlong).insert_longlong(v);
	}

	public void insert_ulonglong(long v) throws TypeMismatch, InvalidValue {
		leaf(_tk_ulonglong).insert_ulonglong(v);
	}

	public void insert_wchar(char v) throws TypeMismatch, InvalidValue {
		leaf(_tk_wchar).insert_wchar(v);
	}

	public void insert_wstring(String v) throws TypeMismatch, InvalidValue {
		str(_tk_wstring, v).insert_wstring(v);
	}

	public void insert_any(Any v) throws TypeMismatch, InvalidValue {
		leaf(_tk_any).insert_any(v);
	}

	public void insert_dyn_any(DynAny v) throws TypeMismatch, InvalidValue {
		// The value is copied through to_any, so later changes to v do not show through.
		insert_any(v.to_any());
	}

	// the current component, which must be a value
	final DynAnyImpl value() throws TypeMismatch, InvalidValue {
		DynAnyImpl c = comp();
		if (c.kind != _tk_value && c.kind != _tk_value_box)
			throw new TypeMismatch();
		return c;
	}

	public void insert_val(Serializable v) throws TypeMismatch, InvalidValue {
		DynAnyImpl c = value();
		// The Serializable is marshalled with write_value and parsed back into the value
		// component, replacing its members and null state.
		OutputStream o = orb.create_output_stream();
		((org.omg.CORBA_2_3.portable.OutputStream) o).write_value(v);
		c.read(o.create_input_stream());
		c.rewind();
	}

	public boolean get_boolean() throws TypeMismatch, InvalidValue {
		return leaf(_tk_boolean).extract_boolean();
	}

	public byte get_octet() throws TypeMismatch, InvalidValue {
		return leaf(_tk_octet).extract_octet();
	}

	public char get_char() throws TypeMismatch, InvalidValue {
		return leaf(_tk_char).extract_char();
	}

	public short get_short() throws TypeMismatch, InvalidValue {
		return leaf(_tk_short).extract_short();
	}

	public short get_ushort() throws TypeMismatch, InvalidValue {
		return leaf(_tk_ushort).extract_ushort();
	}

	public int get_long() throws TypeMismatch, InvalidValue {
		return leaf(_tk_long).extract_long();
	}

	public int get_ulong() throws TypeMismatch, InvalidValue {
		return leaf(_tk_ulong).extract_ulong();
	}

	public float get_float() throws TypeMismatch, InvalidValue {
		return leaf(_tk_float).extract_float();
	}

	public double get_double() throws TypeMismatch, InvalidValue {
		return leaf(_tk_double).extract_double();
	}

	public String get_string() throws TypeMismatch, InvalidValue {
		return leaf(_tk_string).extract_string();
	}

	public org.omg.CORBA.Object get_reference() throws TypeMismatch, InvalidValue {
		return leaf(_tk_objref).extract_Object();
	}

	public TypeCode get_typecode() throws TypeMismatch, InvalidValue {
		return leaf(_tk_TypeCode).extract_TypeCode();
	}

	public long get_longlong() throws TypeMismatch, InvalidValue {
		return leaf(_tk_longlong).extract_longlong();
	}

	public long get_ulonglong() throws TypeMismatch, InvalidValue {
		return leaf(_tk_ulonglong).extract_ulonglong();
	}

	public char get_wchar() throws TypeMismatch, InvalidValue {
		return leaf(_tk_wchar).extract_wchar();
	}

	public String get_wstring() throws TypeMismatch, InvalidValue {
		return leaf(_tk_wstring).extract_wstring();
	}

	public Any get_any() throws TypeMismatch, InvalidValue {
		return leaf(_tk_any).extract_any();
	}

	public DynAny get_dyn_any() throws TypeMismatch, InvalidValue {
		try {
			// Returns a new tree built from the contained Any, not the component itself, so
			// changes to it do not reach this DynAny.
			return of(orb, get_any());
		} catch (InconsistentTypeCode e) {
			throw new TypeMismatch();
		}
	}

	static DynAnyImpl of(ORB orb, Any a) throws InconsistentTypeCode {
		DynAnyImpl d = create(orb, a.type());
		d.take(a);
		return d;
	}

	public Serializable get_val() throws TypeMismatch, InvalidValue {
		// Encodes the value component and reads it back with read_value, giving a new Serializable
		// on each call.
		return ((org.omg.CORBA_2_3.portable.InputStream) out(value()).create_input_stream()).read_value();
	}

	public String current_member_name() throws TypeMismatch, InvalidValue {
		if (count() == 0)
			throw new TypeMismatch();
		// comp() throws InvalidValue when the cursor is at -1.
		comp();
		return names[pos];
	}

	public TCKind current_member_kind() throws TypeMismatch, InvalidValue {
		current_member_name();
		return comp().rt.kind();
	}

	public NameValuePair[] get_members() {
		// Sized by count(), so a null value yields an empty array; each Any is a fresh copy of its
		// member.
		NameValuePair[] p = new NameValuePair[count()];
		for (int i = 0; i < p.length; i++)
			p[i] = new NameValuePair(names[i], comps[i].to_any());
		return p;
	}

	public NameDynAnyPair[] get_members_as_dyn_any() {
		NameDynAnyPair[] p = new NameDynAnyPair[count()];
		for (int i = 0; i < p.length; i++)
			p[i] = new NameDynAnyPair(names[i], comps[i]);
		return p;
	}

	public void set_members(NameValuePair[] p) throws TypeMismatch, InvalidValue {
		setAll(p);
	}

	public void set_members_as_dyn_any(NameDynAnyPair[] p) throws TypeMismatch, InvalidValue {
		setAll(p);
	}

	public Any[] get_elements() {
		return anys(get_elements_as_dyn_any());
	}

	/**
	 * Each DynAny is converted by its own to_any, in order.
	 */
	static Any[] anys(DynAny[] d) {
		Any[] a = new Any[d.length];
		for (int i = 0; i < a.length; i++)
			a[i] = d[i].to_any();
		return a;
	}

	public DynAny[] get_elements_as_dyn_any() {
		live();
		// Only the array is copied: its elements are the live components, so changes through them
		// alter this DynAny.
		return comps.clone();
	}

	public void set_elements(Any[] v) throws TypeMismatch, InvalidValue {
		setAll(v);
	}

	public void set_elements_as_dyn_any(DynAny[] v) throws TypeMismatch, InvalidValue {
		setAll(v);
	}

	// sets all components from Anys, DynAnys or name-value pairs
	void setAll(Object[] v) throws TypeMismatch, InvalidValue {
		// A null value is made non-null first so comps holds its members; a sequence is resized to
		// the input's length, which also enforces its bound.
		set_to_value();
		if (kind == _tk_sequence)
			length(v.length);
		// Example: a struct of 3 members given 2 pairs throws InvalidValue before any member is
		// set.
		if (v.length != comps.length)
			throw new InvalidValue();
		for (int i = 0; i < v.length; i++) {
			Object o = v[i];
			String n = "";
			if (o instanceof NameValuePair) {
				n = ((NameValuePair) o).id;
				o = ((NameValuePair) o).value;
			} else if (o instanceof NameDynAnyPair) {
				n = ((NameDynAnyPair) o).id;
				o = ((NameDynAnyPair) o).value;
			}
			// An empty name skips the check, so plain Anys and DynAnys match by position; a wrong
			// name throws TypeMismatch with earlier members already set.
			if (n.length() > 0 && !n.equals(names[i]))
				throw new TypeMismatch();
			((DynAnyImpl) comps[i]).set(o);
		}
		rewind();
	}

	// sequence length; keeps the first elements, new ones are default
	void length(int n) throws InvalidValue {
		int old = count();
		if (n < 0 || bound > 0 && n > bound)
			throw new InvalidValue();
		resize(n);
		// A cursor past the new end becomes -1; with no cursor, growing puts it on the first new
		// element, e.g. length 2 grown to 5 leaves pos at 2.
		if (pos >= n)
			pos = -1;
		else if (pos < 0 && n > old)
			pos = old;
	}

	/**
	 * Existing components keep their identity, so DynAnys already handed out for the first
	 * elements stay attached; read() also uses this without the bound check.
	 */
	final void resize(int n) {
		DynAny[] c = new DynAny[n];
		try {
			for (int i = 0; i < n; i++)
				c[i] = i < comps.length ? comps[i] : create(orb, rt.content_type());
		} catch (UserException e) {
			throw bad(e);
		}
		comps = c;
	}

	public boolean is_null() {
		live();
		return nul;
	}

	public void set_to_null() {
		live();
		// Members stay in comps but count() hides them; set_to_value later discards them by
		// running init again.
		nul = true;
		pos = -1;
	}

	public void set_to_value() {
		// Only a null value is rebuilt with fresh defaults; a non-null one keeps its members.
		if (is_null()) {
			nul = false;
			try {
				init();
			} catch (UserException e) {
				throw bad(e);
			}
			rewind();
		}
	}

	static class Struct extends DynAnyImpl implements DynStruct {
	}

	static class Seq extends DynAnyImpl implements DynSequence {
		public int get_length() {
			return count();
		}

		public void set_length(int n) throws InvalidValue {
			length(n);
		}
	}

	static class Arr extends DynAnyImpl implements DynArray {
	}

	static class Value extends DynAnyImpl implements DynValue {
	}

	static class Box extends DynAnyImpl implements DynValueBox {
		public Any get_boxed_value() throws InvalidValue {
			return get_boxed_value_as_dyn_any().to_any();
		}

		public DynAny get_boxed_value_as_dyn_any() throws InvalidValue {
			if (is_null())
				throw new InvalidValue();
			// The single component is the boxed content, which exists only once the box is
			// non-null.
			return comps[0];
		}

		public void set_boxed_value(Any a) throws TypeMismatch {
			box(a);
		}

		public void set_boxed_value_as_dyn_any(DynAny d) throws TypeMismatch {
			box(d);
		}

		private void box(Object v) throws TypeMismatch {
			// A null box gets its content member first, then the content is set with the usual
			// type check.
			set_to_value();
			((DynAnyImpl) comps[0]).set(v);
		}
	}

	static class Enum extends DynAnyImpl implements DynEnum {
		public int get_as_ulong() {
			// Re-encodes val and reads the leading long, which is the enumerator index and also a
			// position in names.
			return out(val).create_input_stream().read_long();
		}

		public void set_as_ulong(int v) throws InvalidValue {
			live();
			// names holds the enumerators, so with 3 enumerators only 0 to 2 are accepted.
			if (v < 0 || v >= names.length)
				throw new InvalidValue();
			OutputStream o = orb.create_output_stream();
			o.write_long(v);
			val.read_value(o.create_input_stream(), tc);
		}

		public String get_as_string() {
			return names[get_as_ulong()];
		}

		public void set_as_string(String s) throws InvalidValue {
			// An unknown name gives indexOf -1, which set_as_ulong rejects as InvalidValue.
			set_as_ulong(Arrays.asList(names).indexOf(s));
		}
	}

	static class Fixed extends DynAnyImpl implements DynFixed {
		public String get_value() {
			live();
			return val.extract_fixed().toPlainString();
		}

		public boolean set_value(String s) throws TypeMismatch, InvalidValue {
			live();
			BigDecimal b, t;
			try {
				// Surrounding spaces and one trailing d or D are dropped before parsing; setScale
				// with DOWN truncates extra fraction digits.
				b = new BigDecimal(s.trim().replaceFirst("[dD]$", ""));
				t = b.setScale(bound, RoundingMode.DOWN);
			} catch (NumberFormatException e) {
				throw new TypeMismatch();
			}
			// Example with digits 5 and scale 2: 123.456 becomes 123.45 (unscaled 12345, five
			// digits) and returns false for the truncation; 1234.5 becomes 1234.50, six digits,
			// and is InvalidValue.
			if (t.unscaledValue().abs().toString().length() > digits)
				throw new InvalidValue();
			val.insert_fixed(t, tc);
			return t.compareTo(b) == 0;
		}
	}

	static class Union extends DynAnyImpl implements DynUnion {
		private int active, def; // the active member (-1 none), the default one

		void init() throws UserException {
			// The second slot is the member, filled lazily by count(). When member 0 is the
			// default there is no label 0 to use, so a free discriminator value is picked;
			// otherwise the discriminator takes label 0's value.
			comps = new DynAny[] { create(orb, rt.discriminator_type()), null };
			def = rt.default_index();
			if (def == 0)
				free();
			else
				((DynAnyImpl) comps[0]).take(rt.member_label(0));
		}

		// the explicit case label the discriminator matches, or -1
		private int label() throws UserException {
			// Labels are compared by CDR encoding, skipping the default member's label.
			byte[] d = bytes(comps[0]);
			for (int i = 0; i < rt.member_count(); i++)
				if (i != def && Arrays.equals(d, bytes(rt.member_label(i))))
					return i;
			return -1;
		}

		// the member follows the discriminator
		int count() {
			try {
				int m = label();
				if (m < 0)
					m = def;
				// The member is recreated with defaults only when the discriminator selects a
				// different member or the slot is empty; active starts at 0, so the first call
				// with m 0 still creates it.
				if (m != active || m >= 0 && comps[1] == null) {
					active = m;
					comps[1] = m < 0 ? null : create(orb, rt.member_type(m));
				}
			} catch (UserException e) {
				throw bad(e);
			}
			// 1 means only the discriminator is present.
			return active < 0 ? 1 : 2;
		}

		// sets the discriminator to a value no explicit label has: 0, 1, ... in its width
		private boolean free() {
			DynAnyImpl d = (DynAnyImpl) comps[0];
			byte[] old = bytes(d), b = old.clone(); // a wchar keeps its length octet
			try {
				// Candidates: every enumerator, both booleans, or one more value than the union
				// has members.
				int n = d.kind == _tk_enum ? d.rt.member_count() : d.kind == _tk_boolean ? 2
						: rt.member_count() + 1;
				for (int v = 0; v < n; v++) {
					// v goes in high octet first, e.g. a four-octet discriminator with v 3 becomes
					// 00 00 00 03; for a wchar only the last two octets change.
					for (int i = d.kind == _tk_wchar ? b.length - 2 : 0; i < b.length; i++)
						b[i] = (byte) ((long) v >> 8 * (b.length - 1 - i));
					d.read(in(b));
					if (label() < 0)
						return true;
				}
			} catch (UserException e) {
				throw bad(e);
			}
			// No free value was found: the old discriminator is restored and false reported.
			d.read(in(old));
			return false;
		}

		private InputStream in(byte[] b) {
			// Wraps raw octets as an input stream so read() can parse a candidate discriminator.
			OutputStream o = orb.create_output_stream();
			o.write_octet_array(b, 0, b.length);
			return o.create_input_stream();
		}

		public DynAny get_discriminator() {
			live();
			return comps[0];
		}

		public void set_discriminator(DynAny d) throws TypeMismatch {
			((DynAnyImpl) comps[0]).set(d);
			// The cursor lands on the member when the new discriminator selects one, otherwise on
			// the discriminator.
			pos = count() - 1;
		}

		public void set_to_default_member() throws TypeMismatch {
			if (def < 0)
				throw new TypeMismatch();
			// A discriminator that matches no explicit label makes count() select the default
			// member.
			free();
			pos = 0;
		}

		public void set_to_no_active_member() throws TypeMismatch {
			// No active member is possible only without a default member and when some
			// discriminator value matches no label.
			if (def >= 0 || !free())
				throw new TypeMismatch();
			pos = 0;
		}

		public boolean has_no_active_member() {
			return count() == 1;
		}

		public TCKind discriminator_kind() {
			live();
			return ((DynAnyImpl) comps[0]).rt.kind();
		}

		public DynAny member() throws InvalidValue {
			if (count() == 1)
				throw new InvalidValue();
			return comps[1];
		}

		public TCKind member_kind() throws InvalidValue {
			return ((DynAnyImpl) member()).rt.kind();
		}

		public String member_name() throws InvalidValue {
			member();
			try {
				// active was just refreshed by member() through count().
				return rt.member_name(active);
			} catch (UserException e) {
				throw bad(e);
			}
		}
	}
}
