package com.ibm.org.omg.CORBA.ValueDefPackage;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * The full description of a value type, as a CodeBase answers meta(); operations, attributes,
 * members, initializers and base values are sent empty.
 */
public final class FullValueDescription implements org.omg.CORBA.portable.IDLEntity {
	public String name = "";
	public String id = "";
	public String[] supported_interfaces = new String[0];

	public void write(OutputStream out) {
		out.write_string(name);
		out.write_string(id);
		out.write_boolean(false); // is_abstract
		out.write_boolean(false); // is_custom
		out.write_string(""); // defined_in
		out.write_string(""); // version
		for (int i = 0; i < 4; i++)
			out.write_ulong(0);
		org.omg.CORBA.StringSeqHelper.write(out, supported_interfaces);
		out.write_ulong(0); // abstract_base_values
		out.write_boolean(false); // is_truncatable
		out.write_string(""); // base_value
		out.write_TypeCode(out.orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_null));
	}

	public static FullValueDescription read(InputStream in) {
		FullValueDescription d = new FullValueDescription();
		d.name = in.read_string();
		d.id = in.read_string();
		in.read_boolean();
		in.read_boolean();
		in.read_string();
		in.read_string();
		for (int i = 0; i < 4; i++)
			if (in.read_ulong() != 0)
				throw new org.omg.CORBA.MARSHAL("FullValueDescription with operations or members");
		d.supported_interfaces = org.omg.CORBA.StringSeqHelper.read(in);
		return d;
	}
}
