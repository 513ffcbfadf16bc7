package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.PropertyManager;

import java.util.Properties;

/**
 * Interoperability settings of an ORB, each switched by a boolean property
 * read during ORB init.
 */
public class Interop implements PropertyManager {

	/** Repository ids in the char code set, escaped, instead of ISO 8859-1. */
	public final Setting useAlternativeRepIDEncoding =
			new Setting("com.ibm.CORBA.Interop.AlternativeRepIDEncoding");

	private final Setting[] settings = {useAlternativeRepIDEncoding};

	private final org.omg.CORBA.ORB orb;

	public Interop(org.omg.CORBA.ORB orb) {
		this.orb = orb;
	}

	/** Reads every setting from the ORB's property sources. */
	public void readProperties() {
		if (!(orb instanceof com.ibm.CORBA.iiop.ORB))
			return;
		String[] names = new String[settings.length];
		for (int i = 0; i < names.length; i++)
			names[i] = settings[i].property;
		Properties props = ((com.ibm.CORBA.iiop.ORB) orb).readProperties(this, names, new String[0]);
		for (int i = 0; i < settings.length; i++) {
			String value = props.getProperty(names[i]);
			if (value != null)
				settings[i].set(value);
		}
	}

	private Setting find(String name) {
		for (int i = 0; i < settings.length; i++)
			if (settings[i].property.equals(name))
				return settings[i];
		return null;
	}

	public String getProperty(String name) {
		Setting s = find(name);
		return s == null ? null : String.valueOf(s.inUse());
	}

	public boolean setProperty(String name, String value) {
		Setting s = find(name);
		if (s == null || value == null)
			return false;
		s.set(value);
		return true;
	}

	public void override(String name, PropertyManager newOwner) {
		// the new owner answers for the name from now on
	}

	/** One boolean interoperability switch, off by default. */
	public static final class Setting {
		private final String property;

		private volatile boolean value;

		Setting(String property) {
			this.property = property;
		}

		void set(String text) {
			value = "true".equalsIgnoreCase(text.trim());
		}

		public boolean inUse() {
			return value;
		}
	}
}
