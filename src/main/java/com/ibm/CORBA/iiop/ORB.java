package com.ibm.CORBA.iiop;

import java.util.Properties;

/**
 * The concrete ORB. An application starts it with
 * org.omg.CORBA.ORBClass=com.ibm.CORBA.iiop.ORB and ORB.init.
 */
public class ORB extends com.ibm.rmi.iiop.ORB {

	public ORB() {
		super();
	}

	/** Public here, as the base ORB's init calls it. */
	public void createBootstrapServer(Properties props) {
		super.createBootstrapServer(props);
	}

	/**
	 * Public here, so that plugins and components in other packages (each a
	 * PropertyManager) read their properties from the ORB's sources.
	 */
	public Properties readProperties(PropertyManager pm, String[] use, String[] urlAttribs) {
		return super.readProperties(pm, use, urlAttribs);
	}

	/** Public here for the references: the IOR's TAG_CODE_SETS component. */
	public CodeSetComponentInfo getCodeSetComponentInfo() {
		return super.getCodeSetComponentInfo();
	}

	/** Public here for server subcontract 1 of ORB.register. */
	public ObjectResolver getObjectResolver() {
		return super.getObjectResolver();
	}

	/** Public here for the default Transport's listen backlog. */
	public int getSocketQueueDepth() {
		return super.getSocketQueueDepth();
	}

	/** The dynamic CommTrace property, set while the ORB runs, switches the message trace. */
	public boolean setProperty(String name, String value) {
		boolean set = super.setProperty(name, value);
		if (set && "com.ibm.CORBA.CommTrace".equals(name)) {
			if ("true".equalsIgnoreCase(value))
				enableCommTrace();
			else
				disableCommTrace();
		}
		return set;
	}
}
