package com.ibm.rmi.ras;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message text for the ORB, read from the ORBMessages resource.
 */
public final class Utility {
	private static final String BUNDLE = "com.ibm.rmi.ras.ORBMessages";

	private static ResourceBundle messages = null;

	private Utility() {
	}

	/**
	 * Returns the message for key, or the key itself when the resource has no
	 * such message.
	 */
	public static synchronized String getMessage(String key) {
		try {
			if (messages == null)
				messages = ResourceBundle.getBundle(BUNDLE);
			return messages.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
