package com.ibm.CORBA.iiop;

/**
 * Lets a hosting container veto ORB operations: each check throws
 * org.omg.CORBA.NO_PERMISSION to refuse.
 */
public interface J2EEContainerPlugin extends Plugin {
	void checkShutdown();

	void checkDestroy();

	void checkRegister_value_factory(String id);

	void checkUnregister_value_factory(String id);
}
