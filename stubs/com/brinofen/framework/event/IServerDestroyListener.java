package com.brinofen.framework.event;

import com.brinofen.exception.HiException;

/**
 * Stand-in for the platform's IServerDestroyListener.
 */
public interface IServerDestroyListener {
	void serverDestroy(ServerEvent event) throws HiException;
}
