package com.ibm.rmi.iiop;

/**
 * Receives the fragments of a ColocatedOutputStream as they fill up.
 */
public interface FragmentObserver {

    /**
     * Called with a copy of the bytes of one fragment; last is true for the
     * final one (sent when the stream is closed).
     */
    void fragment(byte[] data, boolean last);
}
