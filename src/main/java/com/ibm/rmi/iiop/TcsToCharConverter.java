package com.ibm.rmi.iiop;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Converts between a transmission code set and Java chars. Byte oriented
 * converters handle char data, the UCS-2 and UTF-16 ones wchar data as 16-bit
 * code units: UCS-2 in the stream's byte order, UTF-16 big endian unless a
 * byte order mark says otherwise.
 */
public abstract class TcsToCharConverter {

    private static final HashMap converters = new HashMap();

    protected final int codeSet;

    protected TcsToCharConverter(int codeSet) {
        this.codeSet = codeSet;
    }

    public static synchronized TcsToCharConverter getConverter(int codeSet) {
        Integer key = Integer.valueOf(codeSet);
        TcsToCharConverter c = (TcsToCharConverter) converters.get(key);
        if (c == null) {
            if (codeSet == CodeSetMapping.UCS2 || codeSet == CodeSetMapping.UTF16) {
                c = new Wide(codeSet);
            } else {
                String name = CodeSetMapping.mapToJavaEncoding(codeSet);
                if (name == null) {
                    throw new org.omg.CORBA.CODESET_INCOMPATIBLE("unknown code set 0x"
                            + Integer.toHexString(codeSet), 0,
                            org.omg.CORBA.CompletionStatus.COMPLETED_NO);
                }
                c = new Bytes(codeSet, Charset.forName(name));
            }
            converters.put(key, c);
        }
        return c;
    }

    public abstract boolean isByteOriented();

    public abstract int getMaxBytesPerChar();

    /** char data: transmitted bytes to chars */
    public char[] convertFromByte(byte[] bytes) {
        throw wrongKind();
    }

    /** char data: chars to transmitted bytes */
    public byte[] convertToByte(String s) {
        throw wrongKind();
    }

    /** wchar data: whether the code units are sent low byte first */
    public boolean needToSwap(boolean littleEndian) {
        throw wrongKind();
    }

    /** wchar data: received code units to chars */
    public char[] convertFromChar(char[] units, boolean littleEndian) {
        throw wrongKind();
    }

    /** wchar data: chars to the code units to send */
    public char[] convertToChar(String s) {
        throw wrongKind();
    }

    private org.omg.CORBA.INTERNAL wrongKind() {
        return new org.omg.CORBA.INTERNAL("wrong converter kind for code set 0x"
                + Integer.toHexString(codeSet), 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }

    private static final class Bytes extends TcsToCharConverter {
        private final Charset charset;
        private final int maxBytes;

        Bytes(int codeSet, Charset charset) {
            super(codeSet);
            this.charset = charset;
            this.maxBytes = (int) Math.ceil(charset.newEncoder().maxBytesPerChar());
        }

        public boolean isByteOriented() {
            return true;
        }

        public int getMaxBytesPerChar() {
            return maxBytes;
        }

        public char[] convertFromByte(byte[] bytes) {
            return new String(bytes, charset).toCharArray();
        }

        /** DATA_CONVERSION for a char the code set cannot represent */
        public byte[] convertToByte(String s) {
            try {
                ByteBuffer b = charset.newEncoder().encode(CharBuffer.wrap(s));
                return Arrays.copyOf(b.array(), b.limit());
            } catch (CharacterCodingException e) {
                throw new org.omg.CORBA.DATA_CONVERSION("string not representable in code set 0x"
                        + Integer.toHexString(codeSet), 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            }
        }
    }

    private static final class Wide extends TcsToCharConverter {
        Wide(int codeSet) {
            super(codeSet);
        }

        public boolean isByteOriented() {
            return false;
        }

        public int getMaxBytesPerChar() {
            // UTF-16: a byte order mark may precede the code unit
            return codeSet == CodeSetMapping.UTF16 ? 4 : 2;
        }

        public boolean needToSwap(boolean littleEndian) {
            return codeSet == CodeSetMapping.UCS2 && littleEndian;
        }

        public char[] convertFromChar(char[] units, boolean littleEndian) {
            if (codeSet != CodeSetMapping.UTF16 || units.length == 0
                    || (units[0] != 0xFEFF && units[0] != 0xFFFE)) {
                return units;
            }
            boolean swap = units[0] == 0xFFFE;
            char[] chars = new char[units.length - 1];
            for (int i = 0; i < chars.length; i++) {
                char u = units[i + 1];
                chars[i] = swap ? (char) ((u << 8) | (u >>> 8)) : u;
            }
            return chars;
        }

        public char[] convertToChar(String s) {
            return s.toCharArray();
        }
    }
}
