package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ras.Logger;

/**
 * Creates the ORB's message and trace loggers. The class named by
 * com.ibm.CORBA.RasManager (a subclass with a public no-argument constructor)
 * replaces the default com.ibm.rmi.ras.DefaultORBRasManager.
 */
public abstract class ORBRasManager {

	/**
	 * Sets the finest trace level that is logged: 16 finest, 512 finer, 1024
	 * fine, 2048 none.
	 */
	public static void setTrcLevel(long level) {
		Trc.level(level);
	}

	public abstract Logger createOrbMsgLogger(String organization, String product,
			String component, String name);

	public abstract Logger createOrbTrcLogger(String organization, String product,
			String component, String name);
}
