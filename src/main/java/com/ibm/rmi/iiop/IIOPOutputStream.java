package com.ibm.rmi.iiop;

/**
 * The output stream of a GIOP message over a connection: code sets and
 * partner version come from the connection; the message writer puts the
 * 12-octet GIOP header first (alignment counts from it) and fills in the
 * message size (writeLongAt(8, ..)) when the body is complete.
 */
public class IIOPOutputStream extends com.ibm.CORBA.iiop.IIOPOutputStream {

    private final Connection connection;

    public IIOPOutputStream(org.omg.CORBA.ORB orb, Connection connection) {
        this(orb, connection, (byte) 1, (byte) 2);
    }

    public IIOPOutputStream(org.omg.CORBA.ORB orb, Connection connection, byte major, byte minor) {
        super(orb, major, minor);
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    /** magic, GIOP version, flags (byte order), message type, and a size of 0 for now */
    public void writeGIOPHeader(byte messageType) {
        byte[] h = new byte[12];
        IIOPConnection.header(h, GIOPMinor, littleEndian, messageType);
        write_octet_array(h, 0, 12);
    }
}
