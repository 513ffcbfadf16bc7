// Stand-in for the hosting application server's pooled byte buffer interface
// (com.ibm.wsspi.buffermgmt.WsByteBuffer), which is not available outside that
// server. Only the members this ORB uses: a view on a byte array.
package com.ibm.wsspi.buffermgmt;

public interface WsByteBuffer {

    /** The backing array. */
    byte[] array();

    /** Offset of position 0 in the backing array. */
    int arrayOffset();

    int position();

    int remaining();
}
