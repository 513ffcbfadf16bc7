package com.ibm.rmi.iiop;

import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.rmi.util.Interop;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * A CDR input stream over a byte array. Alignment counts from index 0 of
 * the array (the start of a GIOP message or encapsulation), or from the
 * start of the encapsulation entered with openEncapsulation.
 */
public class CDRInputStream extends CDRReader {

    private static final Interop NO_INTEROP = new Interop(null);

    protected byte[] buf;
    // next read position in buf
    protected int index;
    // end of the readable data in buf
    protected int end;
    // alignment origin
    protected int origin;
    protected Connection connection;

    // saved (origin, end, byte order) of the enclosing encapsulations
    private int[] encapStack = new int[9];
    private int encapDepth;

    /** Reads buf[0 .. size), big endian until consumeEndian/setEndian. */
    public CDRInputStream(org.omg.CORBA.ORB orb, byte[] buf, int size) {
        this(orb, buf, size, false, 0, size);
    }

    public CDRInputStream(org.omg.CORBA.ORB orb, byte[] buf, int size, boolean littleEndian) {
        this(orb, buf, size, littleEndian, 0, size);
    }

    /**
     * A message of size octets whose first bufSize octets are in buf; reading
     * starts at offset (e.g. after the GIOP header), alignment counts from 0.
     */
    public CDRInputStream(org.omg.CORBA.ORB orb, byte[] buf, int size, int offset, int bufSize) {
        this(orb, buf, size, false, offset, bufSize);
    }

    public CDRInputStream(org.omg.CORBA.ORB orb, byte[] buf, int size, boolean littleEndian,
            int offset, int bufSize) {
        this.orb = orb;
        this.buf = buf;
        this.end = Math.min(size, bufSize);
        this.index = offset;
        setEndian(littleEndian);
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    /** Without a connection, char data is in the ORB's native code set. */
    public int getTcsC() {
        if (tcsChar == -1 && connection == null && orb instanceof com.ibm.rmi.corba.ORB) {
            tcsChar = ((com.ibm.rmi.corba.ORB) orb).getCharEncoding();
        }
        return super.getTcsC();
    }

    /** Without a connection, wchar data is in the ORB's native wchar code set. */
    public int getTcsW() {
        if (tcsWChar == -1 && connection == null && orb instanceof com.ibm.rmi.corba.ORB) {
            tcsWChar = ((com.ibm.rmi.corba.ORB) orb).getWCharEncoding();
        }
        return super.getTcsW();
    }

    public Interop getInterop() {
        return (orb instanceof com.ibm.rmi.ORB) ? ((com.ibm.rmi.ORB) orb).interop : NO_INTEROP;
    }

    /* ------------------------- buffer ------------------------- */

    public int get_offset() {
        return index;
    }

    public int getSize() {
        return end;
    }

    public boolean isAtEnd() {
        return index >= end;
    }

    public void toAlign(Aligner aligner, int n) {
        index += (aligner != null ? aligner : Aligner.get(n)).padding(index - origin);
    }

    public void skip(int numBytes) {
        checkSize(numBytes);
        index += numBytes;
    }

    public int getBufferStart() {
        return origin;
    }

    public int getBufferIndex() {
        return index;
    }

    public void closeBuffer() {
        buf = EMPTY_BYTE_ARRAY;
        index = end = origin = 0;
    }

    public byte fast_read_byte() {
        return buf[index++];
    }

    public void setEndian(boolean endianness) {
        littleEndian = endianness;
    }

    protected int getCurrentRemaining() {
        return end - index;
    }

    protected int checkSize(int num_required) {
        if (index + num_required > end) {
            grow(num_required, num_required);
        }
        return end - index;
    }

    public int mark() {
        return index;
    }

    public void reset(int mark) {
        index = mark;
    }

    /**
     * Enters the encapsulation at the current position: reads its length and
     * byte order flag; until closeEncapsulation, alignment counts from its
     * start and reading past its end is MARSHAL.
     */
    public void openEncapsulation() {
        int length = read_long();
        if (length < 1 || index + length > end) {
            throw new org.omg.CORBA.MARSHAL("bad encapsulation length " + length,
                    1229125858, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
        if (encapDepth + 3 > encapStack.length) {
            encapStack = Arrays.copyOf(encapStack, encapStack.length * 2);
        }
        encapStack[encapDepth++] = origin;
        encapStack[encapDepth++] = end;
        encapStack[encapDepth++] = littleEndian ? 1 : 0;
        origin = index;
        end = index + length;
        consumeEndian();
    }

    /** Leaves the encapsulation, positioned after its end. */
    public void closeEncapsulation() {
        index = end;
        setEndian(encapStack[--encapDepth] == 1);
        end = encapStack[--encapDepth];
        origin = encapStack[--encapDepth];
    }

    /* ------------------------- primitives ------------------------- */

    public byte read_octet() {
        alignAndCheck(1, 1);
        return buf[index++];
    }

    public short read_short() {
        alignAndCheck(2, 2);
        int b0 = buf[index++] & 0xFF;
        int b1 = buf[index++] & 0xFF;
        return (short) (littleEndian ? (b1 << 8) | b0 : (b0 << 8) | b1);
    }

    public int read_long() {
        alignAndCheck(4, 4);
        return getInt();
    }

    private int getInt() {
        index += 4;
        return IIOPConnection.getInt(buf, index - 4, littleEndian);
    }

    public long read_longlong() {
        alignAndCheck(8, 8);
        long first = getInt() & 0xFFFFFFFFL;
        long second = getInt() & 0xFFFFFFFFL;
        return littleEndian ? (second << 32) | first : (first << 32) | second;
    }

    public void read_octet_array(byte[] value, int offset, int length) {
        while (length > 0) {
            int n = alignAndCheck(1, length);
            System.arraycopy(buf, index, value, offset, n);
            index += n;
            offset += n;
            length -= n;
        }
    }

    /** IDL fixed as sent: the digits up to the sign half octet, scale 0. */
    public BigDecimal read_fixed() {
        StringBuilder digits = new StringBuilder();
        for (;;) {
            int b = read_octet() & 0xFF;
            digits.append((char) ('0' + (b >> 4)));
            int low = b & 0x0F;
            if (low > 9) {
                BigDecimal v = new BigDecimal(new BigInteger(digits.toString()));
                return (low == 0xD) ? v.negate() : v;
            }
            digits.append((char) ('0' + low));
        }
    }

    /** IDL fixed&lt;digits,scale&gt; */
    public BigDecimal read_fixed(short digits, short scale) {
        return read_fixed().movePointLeft(scale);
    }
}
