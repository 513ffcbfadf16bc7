package com.ibm.org.omg.CORBA.ValueDefPackage;

/**
 * The full description of a value type, as a CodeBase answers meta().
 */
public final class FullValueDescription implements org.omg.CORBA.portable.IDLEntity {
    public String name;
    public String id;
    public String[] supported_interfaces;
}
