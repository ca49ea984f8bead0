package com.brinofen.hilog4j;

/**
 * Stand-in for the platform's Logger: writes to standard error from the level that the system
 * property hi.log.level names (DEBUG, INFO or ERROR; INFO when unset).
 */
public class Logger {
	private static final String LEVELS = "DEBUG INFO ERROR";
	private final String name;
	private final int level = LEVELS.indexOf(System.getProperty("hi.log.level", "INFO"));

	Logger(String name) {
		this.name = name;
	}

	public boolean isDebugEnabled() {
		return level <= LEVELS.indexOf("DEBUG");
	}

	public boolean isInfoEnabled() {
		return level <= LEVELS.indexOf("INFO");
	}

	public void debug(Object msg) {
		if (isDebugEnabled())
			System.err.println("DEBUG [" + name + "] " + msg);
	}

	public void info(Object msg) {
		if (isInfoEnabled())
			System.err.println("INFO [" + name + "] " + msg);
	}

	public void error(Object msg) {
		System.err.println("ERROR [" + name + "] " + msg);
	}
}
