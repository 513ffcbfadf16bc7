/*
 * Builds DynAny trees for callers by delegating to DynAnyImpl: from an Any through DynAnyImpl.of,
 * which also copies in the value, or from a TypeCode through DynAnyImpl.create, which fills in
 * defaults. Each result is marked as a root, so destroy on it tears down its components too.
 */
package com.ibm.rmi.corba.DynamicAny;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.TypeCode;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyFactory;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;

/**
 * The DynAnyFactory registered as an initial reference.
 */
public class DynAnyFactoryImpl extends LocalObject implements DynAnyFactory {
    private static final long serialVersionUID = 1L;

    private final com.ibm.rmi.corba.ORB orb;

    public DynAnyFactoryImpl(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    public DynAny create_dyn_any(Any value) throws InconsistentTypeCode {
        return DynAnyImpl.of(orb, value).root();
    }

    public DynAny create_dyn_any_from_type_code(TypeCode type) throws InconsistentTypeCode {
        return DynAnyImpl.create(orb, type).root();
    }

    public DynAny[] create_multiple_dyn_anys(Any[] values, boolean allow_truncate)
            throws InconsistentTypeCode {
        DynAny[] d = new DynAny[values.length];
        // Converts the values in order; an InconsistentTypeCode from any element ends the call
        // with no partial array returned.
        for (int i = 0; i < d.length; i++)
            d[i] = create_dyn_any(values[i]);
        return d;
    }

    public Any[] create_multiple_anys(DynAny[] values) {
        return DynAnyImpl.anys(values);
    }
}
