package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;
import org.omg.CORBA.portable.ValueOutputStream;

/**
 * Writes (marshals) data in Common Data Representation (CDR), the mirror of
 * CDRReader: alignment relative to the start of the stream or of the
 * encapsulation being written, either byte order, char/wchar data per code
 * set and GIOP version, indirections and chunked values.
 *
 * All data goes into one growing buffer, so an offset (get_offset) is the
 * absolute position in the stream also inside nested encapsulations.
 */
public abstract class CDRWriter extends com.ibm.CORBA.iiop.CDROutputStream
        implements org.omg.CORBA.DataOutputStream, ValueOutputStream, PartnerVersion {

    private static final int DEFAULT_BUFFER_SIZE = 1024;

    // value tag bits (CORBA 15.3.4): codebase URL, one repository id, chunked
    private static final int VALUE_TAG = 0x7fffff00;
    private static final int TAG_CODEBASE = 0x01;
    private static final int TAG_REPID = 0x02;
    private static final int TAG_CHUNKED = 0x08;

    private static final byte[] NO_BYTES = new byte[0];
    private static final String[] _ids = {"IDL:omg.org/CORBA/DataOutputStream:1.0"};

    protected org.omg.CORBA.ORB orb;
    protected byte[] buf;
    // next write position in buf
    protected int index;
    // alignment origin: start of the stream or of the current encapsulation
    protected int origin;
    public boolean littleEndian;
    protected byte GIOPMajor = 1;
    protected byte GIOPMinor = 2;
    protected boolean preGIOP12_CDR;
    protected int tcsChar = -1;
    protected int tcsWChar = -1;

    private BufferPool bufPool;
    private TcsToCharConverter charConverter;
    private TcsToCharConverter wcharConverter;

    // saved (origin, length position) of the enclosing encapsulations
    private int[] encapStack = new int[8];
    private int encapDepth;

    // position of the open chunk's length, -1 outside a chunk
    private int blockSizeIndex = -1;
    // end tag of the innermost chunked value, 0 outside chunked values
    private int endTag;

    private Map valuePositions;
    private Map repIdPositions;
    private Map codebasePositions;

    protected CDRWriter(org.omg.CORBA.ORB orb, byte major, byte minor) {
        this.orb = orb;
        setGIOPVersion(major, minor);
        com.ibm.rmi.corba.ORB o = ourOrb();
        BufferPool pool = (o == null) ? null : o.getBufferPool();
        if (pool != null) {
            buf = pool.getBuffer();
            bufPool = pool;
        } else {
            buf = new byte[DEFAULT_BUFFER_SIZE];
        }
    }

    /** Initial buffer and fragment size when com.ibm.CORBA.FragmentSize is not set. */
    public static int getDefaultBufferSize() {
        return DEFAULT_BUFFER_SIZE;
    }

    private com.ibm.rmi.corba.ORB ourOrb() {
        return (orb instanceof com.ibm.rmi.corba.ORB) ? (com.ibm.rmi.corba.ORB) orb : null;
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    /** The connection the stream is written for, null if none. */
    public Connection getConnection() {
        return null;
    }

    public void setGIOPVersion(byte major, byte minor) {
        GIOPMajor = major;
        GIOPMinor = minor;
        preGIOP12_CDR = (major == 1) && (minor <= 1);
    }

    public byte getGIOPMajor() {
        return GIOPMajor;
    }

    public byte getGIOPMinor() {
        return GIOPMinor;
    }

    public void setEndian(boolean littleEndian) {
        this.littleEndian = littleEndian;
    }

    /* ------------------------- code sets ------------------------- */

    /** Forces the code sets and drops any cached converters. */
    public void setCodeSets(int c, int w) {
        tcsChar = c;
        tcsWChar = w;
        charConverter = wcharConverter = null;
    }

    /** char code set: the connection's, else the ORB's native one. */
    public int getTcsC() {
        if (tcsChar == -1) {
            Connection conn = getConnection();
            com.ibm.rmi.corba.ORB o = ourOrb();
            if (conn != null) {
                tcsChar = conn.getCharCodeSet();
            } else {
                tcsChar = (o != null) ? o.getCharEncoding() : CodeSetMapping.ISO_8859_1;
            }
        }
        return tcsChar;
    }

    /** wchar code set, chosen as CDRReader.getTcsW chooses it. */
    public int getTcsW() {
        if (tcsWChar == -1) {
            Connection conn = getConnection();
            com.ibm.rmi.corba.ORB o = ourOrb();
            if (conn != null) {
                tcsWChar = conn.getWCharCodeSet();
                if (tcsWChar == 0 && o != null) {
                    tcsWChar = o.getWCharDefault();
                }
            } else {
                tcsWChar = (o != null) ? o.getWCharEncoding() : CodeSetMapping.UCS2;
            }
            if (tcsWChar == 0 && PartnerVersionUtil.noWCharCodeset(getPartnerMajor(), getPartnerMinor())) {
                tcsWChar = CodeSetMapping.UTF16;
            }
        }
        return tcsWChar;
    }

    private TcsToCharConverter charConverter() {
        if (charConverter == null) {
            int code = getTcsC();
            charConverter = TcsToCharConverter.getConverter(code == 0 ? CodeSetMapping.ISO_8859_1 : code);
            if (!charConverter.isByteOriented()) {
                throw new org.omg.CORBA.INTERNAL("non-byte-oriented char code set " + code + " specified",
                        1229125043, CompletionStatus.COMPLETED_NO);
            }
        }
        return charConverter;
    }

    private TcsToCharConverter wcharConverter() {
        if (!GIOPVersion.getGIOPVersion(GIOPMajor, GIOPMinor).allowSendingWideCharacters(orb)) {
            throw new org.omg.CORBA.MARSHAL("wchar not supported in GIOP 1.0", 1229125870,
                    CompletionStatus.COMPLETED_NO);
        }
        if (wcharConverter == null) {
            int code = getTcsW();
            if (code == 0) {
                throw new org.omg.CORBA.BAD_PARAM("wchar transmission code set not negotiated",
                        1330446359, CompletionStatus.COMPLETED_NO);
            }
            wcharConverter = TcsToCharConverter.getConverter(code);
            if (wcharConverter.isByteOriented()) {
                throw new org.omg.CORBA.INTERNAL("byte-oriented wchar code set " + code + " specified",
                        1229125045, CompletionStatus.COMPLETED_NO);
            }
        }
        return wcharConverter;
    }

    /* ------------------------- partner version ------------------------- */

    public short getPartnerMajor() {
        Connection conn = getConnection();
        return conn == null ? 0 : conn.getPartnerMajor();
    }

    public short getPartnerMinor() {
        Connection conn = getConnection();
        return conn == null ? 0 : conn.getPartnerMinor();
    }

    public short getPartnerExtended() {
        Connection conn = getConnection();
        return conn == null ? 0 : conn.getPartnerExtended();
    }

    /* ------------------------- buffer ------------------------- */

    /** Makes room for n more bytes at index. */
    protected void ensure(int n) {
        int needed = index + n;
        if (needed <= buf.length) {
            return;
        }
        int size = Math.max(needed, buf.length * 2);
        com.ibm.rmi.corba.ORB o = ourOrb();
        BufferPool large = (o == null) ? null : o.getLargeDataBufferPool();
        byte[] grown;
        BufferPool pool = null;
        if (large != null && size <= large.getBufferSize()) {
            grown = large.getBuffer();
            pool = large;
        } else {
            grown = new byte[size];
        }
        System.arraycopy(buf, 0, grown, 0, index);
        if (bufPool != null) {
            bufPool.returnBuffer(buf);
        }
        buf = grown;
        bufPool = pool;
    }

    /** Writes zero padding up to the next multiple of n from the alignment origin. */
    protected final void align(int n) {
        int pad = (origin - index) & (n - 1);
        if (pad > 0) {
            ensure(pad);
            for (int i = 0; i < pad; i++) {
                buf[index++] = 0;
            }
        }
    }

    private void prepare(int n) {
        align(n);
        ensure(n);
    }

    /** Absolute position of the next write (including enclosing encapsulations). */
    public int get_offset() {
        return index;
    }

    /** Aligns to the boundary and returns the position of the next write there. */
    public int alignedPosition(int boundary) {
        align(boundary);
        return index;
    }

    /** Bytes before this position are final: no open chunk or encapsulation length lies there. */
    protected int stablePosition() {
        int pos = (blockSizeIndex == -1) ? index : blockSizeIndex;
        return (encapDepth > 0) ? Math.min(pos, encapStack[1]) : pos;
    }

    /** Overwrites 4 bytes at an earlier position, in the stream's byte order. */
    public void writeLongAt(int position, int value) {
        IIOPConnection.putInt(buf, position, value, littleEndian);
    }

    public void putEndian() {
        write_boolean(littleEndian);
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buf, index);
    }

    public void releaseBuffer() {
        if (bufPool != null) {
            bufPool.returnBuffer(buf);
            bufPool = null;
        }
        buf = NO_BYTES;
        index = origin = 0;
    }

    /** Starts an encapsulation: a length that endEncapsulation fills in, then the byte order flag. */
    public void beginEncapsulation() {
        write_long(0);
        if (encapDepth + 2 > encapStack.length) {
            encapStack = Arrays.copyOf(encapStack, encapStack.length * 2);
        }
        encapStack[encapDepth++] = origin;
        encapStack[encapDepth++] = index - 4;
        origin = index;
        putEndian();
    }

    public void endEncapsulation() {
        int lengthPos = encapStack[--encapDepth];
        writeLongAt(lengthPos, index - origin);
        origin = encapStack[--encapDepth];
    }

    /** A reader over the bytes written, with this stream's byte order, version and code sets. */
    public org.omg.CORBA.portable.InputStream create_input_stream() {
        CDRInputStream in = new CDRInputStream(orb, toByteArray(), index, littleEndian);
        in.setGIOPVersion(GIOPMajor, GIOPMinor);
        in.setCodeSets(getTcsC(), getTcsW());
        return in;
    }

    /* ------------------------- primitives ------------------------- */

    private void putShort(short v) {
        if (littleEndian) {
            buf[index++] = (byte) v;
            buf[index++] = (byte) (v >>> 8);
        } else {
            buf[index++] = (byte) (v >>> 8);
            buf[index++] = (byte) v;
        }
    }

    private void putInt(int v) {
        IIOPConnection.putInt(buf, index, v, littleEndian);
        index += 4;
    }

    public void write(int b) {
        write_octet((byte) b);
    }

    public void write_boolean(boolean value) {
        write_octet(value ? (byte) 1 : (byte) 0);
    }

    public void write_octet(byte value) {
        ensure(1);
        buf[index++] = value;
    }

    public void write_short(short value) {
        prepare(2);
        putShort(value);
    }

    public void write_ushort(short value) {
        write_short(value);
    }

    public void write_long(int value) {
        prepare(4);
        putInt(value);
    }

    public void write_ulong(int value) {
        write_long(value);
    }

    public void write_longlong(long value) {
        prepare(8);
        if (littleEndian) {
            putInt((int) value);
            putInt((int) (value >>> 32));
        } else {
            putInt((int) (value >>> 32));
            putInt((int) value);
        }
    }

    public void write_ulonglong(long value) {
        write_longlong(value);
    }

    public void write_float(float value) {
        write_long(Float.floatToIntBits(value));
    }

    public void write_double(double value) {
        write_longlong(Double.doubleToLongBits(value));
    }

    /** One octet in the char code set; a char needing more is DATA_CONVERSION. */
    public void write_char(char value) {
        byte[] b = charConverter().convertToByte(String.valueOf(value));
        if (b.length != 1) {
            throw new org.omg.CORBA.DATA_CONVERSION("char " + (int) value + " needs " + b.length
                    + " octets in code set 0x" + Integer.toHexString(getTcsC()), 1229125044,
                    CompletionStatus.COMPLETED_NO);
        }
        write_octet(b[0]);
    }

    public void write_string(String value) {
        checkNotNull(value);
        writeStringBytes(charConverter().convertToByte(value));
    }

    private void writeStringBytes(byte[] bytes) {
        write_long(bytes.length + 1);
        write_octet_array(bytes, 0, bytes.length);
        write_octet((byte) 0);
    }

    private void checkNotNull(Object value) {
        if (value == null) {
            throw new org.omg.CORBA.BAD_PARAM("null string", 1229124148, CompletionStatus.COMPLETED_NO);
        }
    }

    /** Code units, each in the order the converter asks for. */
    private void putUnits(char[] units, TcsToCharConverter wcs) {
        boolean swap = wcs.needToSwap(littleEndian);
        ensure(units.length * 2);
        for (int i = 0; i < units.length; i++) {
            char u = units[i];
            buf[index++] = (byte) (swap ? u : u >>> 8);
            buf[index++] = (byte) (swap ? u >>> 8 : u);
        }
    }

    /** GIOP 1.0/1.1: two aligned octets; GIOP 1.2: a length octet, then the octets. */
    public void write_wchar(char value) {
        TcsToCharConverter wcs = wcharConverter();
        char[] units = wcs.convertToChar(String.valueOf(value));
        if (preGIOP12_CDR) {
            align(2);
        } else {
            write_octet((byte) (units.length * 2));
        }
        putUnits(units, wcs);
    }

    /** GIOP 1.0/1.1: length in chars with a terminating null; GIOP 1.2: length in octets. */
    public void write_wstring(String value) {
        checkNotNull(value);
        TcsToCharConverter wcs = wcharConverter();
        char[] units = wcs.convertToChar(value);
        if (preGIOP12_CDR) {
            write_long(units.length + 1);
            putUnits(units, wcs);
            write_short((short) 0);
        } else {
            write_long(units.length * 2);
            putUnits(units, wcs);
        }
    }

    public void write_boolean_array(boolean[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_boolean(value[offset + i]);
        }
    }

    public void write_char_array(char[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_char(value[offset + i]);
        }
    }

    public void write_wchar_array(char[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_wchar(value[offset + i]);
        }
    }

    public void write_octet_array(byte[] value, int offset, int length) {
        ensure(length);
        System.arraycopy(value, offset, buf, index, length);
        index += length;
    }

    public void write_short_array(short[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_short(value[offset + i]);
        }
    }

    public void write_ushort_array(short[] value, int offset, int length) {
        write_short_array(value, offset, length);
    }

    public void write_long_array(int[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_long(value[offset + i]);
        }
    }

    public void write_ulong_array(int[] value, int offset, int length) {
        write_long_array(value, offset, length);
    }

    public void write_longlong_array(long[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_longlong(value[offset + i]);
        }
    }

    public void write_ulonglong_array(long[] value, int offset, int length) {
        write_longlong_array(value, offset, length);
    }

    public void write_float_array(float[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_float(value[offset + i]);
        }
    }

    public void write_double_array(double[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_double(value[offset + i]);
        }
    }

    public void write_any_array(org.omg.CORBA.Any[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write_any(value[offset + i]);
        }
    }

    public void write_Principal(org.omg.CORBA.Principal value) {
        byte[] name = (value == null) ? null : value.name();
        com.ibm.rmi.IOR.writeOctets(this, name == null ? NO_BYTES : name);
    }

    /** IDL fixed with the value's own digits and scale. */
    public void write_fixed(BigDecimal value) {
        BigDecimal v = value.scale() < 0 ? value.setScale(0) : value;
        writeFixedDigits(v.unscaledValue().abs().toString(), v.signum() < 0);
    }

    /** IDL fixed&lt;digits,scale&gt;: DATA_CONVERSION if the value has more digits. */
    public void write_fixed(BigDecimal value, short digits, short scale) {
        BigDecimal v = value.setScale(scale, java.math.RoundingMode.HALF_UP);
        StringBuilder d = new StringBuilder(v.unscaledValue().abs().toString());
        if (d.length() > digits) {
            throw new org.omg.CORBA.DATA_CONVERSION("fixed value " + value + " exceeds " + digits
                    + " digits", 1229125045, CompletionStatus.COMPLETED_NO);
        }
        while (d.length() < digits) {
            d.insert(0, '0');
        }
        writeFixedDigits(d.toString(), v.signum() < 0);
    }

    // packed decimal: two digits an octet, the last half octet the sign (0xC or 0xD)
    private void writeFixedDigits(String digits, boolean negative) {
        String d = (digits.length() % 2 == 0) ? "0" + digits : digits;
        for (int i = 0; i < d.length(); i += 2) {
            int high = d.charAt(i) - '0';
            int low = (i + 1 < d.length()) ? d.charAt(i + 1) - '0' : (negative ? 0xD : 0xC);
            write_octet((byte) ((high << 4) | low));
        }
    }

    /* ------------------------- complex types ------------------------- */

    /** The object's IOR; the null IOR for null. */
    public void write_Object(org.omg.CORBA.Object value) {
        if (value == null) {
            com.ibm.rmi.IOR.NULL.write(this);
            return;
        }
        if (value instanceof org.omg.CORBA.LocalObject) {
            throw new org.omg.CORBA.MARSHAL("LocalObjects cannot be marshaled", 1330446340,
                    CompletionStatus.COMPLETED_MAYBE);
        }
        ((com.ibm.rmi.corba.ORB) orb).objectToIOR(value).write(this);
    }

    public void write_TypeCode(org.omg.CORBA.TypeCode value) {
        TypeCodeImpl.writeTypeCode(this, value);
    }

    public void write_any(org.omg.CORBA.Any value) {
        if (value == null) {
            throw new org.omg.CORBA.BAD_PARAM("null Any", 1229124148, CompletionStatus.COMPLETED_NO);
        }
        write_TypeCode(value.type());
        value.write_value(this);
    }

    /* ------------------------- values ------------------------- */

    public void write_value(Serializable value) {
        writeValue(value, null, null);
    }

    public void write_value(Serializable value, Class clz) {
        writeValue(value, null, null);
    }

    public void write_value(Serializable value, String repositoryId) {
        writeValue(value, repositoryId, null);
    }

    public void write_value(Serializable value, BoxedValueHelper helper) {
        writeValue(value, helper == null ? null : helper.get_id(), helper);
    }

    public void write_Value(Serializable value) {
        write_value(value);
    }

    public void write_Abstract(Object value) {
        write_abstract_interface(value);
    }

    /** A boolean discriminator, then an object reference or a value. */
    public void write_abstract_interface(Object value) {
        boolean isObject = value instanceof org.omg.CORBA.Object;
        write_boolean(isObject);
        if (isObject) {
            write_Object((org.omg.CORBA.Object) value);
        } else {
            write_value((Serializable) value);
        }
    }

    private void writeValue(Serializable value, String repId, BoxedValueHelper helper) {
        if (writeNullOrIndirection(value)) {
            return;
        }
        if (helper == null && !(value instanceof StreamableValue) && !(value instanceof CustomValue)) {
            writeRMIValue(value);
            return;
        }
        if (helper == null) {
            repId = ((ValueBase) value)._truncatable_ids()[0];
        }
        boolean chunked = endTag < 0 || value instanceof CustomValue;
        beginValue(value, null, repId, chunked);
        if (helper != null) {
            helper.write_value(this, value);
        } else if (value instanceof StreamableValue) {
            ((StreamableValue) value)._write(this);
        } else {
            ((CustomValue) value).marshal(this);
        }
        endValue(chunked);
    }

    /** RMI-IIOP (java.io.Serializable) values go through the ValueHandler. */
    protected void writeRMIValue(Serializable value) {
        com.ibm.rmi.io.ValueHandlerImpl.write(this, value);
    }

    /**
     * Writes the null tag or, for a value already written on this stream, an
     * indirection to it; returns false if the value still has to be written.
     * Both stay inside an open chunk, as CDRReader expects.
     */
    public boolean writeNullOrIndirection(Object value) {
        if (value == null) {
            write_long(0);
            return true;
        }
        Integer pos = (valuePositions == null) ? null : (Integer) valuePositions.get(value);
        if (pos == null) {
            return false;
        }
        write_long(-1);
        write_long(pos.intValue() - index);
        return true;
    }

    /**
     * Ends the open chunk, writes the value tag (remembered for indirections
     * to value), the codebase URL and repository id (each null for none) and,
     * for a chunked value, opens its first chunk.
     */
    public void beginValue(Object value, String codebase, String repId, boolean chunked) {
        end_block();
        int pos = alignedPosition(4);
        if (value != null) {
            if (valuePositions == null) {
                valuePositions = new IdentityHashMap();
            }
            valuePositions.put(value, Integer.valueOf(pos));
        }
        int tag = VALUE_TAG | (codebase != null ? TAG_CODEBASE : 0)
                | (repId != null ? TAG_REPID : 0) | (chunked ? TAG_CHUNKED : 0);
        write_long(tag);
        if (codebase != null) {
            writeCodebase(codebase);
        }
        if (repId != null) {
            writeRepositoryId(repId);
        }
        if (chunked) {
            endTag--;
            start_block();
        }
    }

    /** Closes a value: its last chunk and end tag, then reopens the enclosing value's chunk. */
    public void endValue(boolean chunked) {
        if (chunked) {
            end_block();
            write_long(endTag);
            endTag++;
        }
        if (endTag < 0) {
            start_block();
        }
    }

    /** Whether a value written now is nested in a chunked value (and so must be chunked). */
    public boolean inChunkedValue() {
        return endTag < 0;
    }

    /** Opens a chunk: a length that end_block fills in. */
    public void start_block() {
        if (blockSizeIndex == -1) {
            write_long(0);
            blockSizeIndex = index - 4;
        }
    }

    /** Closes the open chunk; an empty one is taken out again. */
    public void end_block() {
        if (blockSizeIndex == -1) {
            return;
        }
        int pos = blockSizeIndex;
        blockSizeIndex = -1;
        int length = index - pos - 4;
        if (length == 0) {
            index = pos;
        } else {
            writeLongAt(pos, length);
        }
    }

    /** A custom-marshaled nested value (ValueOutputStream), always chunked. */
    public void start_value(String repId) {
        beginValue(null, null, repId, true);
    }

    public void end_value() {
        endValue(true);
    }

    /** A repository id, or an indirection to the same id written before. */
    public void writeRepositoryId(String repId) {
        byte[] bytes;
        if (orb instanceof com.ibm.rmi.ORB && ((com.ibm.rmi.ORB) orb).interop.useAlternativeRepIDEncoding.inUse()) {
            bytes = charConverter().convertToByte(repId);
        } else {
            bytes = TcsToCharConverter.getConverter(CodeSetMapping.ISO_8859_1).convertToByte(repId);
        }
        repIdPositions = writeIndirectable(repId, bytes, repIdPositions);
    }

    /** A codebase URL, or an indirection to the same URL written before. */
    public void writeCodebase(String url) {
        codebasePositions = writeIndirectable(url, charConverter().convertToByte(url), codebasePositions);
    }

    private Map writeIndirectable(String key, byte[] bytes, Map positions) {
        if (positions == null) {
            positions = new HashMap();
        }
        Integer pos = (Integer) positions.get(key);
        if (pos != null) {
            write_long(-1);
            write_long(pos.intValue() - index);
        } else {
            positions.put(key, Integer.valueOf(alignedPosition(4)));
            writeStringBytes(bytes);
        }
        return positions;
    }

    public String[] _truncatable_ids() {
        return _ids;
    }
}
