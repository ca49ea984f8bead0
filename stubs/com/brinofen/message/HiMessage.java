package com.brinofen.message;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the platform's HiMessage: head items and a body (an HiETF or a byte buffer).
 */
public class HiMessage {
	private static final AtomicLong SEQUENCE = new AtomicLong();
	private final Map<String, Object> head = new HashMap<>();
	private final String requestId;
	private Object body;

	public HiMessage(String serverName, String type) {
		requestId = serverName + "." + type + "." + SEQUENCE.incrementAndGet();
	}

	public String getRequestId() {
		return requestId;
	}

	public String getHeadItem(String name) {
		Object value = head.get(name);
		return value == null ? null : value.toString();
	}

	public void setHeadItem(String name, Object value) {
		head.put(name, value);
	}

	public void addHeadItem(String name, Object value) {
		head.put(name, value);
	}

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}

	public HiETF getETFBody() {
		return (HiETF) body;
	}
}
