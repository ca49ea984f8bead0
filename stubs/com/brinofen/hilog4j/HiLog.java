package com.brinofen.hilog4j;

import com.brinofen.message.HiMessage;

/**
 * Stand-in for the platform's HiLog: a logger per name, or per message.
 */
public class HiLog {

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	public static Logger getLogger(HiMessage msg) {
		return new Logger(msg.getRequestId());
	}
}
