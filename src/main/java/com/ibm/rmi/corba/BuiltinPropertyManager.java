package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.util.SourcedProperties;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * The manager of the ORB's built-in properties: reads them from every source
 * at construction and traces how each one is parsed. Values of the
 * properties named by com.ibm.CORBA.HidePropertyValues are never traced.
 */
public class BuiltinPropertyManager implements PropertyManager {
	private static final String CLASS = BuiltinPropertyManager.class.getName();

	/** The property traces carry the ORB's locations. */
	private static final String ORB_CLASS = ORB.class.getName();

	private static final String HIDDEN = "(hidden)";

	/** Every property the ORB parses during init. */
	static final String[] NAMES = { "com.ibm.CORBA.AllowUserInterrupt",
			"com.ibm.CORBA.AlwaysUseOMG4796", "com.ibm.CORBA.BootstrapHost",
			"com.ibm.CORBA.BootstrapPort", "com.ibm.CORBA.BufferSize",
			"com.ibm.CORBA.CodebaseURLEnabled", "com.ibm.CORBA.CommTrace",
			"com.ibm.CORBA.CommTraceSplit", "com.ibm.CORBA.ConnectTimeout",
			"com.ibm.CORBA.ConnectionMultiplicity", "com.ibm.CORBA.Debug",
			"com.ibm.CORBA.Debug.Output", "com.ibm.CORBA.DisableOMG3681",
			"com.ibm.CORBA.DynamicStubs", "com.ibm.CORBA.EnableServerKeepAlive",
			"com.ibm.CORBA.FragmentSize", "com.ibm.CORBA.FragmentTimeout",
			"com.ibm.CORBA.GIOPAddressingDisposition", "com.ibm.CORBA.HidePropertyValues",
			"com.ibm.CORBA.InitialReferencesURL", "com.ibm.CORBA.LargeDataBufferSize",
			"com.ibm.CORBA.ListenerPort", "com.ibm.CORBA.LocalHost",
			"com.ibm.CORBA.LocateRequestTimeout", "com.ibm.CORBA.MaxBufferPoolSize",
			"com.ibm.CORBA.MaxGIOPMinor", "com.ibm.CORBA.MaxLargeDataBufferPoolSize",
			"com.ibm.CORBA.MaxOpenConnections", "com.ibm.CORBA.MinOpenConnections",
			"com.ibm.CORBA.NoLocalInterceptors", "com.ibm.CORBA.ORBCharEncoding",
			"com.ibm.CORBA.ORBWCharDefault", "com.ibm.CORBA.RasManager",
			"com.ibm.CORBA.RequestTimeout", "com.ibm.CORBA.SINOClient",
			"com.ibm.CORBA.SendConnectionContexts",
			"com.ibm.CORBA.SendingContextRunTimeSupported", "com.ibm.CORBA.ServerId",
			"com.ibm.CORBA.ServerSocketQueueDepth", "com.ibm.CORBA.ShortExceptionDetails",
			"com.ibm.CORBA.SocketWriteTimeout", "com.ibm.CORBA.ThreadPool.InactivityTimeout",
			"com.ibm.CORBA.ThreadPool.IsGrowable", "com.ibm.CORBA.ThreadPool.MaximumSize",
			"com.ibm.CORBA.ThreadPool.MinimumSize", "com.ibm.CORBA.TransportMode",
			"com.ibm.CORBA.UseHarmonyClassLibrary", "com.ibm.CORBA.UseOMG5689",
			"com.ibm.CORBA.enableClientCallbacks", "com.ibm.CORBA.enableLocateRequest",
			"com.ibm.CORBA.iiop.noLocalCopies", "com.ibm.CORBA.requestRetriesCount",
			"com.ibm.CORBA.requestRetriesDelay", "com.ibm.CORBA.sendCodeSetContext",
			"com.sun.CORBA.ORBServerHost", "com.sun.CORBA.ORBServerPort",
			"org.omg.CORBA.ORBId", "org.omg.CORBA.ORBInitialHost",
			"org.omg.CORBA.ORBInitialPort", "org.omg.CORBA.ORBInitialServices",
			"org.omg.CORBA.ORBListenEndpoints", "org.omg.CORBA.ORBNoProprietaryActivation",
			"org.omg.CORBA.ORBServerId" };

	/** Properties holding URLs, made absolute against an applet's document base. */
	private static final String[] URL_NAMES = { "com.ibm.CORBA.InitialReferencesURL" };

	public final IntParser intParser = new IntParser();

	private final SourcedProperties props;

	private final Set hidden = new HashSet();

	public BuiltinPropertyManager(ORB orb) {
		// readProperties parses noLocalCopies and traces it through the ORB's manager
		orb.orbPropMgr = this;
		props = (SourcedProperties) orb.readProperties(this, NAMES, URL_NAMES);
	}

	public SourcedProperties getProperties() {
		return props;
	}

	public String getProperty(String name) {
		return props.getProperty(name);
	}

