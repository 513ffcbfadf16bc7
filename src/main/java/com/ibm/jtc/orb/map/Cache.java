package com.ibm.jtc.orb.map;

/**
 * A cache of values by key. <code>get</code> answers the cached value, or a
 * {@link FutureEntry} for the key when there is none (yet, or any more); the
 * caller then creates the value and stores it through the entry.
 */
public interface Cache {

	/**
	 * Answers the value cached for the key, or the FutureEntry that will hold it.
	 */
	Object get(Object key);

	/**
	 * Placeholder for a value that is being created. Callers synchronize on it.
	 */
	interface FutureEntry {

		/** Answers the value, or null when none is held. */
		Object get();

		/** Stores the value unless one is held; answers the value held. */
		Object get(Object value);
	}
}
