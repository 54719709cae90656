package com.zenlafen.core.common.service;

/**
 * Prints one line a call: level, class name, message. trace, info, warn and error print only at or
 * above the level set; forceInfo and forceWarn print whatever the level.
 */
public class LOGGER {

	public enum LogLevel { TRACE, INFO, WARN, ERROR }

	private static volatile LogLevel logLevel = LogLevel.INFO;

	public static void setLogLevel(LogLevel level) {
		logLevel = level;
	}

	public static boolean isTrace() {
		return logLevel == LogLevel.TRACE;
	}

	public static void trace(String className, String message) {
		log(LogLevel.TRACE, className, message);
	}

	public static void info(String className, String message) {
		log(LogLevel.INFO, className, message);
	}

	public static void warn(String className, String message) {
		log(LogLevel.WARN, className, message);
	}

	public static void error(String className, String message) {
		log(LogLevel.ERROR, className, message);
	}

	/** force prints the error whatever the level, as forceInfo and forceWarn do. */
	public static void error(String className, String message, boolean force) {
		if (force) print(LogLevel.ERROR, className, message);
		else error(className, message);
	}

	public static void forceInfo(String className, String message) {
		print(LogLevel.INFO, className, message);
	}

	public static void forceWarn(String className, String message) {
		print(LogLevel.WARN, className, message);
	}

	private static void log(LogLevel level, String className, String message) {
		if (level.compareTo(logLevel) >= 0) print(level, className, message);
	}

	private static void print(LogLevel level, String className, String message) {
		System.out.println(level + " " + className + " : " + message);
	}
}
