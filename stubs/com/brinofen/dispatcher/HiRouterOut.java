package com.brinofen.dispatcher;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's HiRouterOut: hands a message to the handler registered for the
 * server its SDT head item names, and returns the answer.
 */
public class HiRouterOut {
	private static final Map<String, IHandler> SERVERS = new ConcurrentHashMap<>();

	public static void register(String serverName, IHandler handler) {
		SERVERS.put(serverName, handler);
	}

	public static HiMessage syncProcess(HiMessage msg) throws HiException {
		String serverName = msg.getHeadItem("SDT");
		IHandler handler = SERVERS.get(serverName);
		if (handler == null) {
			throw new HiException("ROUTER", "no server " + serverName + " is registered");
		}
		HiMessageContext ctx = new HiMessageContext();
		ctx.setCurrentMsg(msg);
		handler.process(ctx);
		return ctx.getCurrentMsg();
	}
}
