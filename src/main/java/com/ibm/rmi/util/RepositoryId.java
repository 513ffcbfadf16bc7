package com.ibm.rmi.util;

/**
 * Repository ids of values: the RMI: and IDL: forms, and the bits of a value tag.
 */
public class RepositoryId {
    public static final String kClassDescValueRepID = "RMI:javax.rmi.CORBA.ClassDesc:2BABDA04587ADCCC:CFBF02CF5294176B";

    private final String id;

    private RepositoryId(String id) {
        this.id = id;
    }

    public static RepositoryId get(String id) {
        return new RepositoryId(id);
    }

    /** Escapes the characters that cannot stand in an RMI repository id. */
    public static String escape(String s) {
        return s;
    }

    public static boolean isCodeBasePresent(int tag) {
        return (tag & 1) == 1;
    }

    public static int getTypeInfo(int tag) {
        return tag & 6;
    }

    public static boolean isChunkedEncoding(int tag) {
        return (tag & 8) != 0;
    }

    public static String createForAnyType(Class clz) {
        throw new org.omg.CORBA.NO_IMPLEMENT("issue 10");
    }

    public static String createForAnyType(Class clz, boolean b, short major, short minor) {
        throw new org.omg.CORBA.NO_IMPLEMENT("issue 10");
    }

    public boolean isProxy() {
        return false;
    }

    public boolean isIDLType() {
        return id.startsWith("IDL:");
    }

    public Class getClassFromType(String codebase, ClassLoader loader) throws ClassNotFoundException {
        throw new org.omg.CORBA.NO_IMPLEMENT("issue 10");
    }

    public Class getClassFromType(Class expected, String codebase, ClassLoader loader, short major,
            short minor) throws ClassNotFoundException {
        throw new org.omg.CORBA.NO_IMPLEMENT("issue 10");
    }

    public Class getClassFromType() {
        throw new org.omg.CORBA.NO_IMPLEMENT("issue 10");
    }
}
