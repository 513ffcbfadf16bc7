/*
 * Keeps read objects in a TreeMap keyed by stream position; adding at a position already used
 * replaces its object.
 */
package com.ibm.rmi.util;

import java.util.TreeMap;

/**
 * A Store ordered by position.
 */
public class TreeStore implements Store {

	private final TreeMap map = new TreeMap();

	public void add(int position, Object value) {
		map.put(Integer.valueOf(position), value);
	}

	public Object get(int position) throws NoSuchElementException {
		Object value = map.get(Integer.valueOf(position));
		// A null value stored at a position is also reported as missing.
		if (value == null)
			throw new NoSuchElementException(position);
		return value;
	}
}
