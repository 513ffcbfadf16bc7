package com.ibm.CORBA.ras;

import com.ibm.rmi.ras.BufferedTrcLogger;
import com.ibm.rmi.ras.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static trace facade of the ORB. Trace records (begin, complete, info, fail)
 * go to the trace logger when isLoggable(level) holds, which callers check
 * first; warnings and ffdc records go once, to the trace logger if it is on,
 * else to the message logger if that is on. Levels: 16 finest, 512 finer,
 * 1024 fine; a level of 2048 or more switches trace off.
 * <p>
 * Until the first ORB sets its loggers, trace at level 1024 is kept in a
 * BufferedTrcLogger, which that ORB replays if its debug is on.
 */
public final class Trc {
	private static volatile long trcLevel = 1024L;

	private static volatile Logger trcLogger = new BufferedTrcLogger();

	private static volatile Logger msgLogger = new com.ibm.rmi.ras.TrcLogger();

	private static boolean inApplet = false;

	private static final String NL = System.getProperty("line.separator");

	private Trc() {
	}

	/** Sets the finest level that is traced (see ORBRasManager.setTrcLevel). */
	public static void level(long level) {
		trcLevel = level;
	}

	public static boolean isLoggable(long level) {
		return level >= trcLevel && trcLogger.isLogging();
	}

	/** True when trace output is on. */
	public static boolean enabled() {
		return trcLogger.isLogging();
	}

	public static Logger logger() {
		return trcLogger;
	}

	public static void logger(Logger l) {
		trcLogger = l;
	}

	public static Logger msgLogger() {
		return msgLogger;
	}

	public static void msgLogger(Logger l) {
		msgLogger = l;
	}

	public static void inApplet(boolean b) {
		inApplet = b;
	}

	// ------------------------------------------------------------------ value formatting

	public static String clz(Object o) {
		return o == null ? "null" : o.getClass().getName();
	}

	public static String str(boolean b) {
		return String.valueOf(b);
	}

	public static String str(int i) {
		return String.valueOf(i);
	}

	public static String hex(int i) {
		return "0x" + Integer.toHexString(i);
	}

	/**
	 * Returns the current call stack from the outermost frame whose
	 * "class.method" starts with from (the whole stack when none does).
	 */
	public static String stack(String from) {
		StackTraceElement[] st = new Throwable().getStackTrace();
		int first = 1;
		for (int i = st.length - 1; i > 0; i--) {
			if ((st[i].getClassName() + "." + st[i].getMethodName()).startsWith(from)) {
				first = i;
				break;
			}
		}
		StringBuffer sb = new StringBuffer();
		for (int i = first; i < st.length; i++)
			sb.append(NL).append("\tat ").append(st[i]);
		return sb.toString();
	}

	// ------------------------------------------------------------------ trace records

	public static void begin(long level, String cls, String loc) {
		trace(level, "ENTRY", new Object[0], cls, loc);
	}

	public static void begin1(long level, Object d1, String cls, String loc) {
		trace(level, "ENTRY", new Object[] { d1 }, cls, loc);
	}

	public static void begin1(long level, Object d1, Object d2, String cls, String loc) {
		trace(level, "ENTRY", new Object[] { d1, d2 }, cls, loc);
	}

	public static void begin2(long level, Object d1, Object d2, String cls, String loc) {
		trace(level, "ENTRY", new Object[] { d1, " ", d2 }, cls, loc);
	}

	public static void beginN(long level, Object d1, Object d2, Object d3, String cls, String loc) {
		trace(level, "ENTRY", new Object[] { d1, " ", d2, d3 }, cls, loc);
	}

	public static void complete(long level, String cls, String loc) {
		trace(level, "EXIT", new Object[0], cls, loc);
	}

	public static void complete(long level, Object d1, String cls, String loc) {
		trace(level, "EXIT", new Object[] { d1 }, cls, loc);
	}

