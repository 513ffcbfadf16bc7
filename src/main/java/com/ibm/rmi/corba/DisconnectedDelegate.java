/*
 * Answers delegate calls for an object that can no longer be reached: calls that would need the
 * object, such as is_a, get_interface_def and building requests, throw a fresh OBJECT_NOT_EXIST
 * marked COMPLETED_NO, while the local operations still answer. duplicate returns self, release
 * does nothing, non_existent reports true, and equivalence is object identity.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;

/**
 * The delegate of a disconnected object: every call is OBJECT_NOT_EXIST.
 */
public class DisconnectedDelegate extends org.omg.CORBA.portable.Delegate {

	private static OBJECT_NOT_EXIST gone() {
		return new OBJECT_NOT_EXIST("Object disconnected", 1330446340, CompletionStatus.COMPLETED_NO);
	}

	public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
		throw gone();
	}

	public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
		return self;
	}

	public void release(org.omg.CORBA.Object self) {
	}

	public boolean is_a(org.omg.CORBA.Object self, String repositoryId) {
		throw gone();
	}

	public boolean non_existent(org.omg.CORBA.Object self) {
		return true;
	}

	public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
		return self == other;
	}

	public int hash(org.omg.CORBA.Object self, int max) {
		// Masking the sign bit keeps the identity hash non-negative before the modulo, so for max
		// 9 the result lies between 0 and 9.
		return (System.identityHashCode(self) & 0x7fffffff) % (max + 1);
	}

	public Request request(org.omg.CORBA.Object self, String operation) {
		throw gone();
	}

	public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
			NVList args, NamedValue result) {
		throw gone();
	}

	public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
			NVList args, NamedValue result, ExceptionList exclist, ContextList ctxlist) {
		throw gone();
	}

	public org.omg.CORBA.portable.OutputStream request(org.omg.CORBA.Object self, String operation,
			boolean responseExpected) {
		throw gone();
	}
}
