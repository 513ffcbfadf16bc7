package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * The plugins of one ORB. The classes named by com.ibm.CORBA.ORBPluginClass.*
 * are instantiated first (unloaded), then initialised (loaded) by type, in the
 * order the ORB asks: a plugin's type is the name of any class or interface it
 * extends or implements. When no ThreadPool, ReaderPool, Transport or channel
 * plugin is named, initPlugin of that type loads the default implementation.
 */
public class PluginRegistry {
	private static final String CLASS = PluginRegistry.class.getName();

	private static final String[][] DEFAULTS = {
			{ ThreadPool.class.getName(), "com.ibm.rmi.transport.DefaultThreadPool" },
			{ ReaderPool.class.getName(), "com.ibm.rmi.transport.DefaultReaderPool" },
			{ Transport.class.getName(), "com.ibm.rmi.transport.DefaultTransport" },
			// TransportMode=ChannelFramework without channel plugins: the local stand-ins (stubs/)
			{ "com.ibm.CORBA.channel.IIOPChannelPlugin", "com.ibm.CORBA.channel.local.LocalIIOPChannelPlugin" },
			{ "com.ibm.CORBA.channel.giop.GIOPChannelPlugin", "com.ibm.CORBA.channel.local.LocalGIOPChannelPlugin" } };

	private final ORB orb;

	/** Instantiated, not yet initialised plugins, in the order they were named. */
	private final List unloaded = new ArrayList();

	/** Initialised plugins, in the order they were initialised. */
	private final List loaded = new ArrayList();

	public PluginRegistry(ORB orb) {
		this.orb = orb;
	}

	/** Creates an instance of each named plugin class. */
	public void instantiatePlugins(List classNames) {
		for (int i = 0; i < classNames.size(); i++) {
			Plugin p = create((String) classNames.get(i));
			synchronized (this) {
				unloaded.add(p);
			}
		}
	}

	/** The unloaded plugins of the type, or null if there are none. */
	public synchronized List getUnloadedInstanceList(String type) {
		return select(unloaded, type);
	}

	/**
	 * Initialises the unloaded plugins of the type; for the ThreadPool,
	 * ReaderPool and Transport types, the default one if the type has no plugin.
	 */
	public void initPlugin(String type) {
		List list = getUnloadedInstanceList(type);
		if (list == null && getInstance(type) == null) {
			for (int i = 0; i < DEFAULTS.length; i++) {
				if (DEFAULTS[i][0].equals(type)) {
					list = new ArrayList();
					list.add(create(DEFAULTS[i][1]));
				}
			}
		}
		for (int i = 0; list != null && i < list.size(); i++)
			load((Plugin) list.get(i));
	}

	/** Initialises every plugin not yet initialised. */
	public void initPlugins() {
		List rest;
		synchronized (this) {
			rest = new ArrayList(unloaded);
		}
		for (int i = 0; i < rest.size(); i++)
			load((Plugin) rest.get(i));
	}

	/** The first initialised plugin of the type, or null. */
	public synchronized Plugin getInstance(String type) {
		List l = select(loaded, type);
		return l == null ? null : (Plugin) l.get(0);
	}

	/** The initialised plugins of the type, or null if there are none. */
	public synchronized Plugin[] getInstances(String type) {
		List l = select(loaded, type);
		return l == null ? null : (Plugin[]) l.toArray(new Plugin[l.size()]);
	}

	/** All initialised plugins, or null if there are none. */
	public synchronized Plugin[] getInstances() {
		return loaded.isEmpty() ? null : (Plugin[]) loaded.toArray(new Plugin[loaded.size()]);
	}

	public synchronized String toString() {
		StringBuffer sb = new StringBuffer("PluginRegistry loaded=");
		names(sb, loaded);
		sb.append(" unloaded=");
		names(sb, unloaded);
		return sb.toString();
	}

	private static void names(StringBuffer sb, List l) {
		sb.append('[');
		for (int i = 0; i < l.size(); i++)
			sb.append(i > 0 ? ", " : "").append(l.get(i).getClass().getName());
		sb.append(']');
	}

	private void load(Plugin p) {
		if (Trc.isLoggable(1024L))
			Trc.info(1024L, "Initializing plugin ", p.getClass().getName(), CLASS, "load");
		p.init(orb);
		synchronized (this) {
			unloaded.remove(p);
			loaded.add(p);
		}
	}

	private static List select(List from, String type) {
		List l = null;
		for (int i = 0; i < from.size(); i++) {
			if (isOfType(from.get(i).getClass(), type)) {
				if (l == null)
					l = new ArrayList();
				l.add(from.get(i));
			}
		}
		return l;
	}

	private static boolean isOfType(Class c, String type) {
		if (c == null)
			return false;
		if (c.getName().equals(type) || isOfType(c.getSuperclass(), type))
			return true;
		Class[] ifs = c.getInterfaces();
		for (int i = 0; i < ifs.length; i++) {
			if (isOfType(ifs[i], type))
				return true;
		}
		return false;
	}

	private static Plugin create(String className) {
		try {
			Class c = com.ibm.rmi.util.Utility.loadClassForClass(className, null, null, null, null);
			return (Plugin) c.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			Trc.ffdc(e, CLASS, "create");
			INITIALIZE ex = new INITIALIZE("Plugin " + className + " cannot be created: " + e,
					0, CompletionStatus.COMPLETED_NO);
			ex.initCause(e);
			throw ex;
		}
	}
}
