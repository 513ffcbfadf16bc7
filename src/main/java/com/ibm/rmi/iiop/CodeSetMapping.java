package com.ibm.rmi.iiop;

import java.nio.charset.Charset;

/**
 * Maps OSF code set registry values to Java encoding names and back.
 */
public final class CodeSetMapping {

    public static final int ISO_8859_1 = 0x00010001;
    public static final int UCS2 = 0x00010100;
    public static final int UTF16 = 0x00010109;
    public static final int UTF8 = 0x05010001;

    private static final int[] CODES = {
        ISO_8859_1, 0x00010002, 0x00010003, 0x00010004, 0x00010005, 0x00010006,
        0x00010007, 0x00010008, 0x00010009, 0x0001000F, 0x00010020,
        UCS2, UTF16, UTF8, 0x10020025, 0x10020417, 0x100204E4};

    private static final String[] NAMES = {
        "ISO-8859-1", "ISO-8859-2", "ISO-8859-3", "ISO-8859-4", "ISO-8859-5", "ISO-8859-6",
        "ISO-8859-7", "ISO-8859-8", "ISO-8859-9", "ISO-8859-15", "US-ASCII",
        "UTF-16BE", "UTF-16", "UTF-8", "IBM037", "IBM1047", "windows-1252"};

    private CodeSetMapping() {
    }

    /** The code set of a Java encoding name or alias, 0 if unknown. */
    public static int mapFromJavaEncoding(String encoding) {
        String name = encoding;
        try {
            name = Charset.forName(encoding).name();
        } catch (RuntimeException e) {
            // not a Java name: compare as given
        }
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(name)) {
                return CODES[i];
            }
        }
        return 0;
    }

    /** The Java encoding name of a code set, null if unknown. */
    public static String mapToJavaEncoding(int codeSet) {
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i] == codeSet) {
                return NAMES[i];
            }
        }
        return null;
    }
}
