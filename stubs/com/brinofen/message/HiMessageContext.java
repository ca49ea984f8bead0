package com.brinofen.message;

import com.brinofen.database.HiDataBaseUtil;

/**
 * Stand-in for the platform's HiMessageContext: the context of one message, below the server's.
 */
public class HiMessageContext extends HiContext {
	private HiMessage currentMsg;

	public HiMessageContext() {
	}

	public HiMessageContext(HiContext serverContext) {
		parent = serverContext;
	}

	public HiMessage getCurrentMsg() {
		return currentMsg;
	}

	public void setCurrentMsg(HiMessage msg) {
		currentMsg = msg;
	}

	public HiDataBaseUtil getDataBaseUtil() {
		return new HiDataBaseUtil();
	}
}
