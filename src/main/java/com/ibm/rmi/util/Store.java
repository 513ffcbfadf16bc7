package com.ibm.rmi.util;

/**
 * Objects kept under the stream offset where they were read, for the
 * indirections that point back at them.
 */
public interface Store {

	void add(int position, Object value);

	Object get(int position) throws NoSuchElementException;

	/** No object is stored at the position asked for. */
	public static class NoSuchElementException extends Exception {
		private static final long serialVersionUID = 1L;

		public NoSuchElementException(int position) {
			super("nothing stored at " + position);
		}
	}
}
