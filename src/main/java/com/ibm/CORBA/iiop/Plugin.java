package com.ibm.CORBA.iiop;

/**
 * An ORB plugin, named by a com.ibm.CORBA.ORBPluginClass.&lt;class&gt;
 * property. The class needs a public no-argument constructor; the ORB calls
 * init once, in the order of its plugin types (see PluginRegistry).
 */
public interface Plugin {

	/** Called once during ORB.init with the ORB being initialised. */
	void init(ORB orb);
}
