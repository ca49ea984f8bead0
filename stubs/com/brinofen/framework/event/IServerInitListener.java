package com.brinofen.framework.event;

import com.brinofen.exception.HiException;

/**
 * Stand-in for the platform's IServerInitListener.
 */
public interface IServerInitListener {
	void serverInit(ServerEvent event) throws HiException;
}
