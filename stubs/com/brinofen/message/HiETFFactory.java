package com.brinofen.message;

/**
 * Stand-in for the platform's HiETFFactory.
 */
public class HiETFFactory {

	public static HiETF createETF() {
		return new HiETF("ROOT");
	}
}
