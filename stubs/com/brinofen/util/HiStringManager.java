package com.brinofen.util;

import java.text.MessageFormat;
import java.util.Properties;

/**
 * Stand-in for the platform's HiStringManager: the messages the connectors log, by key.
 */
public class HiStringManager {
	private static final HiStringManager MANAGER = new HiStringManager();
	private final Properties strings = new Properties();

	private HiStringManager() {
		strings.setProperty("HiPoolTcpConnector.send00", "[{0}] send to {1}:{2} {3} bytes [{4}]");
		strings.setProperty("HiPoolTcpConnector.receive00", "[{0}] received from {1}:{2} {3} bytes [{4}]");
	}

	public static HiStringManager getManager() {
		return MANAGER;
	}

	public String getString(String key, Object... args) {
		return MessageFormat.format(strings.getProperty(key, key), args);
	}
}
