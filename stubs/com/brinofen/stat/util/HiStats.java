package com.brinofen.stat.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the platform's HiStats: how often and how long, per key.
 */
public class HiStats {
	private static final Map<String, HiStats> STATES = new ConcurrentHashMap<>();
	private final AtomicLong count = new AtomicLong();
	private final AtomicLong millis = new AtomicLong();

	public static HiStats getState(String... keys) {
		return STATES.computeIfAbsent(String.join("/", keys), k -> new HiStats());
	}

	public void once(long time) {
		count.incrementAndGet();
		millis.addAndGet(time);
	}
}
