package com.ibm.rmi.util;

/**
 * Remembers which stub class was made for an interface class, codebase, type id and class loader.
 */
public class ClassInfo {
    private final Class actualClass;

    private final String codeBase;

    private final String typeId;

    private final ClassLoader loader;

    public ClassInfo(Class actualClass, Object unused, String codeBase, String typeId, ClassLoader loader) {
        this.actualClass = actualClass;
        this.codeBase = codeBase;
        this.typeId = typeId;
        this.loader = loader;
    }

    /** True when an instance of clz can stand where expected is wanted, as seen from loader. */
    public static boolean isCompatible(Class clz, Class expected, ClassLoader loader) {
        if (expected == null || expected.isAssignableFrom(clz))
            return true;
        if (loader == null)
            return false;
        try {
            return Class.forName(expected.getName(), false, loader).isAssignableFrom(clz);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public boolean matches(Object unused, String codeBase, String typeId, ClassLoader loader) {
        return loader == this.loader && eq(codeBase, this.codeBase) && eq(typeId, this.typeId);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public Class getActualClass() {
        return actualClass;
    }
}
