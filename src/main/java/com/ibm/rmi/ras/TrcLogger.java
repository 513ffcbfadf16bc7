/*
 * Writes each record as one line to stderr (also for a null name), stdout or a file opened for
 * appending, matching the first two names case-insensitively. A logger opens its stream on the
 * first record after its output changes, and loggers naming the same file share one PrintStream
 * through a static map.
 */
package com.ibm.rmi.ras;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The default logger: writes each record as a line to stderr (the default),
 * stdout or a file. Loggers naming the same file share one stream.
 */
public class TrcLogger implements Logger {
	private static final Map files = new HashMap();

	private volatile boolean logging = false;

	private String output = "stderr";

	private PrintStream out = null;

	public void setLogging(boolean on) {
		logging = on;
	}

	public boolean isLogging() {
		return logging;
	}

	public synchronized void setLoggingOutput(String output) {
		this.output = output;
		// Cleared so the next log reopens through open() and the new output takes effect.
		out = null;
	}

	public void log(String record) {
		if (!logging)
			return;
		PrintStream ps = stream();
		if (ps != null)
			ps.println(record);
	}

	private synchronized PrintStream stream() {
		if (out == null)
			out = open(output);
		return out;
	}

	private static PrintStream open(String name) {
		if (name == null || "stderr".equalsIgnoreCase(name))
			return System.err;
		if ("stdout".equalsIgnoreCase(name))
			return System.out;
		synchronized (files) {
			PrintStream ps = (PrintStream) files.get(name);
			if (ps == null) {
				try {
					ps = new PrintStream(new FileOutputStream(name, true), true, "UTF-8");
				} catch (IOException e) {
					System.err.println("ORB trace file " + name + " cannot be opened: " + e);
					// This is not stored in files, so a later logger tries the file again; this
					// logger keeps stderr until its output is set again.
					return System.err;
				}
				files.put(name, ps);
			}
			return ps;
		}
	}
}
