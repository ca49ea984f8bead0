package com.brinofen.exception;

/**
 * Stand-in for the platform's HiException: a checked exception with an error code that its
 * message shows.
 */
public class HiException extends Exception {

	public HiException(String code, String msg) {
		super("[" + code + "] " + msg);
	}

	public HiException(String code, String msg, Throwable cause) {
		super("[" + code + "] " + msg, cause);
	}

	public HiException(Throwable cause) {
		super(cause);
	}
}
