/*
 * Splits a corbaname string at the first '#': the part before it is parsed as a corbaloc in naming
 * mode, and the part after is unescaped into a string name. resolve first resolves the naming
 * context, then, for a non-empty name, asks it through a NamingContextExt stub that shares the
 * context's delegate.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosNaming._NamingContextExtStub;

/**
 * corbaname:&lt;corbaloc addresses&gt;[/key]#a/b: the naming context at the corbaloc
 * (key NameService by default) resolves the string name through NamingContextExt.
 */
public class Corbaname extends Corbaloc {
	private final String name;

	public Corbaname(String s) {
		super(s.indexOf('#') < 0 ? s : s.substring(0, s.indexOf('#')), true);
		int hash = s.indexOf('#');
		name = hash < 0 ? "" : new String(unescape(s.substring(hash + 1)));
	}

	public org.omg.CORBA.Object resolve(ORB orb) {
		org.omg.CORBA.Object ctx = super.resolve(orb);
		if (name.length() == 0)
			return ctx;
		_NamingContextExtStub nc = new _NamingContextExtStub();
		nc._set_delegate(((ObjectImpl) ctx)._get_delegate());
		try {
			return nc.resolve_str(name);
		} catch (UserException e) {
			BAD_PARAM bp = bad("cannot resolve " + name + ": " + e, 1330446346);
			bp.initCause(e);
			throw bp;
		}
	}
}
