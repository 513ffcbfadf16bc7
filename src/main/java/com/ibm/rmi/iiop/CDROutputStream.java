package com.ibm.rmi.iiop;

/**
 * A CDR output stream not tied to a connection: create_output_stream,
 * encapsulations, Any values.
 */
public class CDROutputStream extends CDRWriter {

    /** GIOP 1.2 */
    public CDROutputStream(org.omg.CORBA.ORB orb) {
        super(orb, (byte) 1, (byte) 2);
    }

    public CDROutputStream(org.omg.CORBA.ORB orb, byte giopMajor, byte giopMinor) {
        super(orb, giopMajor, giopMinor);
    }

    public CDROutputStream(org.omg.CORBA.ORB orb, int giopMajor, int giopMinor) {
        this(orb, (byte) giopMajor, (byte) giopMinor);
    }
}
