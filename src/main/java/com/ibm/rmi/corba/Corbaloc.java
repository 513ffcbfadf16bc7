/*
 * Parses a corbaloc string once, in the constructor, into either a flag for the initial-reference
 * form or a list of IIOP addresses, plus the object key bytes, and turns that into an object
 * reference later in resolve. Syntax errors surface as BAD_PARAM from the constructor. So an
 * existing Corbaloc always has a key and, unless it is the rir form, at least one address.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.rmi.IIOPProfile;
import com.ibm.rmi.iiop.ObjectKeyImpl;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * corbaloc:rir:/Name and corbaloc:iiop:[1.x@]host[:port][,...]/key (key %-escaped).
 * A version-less address is GIOP 1.0 (CORBA). With several addresses the first that answers a
 * LocateRequest is used.
 */
public class Corbaloc extends ObjectURL {
	protected static final String NAME_SERVICE = "NameService";

	private final String url;
	private boolean rir;
	private final List addresses = new ArrayList();
	private byte[] key;

	public Corbaloc(String s) {
		this(s, false);
	}

	/** @param naming a missing or empty key is NameService (corbaname) */
	protected Corbaloc(String s, boolean naming) {
		url = s;
		// Everything after the first colon, so the scheme name itself is not checked here; the
		// first slash then separates the address list from the key.
		String rest = s.substring(s.indexOf(':') + 1);
		int slash = rest.indexOf('/');
		String keyString = slash < 0 ? null : rest.substring(slash + 1);
		// The -1 limit keeps empty entries, so a doubled or trailing comma yields an empty entry
		// that fails as a bad protocol.
		String[] list = (slash < 0 ? rest : rest.substring(0, slash)).split(",", -1);
		for (int i = 0; i < list.length; i++) {
			if (list[i].equalsIgnoreCase("rir:") && list.length == 1) {
				rir = true;
			} else if (list[i].regionMatches(true, 0, "iiop:", 0, 5) || list[i].startsWith(":")) {
				IIOPAddrImpl addr = new IIOPAddrImpl(list[i]);
				if (addr.getHost().length() == 0)
					throw bad("no host in " + s, 1330446344);
				addresses.add(addr);
			} else {
				throw bad("bad protocol in " + s, 1330446343);
			}
		}
		if (keyString == null && !naming)
			throw bad("no object key in " + s, 1330446345);
		// Example: corbaloc:rir:/ gives the key NameService, while corbaloc:iiop:h/ outside naming
		// mode gives an empty key, since unescape of an empty string is empty.
		key = keyString == null || (keyString.length() == 0 && (naming || rir))
				? NAME_SERVICE.getBytes() : unescape(keyString);
	}

	protected static BAD_PARAM bad(String msg, int minor) {
		return new BAD_PARAM(msg, minor, CompletionStatus.COMPLETED_NO);
	}

	/** %XX escapes to octets. */
	protected static byte[] unescape(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%') {
				// An escape needs two characters after the percent sign; a short tail or a
				// negative result from hexOctet is a BAD_PARAM.
				int v = i + 2 < s.length() ? com.ibm.rmi.IOR.hexOctet(s, i + 1) : -1;
				if (v < 0)
					throw bad("bad escape in " + s, 1330446345);
				out.write(v);
				i += 2;
			} else {
				// Other characters go out as their low eight bits, so a%2Fb becomes the octets a,
				// 0x2F, b.
				out.write(c);
			}
		}
		return out.toByteArray();
	}

	public boolean isIOR() {
		return false;
	}

	public org.omg.CORBA.Object resolve(ORB orb) {
		if (rir) {
			try {
				return orb.resolve_initial_references(new String(key));
			} catch (InvalidName e) {
				BAD_PARAM bp = bad("unknown initial reference in " + url, 1330446346);
				bp.initCause(e);
				throw bp;
			}
		}
		SystemException last = null;
		for (int i = 0; i < addresses.size(); i++) {
			IIOPAddrImpl a = (IIOPAddrImpl) addresses.get(i);
			com.ibm.rmi.IOR ior = com.ibm.rmi.IOR.foreign(orb, "", new IIOPProfile(a.getMajor(), a.getMinor(),
					a.getHost(), a.getPort(), ObjectKeyImpl.fromBytes(key)));
			// A single address is returned without a LocateRequest, so a failure there shows up
			// only on the first real call.
			if (addresses.size() == 1)
				return orb.IORToObject(ior);
			// With several addresses, COMM_FAILURE, TRANSIENT and OBJECT_NOT_EXIST move on to the
			// next address; any other exception from locate ends the search.
			try {
				orb.getClientGIOP().locate(ior);
				return orb.IORToObject(ior);
			} catch (COMM_FAILURE e) {
				last = e;
			} catch (TRANSIENT e) {
				last = e;
			} catch (OBJECT_NOT_EXIST e) {
				last = e;
			}
		}
		// Every address failed, so last holds the exception from the final one; it is non-null
		// because the loop only reaches here with two or more addresses.
		throw last;
	}

	public String toString() {
		return url;
	}
}
