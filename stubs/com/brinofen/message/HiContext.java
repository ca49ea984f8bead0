package com.brinofen.message;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's HiContext: properties, looked up in the parent context when
 * missing, and the current context of the thread.
 */
public class HiContext {
	private static final ThreadLocal<HiContext> CURRENT = new ThreadLocal<>();
	protected HiContext parent;
	private final Map<String, Object> properties = new HashMap<>();

	public static HiContext getCurrentContext() {
		return CURRENT.get();
	}

	public static void setCurrentContext(HiContext ctx) {
		CURRENT.set(ctx);
	}

	public Object getProperty(String name) {
		Object value = properties.get(name);
		return value == null && parent != null ? parent.getProperty(name) : value;
	}

	public String getStrProp(String name) {
		Object value = getProperty(name);
		return value == null ? null : value.toString();
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}
}
