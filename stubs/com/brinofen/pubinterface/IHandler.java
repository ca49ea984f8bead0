package com.brinofen.pubinterface;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessageContext;

/**
 * Stand-in for the platform's IHandler.
 */
public interface IHandler {
	void process(HiMessageContext ctx) throws HiException;
}
