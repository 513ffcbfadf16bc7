package com.ibm.jtc.orb.map;

/**
 * An entry of a list of values kept under one map key.
 */
public interface DataValueListEntry {
    DataValueListEntry getNext();

    Object getData();

    Object getKey();
}
