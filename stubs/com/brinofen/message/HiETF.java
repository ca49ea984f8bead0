package com.brinofen.message;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's HiETF: a tree of named nodes, reached by dotted paths.
 */
public class HiETF {
	private final String name;
	private String value;
	private final Map<String, HiETF> children = new LinkedHashMap<>();

	HiETF(String name) {
		this.name = name;
	}

	public String getGrandChildValue(String path) {
		HiETF node = this;
		for (String part : path.split("\\.")) {
			node = node.children.get(part);
			if (node == null)
				return null;
		}
		return node.value;
	}

	public void setGrandChildNode(String path, String value) {
		HiETF node = this;
		for (String part : path.split("\\.")) {
			node = node.children.computeIfAbsent(part, HiETF::new);
		}
		node.value = value;
	}

	public void setChildValue(String name, String value) {
		children.computeIfAbsent(name, HiETF::new).value = value;
	}

	public String toString() {
		return name + (value == null ? "" : "=" + value)
				+ (children.isEmpty() ? "" : children.values().toString());
	}
}
