package com.ibm.jtc.orb.map;

import java.util.Map;

/**
 * A map value that is a reference: when it is cleared it removes itself from its map.
 */
public interface Value {
    Object getKey();

    Object remove(Map map, Object key);
}
