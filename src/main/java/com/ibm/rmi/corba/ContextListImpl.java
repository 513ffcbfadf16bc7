/*
 * Keeps the names in an ArrayList in insertion order, duplicates allowed; item and remove first
 * pass the index through NVListImpl.check with the current size and use the index it returns.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ContextList;

/**
 * The context property names a DII request sends.
 */
public class ContextListImpl extends ContextList {

	private final ArrayList items = new ArrayList();

	public ContextListImpl(ORB orb) {
	}

	public int count() {
		return items.size();
	}

	public void add(String ctx) {
		items.add(ctx);
	}

	public String item(int index) throws Bounds {
		return (String) items.get(NVListImpl.check(index, items.size()));
	}

	public void remove(int index) throws Bounds {
		items.remove(NVListImpl.check(index, items.size()));
	}
}
