/*
 * Keeps the TypeCodes in an ArrayList in insertion order, duplicates allowed; item and remove
 * first pass the index through NVListImpl.check with the current size and use the index it
 * returns.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.TypeCode;

/**
 * The TypeCodes of the user exceptions a DII request may raise.
 */
public class ExceptionListImpl extends ExceptionList {

	private final ArrayList items = new ArrayList();

	public int count() {
		return items.size();
	}

	public void add(TypeCode exc) {
		items.add(exc);
	}

	public TypeCode item(int index) throws Bounds {
		return (TypeCode) items.get(NVListImpl.check(index, items.size()));
	}

	public void remove(int index) throws Bounds {
		items.remove(NVListImpl.check(index, items.size()));
	}
}
