/*
 * Holds the head item names and the frame terminator shared, package-private, by the outbound and
 * inbound framing handlers.
 */
package com.brinofen.sxpay.handler;

public class HiICBCConst {
	//e.g:EEE
	final static String msgEnd = "EEE";
	final static String appCdStr = "BK_APP_CD";
	final static String termIdStr = "BK_TERM_ID";
	final static String txnCdStr = "BK_TXN_CD";
	final static String txnKeyStr = "BK_HEX_KEY";	
}
