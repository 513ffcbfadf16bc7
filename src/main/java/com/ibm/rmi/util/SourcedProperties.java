package com.ibm.rmi.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Properties that remember where each value came from (a file, system
 * properties, ORB.init, the command line...) and which of them were read.
 * A value put while a default source is set takes that source.
 */
public class SourcedProperties extends Properties {
	private final Map sources = new HashMap();

	private final Set used = new HashSet();

	private final Set dynamic = new HashSet();

	private String defaultSource = null;

	private String latestSource = null;

	public SourcedProperties() {
	}

	/** A copy of props, every value with the given source. */
	public SourcedProperties(Properties props, String source) {
		if (props != null) {
			for (Iterator it = props.stringPropertyNames().iterator(); it.hasNext();) {
				String name = (String) it.next();
				setSourcedProperty(name, props.getProperty(name), source);
			}
		}
	}

	/** The source given to values put from now on; null for none. */
	public synchronized void setDefaultSource(String source) {
		defaultSource = source;
	}

	public synchronized Object put(Object key, Object value) {
		if (defaultSource != null)
			recordSource(key, defaultSource);
		return super.put(key, value);
	}

	public synchronized void setSourcedProperty(String name, String value, String source) {
		recordSource(name, source);
		super.put(name, value);
	}

	private void recordSource(Object key, String source) {
		sources.put(key, source);
		latestSource = source;
	}

	/** The source of the property's value, null if it has none. */
	public synchronized String getSource(String name) {
		return (String) sources.get(name);
	}

	/** The source of the value put last. */
	public synchronized String getLatestSource() {
		return latestSource;
	}

	/** Reading a value marks it as used. */
	public String getProperty(String name) {
		synchronized (this) {
			used.add(name);
		}
		return super.getProperty(name);
	}

	/** The value without marking it as used (for tracing). */
	public String peekProperty(String name) {
		Object v = super.get(name);
		return v instanceof String ? (String) v : null;
	}

	/** A property read later, while the ORB runs; it never counts as unused. */
	public synchronized void setDynamicProperty(String name) {
		dynamic.add(name);
	}

	public synchronized boolean isDynamicProperty(String name) {
		return dynamic.contains(name);
	}

	/** The names of the properties that were never read, sorted. */
	public synchronized Set getUnusedProperties() {
		Set unused = new TreeSet();
		for (Iterator it = stringPropertyNames().iterator(); it.hasNext();) {
			Object name = it.next();
			if (!used.contains(name) && !dynamic.contains(name))
				unused.add(name);
		}
		return unused;
	}
}
