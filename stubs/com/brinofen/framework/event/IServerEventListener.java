package com.brinofen.framework.event;

import com.brinofen.exception.HiException;

/**
 * Stand-in for the platform's IServerEventListener.
 */
public interface IServerEventListener extends IServerInitListener, IServerDestroyListener {
	void serverStart(ServerEvent event) throws HiException;

	void serverStop(ServerEvent event) throws HiException;

	void serverPause(ServerEvent event);

	void serverResume(ServerEvent event);
}
