package com.ibm.jtc.orb.map;

/**
 * Creates caches whose entries live in a map of the given kind.
 */
public interface CacheFactory {

	Cache create(MapFactory maps);
}