	/**
	 * Only the properties the ORB reads while it runs (see
	 * SourcedProperties.setDynamicProperty) can be changed.
	 */
	public boolean setProperty(String name, String value) {
		if (!props.isDynamicProperty(name))
			return false;
		props.setSourcedProperty(name, value, "ORB.setProperty");
		traceProperty(name, value, "ORB.setProperty", "setProperty");
		return true;
	}

	public void override(String name, PropertyManager newOwner) {
		if (Trc.isLoggable(1024L))
			Trc.info(1024L, name, " is now managed by ", Trc.clz(newOwner), CLASS, "override");
	}

	public void addHiddenProperty(String name) {
		hidden.add(name.trim());
	}

	public static void setSourcedProperty(SourcedProperties p, String name, String value,
			String source) {
		p.setSourcedProperty(name, value, source);
	}

	public static String getLatestSource(SourcedProperties p) {
		return p.getLatestSource();
	}

	/** Traces every property of p with its source (not the ORB's own: hidden names are unknown then). */
	public void traceProperties(SourcedProperties p) {
		if (props == null || !Trc.isLoggable(1024L))
			return;
		for (Iterator it = new TreeSet(p.stringPropertyNames()).iterator(); it.hasNext();) {
			String name = (String) it.next();
			Trc.info(1024L, name + " = " + shown(name, p.peekProperty(name)), " (",
					p.getSource(name), ")", CLASS, "traceProperties");
		}
	}

	/** An unset property: value is the one used. */
	public void traceProperty(String name, String value, String loc) {
		if (Trc.isLoggable(1024L))
			Trc.info(1024L, name + " = " + shown(name, value), " (default)", ORB_CLASS, loc);
	}

	public void traceProperty(String name, String value, String source, String loc) {
		if (Trc.isLoggable(1024L))
			Trc.info(1024L, name + " = " + shown(name, value), " (", source, ")", ORB_CLASS, loc);
	}

	/** value as given, parsed as the value used. */
	public void traceProperty(String name, String value, String parsed, String source,
			String loc) {
		if (Trc.isLoggable(1024L))
			Trc.info(1024L, name + " = " + shown(name, value), " -> " + shown(name, parsed),
					" (", source + ")", ORB_CLASS, loc);
	}

	public void traceProperty(String name, String value, String parsed, String source,
			String loc, String detail) {
		if (Trc.isLoggable(1024L))
			Trc.info(1024L, name + " = " + shown(name, value), " -> " + shown(name, parsed),
					" (" + source + ") ", detail, ORB_CLASS, loc);
	}

	/** A value that could not be used as given: used is what the ORB uses instead. */
	public void tracePropertyError(String name, String value, String used, String source,
			String loc, String reason) {
		Trc.warn("Property " + name + " = " + shown(name, value), " (" + source + "): ",
				reason, "; using ", shown(name, used), ORB_CLASS, loc);
	}

	private String shown(String name, String value) {
		return hidden.contains(name) ? HIDDEN : value;
	}

	/**
	 * Parses int properties. A value that is not an int keeps the default; one
	 * outside [min, max] is clamped to the bound, unless defaultIfOutOfBounds
	 * is true, when it keeps the default; one that is not a multiple is rounded
	 * down to one (up, if that falls below min). Each result is traced.
	 */
	public class IntParser {

		public int valueOf(SourcedProperties p, String name, int def, String loc) {
			return parse(p, name, Integer.MIN_VALUE, Integer.MAX_VALUE, def, 1, "", loc, false);
		}

		public int boundedValueOf(SourcedProperties p, String name, int min, int max, int def,
				String loc, boolean defaultIfOutOfBounds) {
			return parse(p, name, min, max, def, 1, "", loc, defaultIfOutOfBounds);
		}

		public int boundedValueOf(SourcedProperties p, String name, int min, int max, int def,
				String units, String loc, boolean defaultIfOutOfBounds) {
			return parse(p, name, min, max, def, 1, units, loc, defaultIfOutOfBounds);
		}

		public int boundedMultipleValueOf(SourcedProperties p, String name, int min, int max,
				int def, int multiple, String units, String loc, boolean defaultIfOutOfBounds) {
			return parse(p, name, min, max, def, multiple, units, loc, defaultIfOutOfBounds);
		}

		private int parse(SourcedProperties p, String name, int min, int max, int def,
				int multiple, String units, String loc, boolean defaultIfOutOfBounds) {
			String u = units.length() == 0 ? "" : " " + units;
			String value = p.getProperty(name);
			String source = p.getSource(name);
			if (value == null) {
				traceProperty(name, def + u, loc);
				return def;
			}
			int n;
			try {
				n = Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				tracePropertyError(name, value, def + u, source, loc, "not an integer");
				return def;
			}
			int r = n;
			if (n < min || n > max) {
				r = defaultIfOutOfBounds ? def : (n < min ? min : max);
				tracePropertyError(name, value, r + u, source, loc, "outside the range " + min
						+ ".." + max);
			}
			if (multiple > 1 && r % multiple != 0) {
				int down = r - r % multiple;
				r = down < min ? down + multiple : down;
				tracePropertyError(name, value, r + u, source, loc, "not a multiple of "
						+ multiple);
			}
			if (r == n)
				traceProperty(name, value, r + u, source, loc);
			return r;
		}
	}
}