	public static void complete(long level, Object d1, Object d2, Object d3, String cls, String loc) {
		trace(level, "EXIT", new Object[] { d1, d2, d3 }, cls, loc);
	}

	public static void info(long level, Object d1, String cls, String loc) {
		trace(level, "INFO", new Object[] { d1 }, cls, loc);
	}

	public static void info(long level, Object d1, Object d2, String cls, String loc) {
		trace(level, "INFO", new Object[] { d1, d2 }, cls, loc);
	}

	public static void info(long level, Object d1, Object d2, Object d3, String cls, String loc) {
		trace(level, "INFO", new Object[] { d1, d2, d3 }, cls, loc);
	}

	public static void info(long level, Object d1, Object d2, Object d3, Object d4, String cls,
			String loc) {
		trace(level, "INFO", new Object[] { d1, d2, d3, d4 }, cls, loc);
	}

	/** A failure that is about to be thrown; traced at level 1024. */
	public static void fail(Object d1, String cls, String loc) {
		trace(1024L, "FAIL", new Object[] { d1 }, cls, loc);
	}

	public static void fail(Object d1, Object d2, Object d3, String cls, String loc) {
		trace(1024L, "FAIL", new Object[] { d1, d2, d3 }, cls, loc);
	}

	// ------------------------------------------------------------------ warnings and ffdc

	public static void warn(Object d1, String cls, String loc) {
		message("WARNING", new Object[] { d1 }, cls, loc);
	}

	public static void warn(Object d1, Object d2, String cls, String loc) {
		message("WARNING", new Object[] { d1, d2 }, cls, loc);
	}

	public static void warn(Object d1, Object d2, Object d3, String cls, String loc) {
		message("WARNING", new Object[] { d1, d2, d3 }, cls, loc);
	}

	public static void warn(Object d1, Object d2, Object d3, Object d4, Object d5, String cls,
			String loc) {
		message("WARNING", new Object[] { d1, d2, d3, d4, d5 }, cls, loc);
	}

	/** First failure data capture of an exception, with its stack trace. */
	public static void ffdc(Exception e, String cls, String loc) {
		message("FFDC", new Object[] { e }, cls, loc);
	}

	public static void ffdc(String text, String cls, String loc) {
		message("FFDC", new Object[] { text }, cls, loc);
	}

	public static void ffdc(String text, Throwable t, String cls, String loc) {
		message("FFDC", new Object[] { text, " ", t }, cls, loc);
	}

	// ------------------------------------------------------------------ helpers

	private static void trace(long level, String kind, Object[] data, String cls, String loc) {
		if (isLoggable(level))
			trcLogger.log(format(kind, data, cls, loc));
	}

	private static void message(String kind, Object[] data, String cls, String loc) {
		Logger l = trcLogger.isLogging() ? trcLogger : msgLogger;
		if (l.isLogging())
			l.log(format(kind, data, cls, loc));
	}

	private static String format(String kind, Object[] data, String cls, String loc) {
		StringBuffer sb = new StringBuffer();
		synchronized (Trc.class) {
			sb.append('[').append(DATE.format(new Date())).append("] ");
		}
		sb.append(Thread.currentThread().getName()).append(' ').append(kind).append(' ');
		sb.append(cls).append('.').append(loc).append(": ");
		for (int i = 0; i < data.length; i++)
			append(sb, data[i]);
		return sb.toString();
	}

	private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private static void append(StringBuffer sb, Object o) {
		if (o instanceof Throwable) {
			StringWriter sw = new StringWriter();
			((Throwable) o).printStackTrace(new PrintWriter(sw));
			sb.append(sw);
		} else if (o instanceof Object[]) {
			Object[] a = (Object[]) o;
			sb.append('[');
			for (int i = 0; i < a.length; i++) {
				if (i > 0)
					sb.append(", ");
				append(sb, a[i]);
			}
			sb.append(']');
		} else {
			sb.append(o);
		}
	}
}
