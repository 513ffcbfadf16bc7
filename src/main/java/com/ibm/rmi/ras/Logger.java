package com.ibm.rmi.ras;

/**
 * A destination for trace or message records. Trc holds one logger for trace and
 * one for messages; an ORBRasManager creates them.
 */
public interface Logger {

	/** Switches the logger on or off. A logger that is off drops every record. */
	void setLogging(boolean on);

	boolean isLogging();

	/** "stdout", "stderr" or the name of a file the records are appended to. */
	void setLoggingOutput(String output);

	/** Writes one formatted record if the logger is on. */
	void log(String record);
}
