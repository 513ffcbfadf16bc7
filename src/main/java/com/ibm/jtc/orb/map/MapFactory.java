package com.ibm.jtc.orb.map;

import java.util.Map;

/**
 * Creates maps of one kind.
 */
public interface MapFactory {

	Map create();
}
