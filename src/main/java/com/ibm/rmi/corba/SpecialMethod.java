package com.ibm.rmi.corba;

/**
 * The CORBA object operations a colocated call answers from the servant
 * itself: _is_a, _non_existent and _interface.
 */
public abstract class SpecialMethod {

	public static final SpecialMethod ISA = new IsA();
	public static final SpecialMethod NONEXISTENT = new NonExistent();
	public static final SpecialMethod GETINTERFACE = new GetInterface();
}
