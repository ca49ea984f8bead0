package com.brinofen.framework.event;

import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;

/**
 * Stand-in for the platform's ServerEvent: the server's log and context.
 */
public class ServerEvent {
	private final Logger log;
	private final HiContext serverContext;

	public ServerEvent(Logger log, HiContext serverContext) {
		this.log = log;
		this.serverContext = serverContext;
	}

	public Logger getLog() {
		return log;
	}

	public HiContext getServerContext() {
		return serverContext;
	}
}
