package com.ibm.jtc.orb.map;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The map kinds a cache can use.
 */
public final class MapFactories {

	/** Maps holding their keys weakly. */
	public static final MapFactory WEAK = new MapFactory() {
		public Map create() {
			return new WeakHashMap();
		}
	};

	private MapFactories() {
	}
}
