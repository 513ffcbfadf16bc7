package com.ibm.rmi.ras;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the records traced before the ORB's loggers exist, so the first ORB
 * can replay them to its trace logger once debug is known. At most
 * MAX_RECORDS are kept; older ones are dropped.
 */
public class BufferedTrcLogger implements Logger {
	private static final int MAX_RECORDS = 2000;

	private final List records = new ArrayList();

	private volatile boolean logging = true;

	public void setLogging(boolean on) {
		logging = on;
	}

	public boolean isLogging() {
		return logging;
	}

	/** A buffer has no output of its own. */
	public void setLoggingOutput(String output) {
	}

	public synchronized void log(String record) {
		if (!logging)
			return;
		if (records.size() == MAX_RECORDS)
			records.remove(0);
		records.add(record);
	}

	/** Writes every buffered record to the given logger, oldest first. */
	public synchronized void traceTo(Logger target) {
		for (int i = 0; i < records.size(); i++)
			target.log((String) records.get(i));
	}

	public synchronized void clear() {
		records.clear();
	}
}
