package com.ibm.rmi.iiop;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/**
 * A GIOP connection as the streams see it: the negotiated code sets and what
 * the partner announced. The transport implements it and adds its own members.
 */
public interface Connection {

    /** Negotiated char transmission code set, 0 if none was negotiated. */
    int getCharCodeSet();

    /** Negotiated wchar transmission code set, 0 if none was negotiated. */
    int getWCharCodeSet();

    short getPartnerMajor();

    short getPartnerMinor();

    short getPartnerExtended();

    byte getStreamFormatVersion();

    /** The serialized IOR of the partner's CodeBase (SendingContext service context). */
    void setCodeBaseRefBytes(WsByteBuffer[] bytes, boolean force);

    com.ibm.CORBA.iiop.IOR getCodeBaseRef();

    com.ibm.org.omg.SendingContext.CodeBase getFVDCodeBase();
}
