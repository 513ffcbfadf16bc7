package com.ibm.rmi.ras;

import com.ibm.CORBA.iiop.ORBRasManager;

/**
 * The default RAS manager: both loggers are TrcLoggers, off until the debug
 * properties switch them on.
 */
public class DefaultORBRasManager extends ORBRasManager {

	public Logger createOrbMsgLogger(String organization, String product, String component,
			String name) {
		return new TrcLogger();
	}

	public Logger createOrbTrcLogger(String organization, String product, String component,
			String name) {
		return new TrcLogger();
	}
}
