package com.brinofen.atc.common;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;

/**
 * Stand-in for the platform's HiArgUtils.
 */
public class HiArgUtils {

	public static String getStringNotNull(HiATLParam args, String name) throws HiException {
		String value = args.get(name);
		if (value == null || value.isEmpty()) {
			throw new HiException("ARGERR", "argument " + name + " is missing");
		}
		return value;
	}
}
