/*
 * Unpacks an incoming bank frame, the reverse of HiICBCAfterProcess. process skips the four-byte
 * length and reads a 19-byte head: BK_APP_CD is 2 bytes, BK_TERM_ID 12 and BK_TXN_CD 5. It
 * DES-decrypts the bytes between the head and the three-byte end with the key from the BK_HEX_KEY
 * head item, then trims the text and rewrites the PINKEY and TKEY values with changeKey. Finally
 * it stores the head items and the new body on the message.
 */
package com.brinofen.sxpay.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.sxpay.utils.DesUtil;
import com.brinofen.sxpay.utils.HiICBCSwitchKey;
import com.brinofen.util.HiByteBuffer;

/**
 * 
 * 报文接收工商银行后预处理 ##1 分解对应的MegHead PLAIN ##2 解密报文包体，去掉空格，
 * ##3 转换包体中的PINKEY、TKEY
 * 
 */

public class HiICBCPreProcess implements IHandler, IServerInitListener {
	final Logger log = (Logger) HiContext.getCurrentContext().getProperty(
			"SVR.log");

	public void process(HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HiByteBuffer plainBytestmp = (HiByteBuffer) msg.getBody();
		// subbyte and substr take an offset and a length here, so this drops the four leading
		// length bytes and keeps the rest.
		HiByteBuffer plainBytes = new HiByteBuffer(plainBytestmp.subbyte(4,plainBytestmp.length()-4));
		// ##1 分解对应的MegHead PLAIN
		String appCd = plainBytes.substr(0,2);
		String termId = plainBytes.substr(2,12);
		String txnCd = plainBytes.substr(14,5);

		if (log.isInfoEnabled()) {
			log.info("HiICBCPreProcess appCd[" + appCd
					+ "]");
			log.info("HiICBCPreProcess termId["
					+ termId + "]");
			log.info("HiICBCPreProcess txnCd[" + txnCd
					+ "]");
		}

		// ##2 解密报文包体，去掉空格，

		// 判断是否为正确的的EEE结尾码
		// msgEnd="EEE"
		String msgEndStr = plainBytes.substr(plainBytes.length()-3,3);
		HiICBCConst.msgEnd.equals(msgEndStr);
		// The ciphertext runs from offset 19 to just before the last three bytes, so a 38-byte
		// frame body gives bytes 19 to 34, which is 16 bytes.
		byte[] xmlByte =plainBytes.subbyte(19, plainBytes.length()-3-19);
		String desKey = msg.getHeadItem(HiICBCConst.txnKeyStr);
		// The key is read from the head of this incoming message, the same head item that the
		// outbound handler uses.
		byte[] xmlByteDecrypted = Decrypt(xmlByte, desKey);
		// ##3 转换包体中的PINKEY、TKEY
		String xmlStringAfterSwitchKey = switchKey(new String(xmlByteDecrypted)
				.trim());

		if (log.isInfoEnabled()) {
			log.info("xmlByteDecrypted xmlStr["
					+ new String(xmlByteDecrypted).trim() + "]");
			log.info("HiICBCAfterProcess xmlStringAfterSwitckKey["
					+ xmlStringAfterSwitchKey + "]");
		}
		msg.setHeadItem(HiICBCConst.appCdStr, appCd);
		msg.setHeadItem(HiICBCConst.termIdStr, termId);
		msg.setHeadItem(HiICBCConst.txnCdStr, txnCd);
		msg.setBody(new HiByteBuffer(xmlStringAfterSwitchKey.getBytes()));

	}

	public void serverInit(ServerEvent event) throws HiException {
	}

	byte[] Decrypt(byte[] input, String keyHex) throws HiException {
		try {

			keyHex = HiICBCSwitchKey.changeKey(keyHex);

			DesUtil des = new DesUtil(keyHex);
			return des.decode(input);
		} catch (Exception e) {
			throw new HiException(e);
		}
	}

	// <PINKEY>A123123AA123123A</PINKEY> <TKEY>5006666550066665</TKEY>
	static String switchKey(String xmlStr) {
		// Only the first PINKEY pair and the first TKEY pair are rewritten. Each is located by its
		// closing tag, and the text between the end of the opening tag and that closing tag is
		// replaced with changeKey's result. A missing closing tag leaves that key untouched.
		String p1 = "<PINKEY>";
		String p2 = "</PINKEY>";
		String t1 = "<TKEY>";
		String t2 = "</TKEY>";

		StringBuffer sb = new StringBuffer(xmlStr);

		int idxP2 = sb.indexOf(p2);
		if (idxP2 > -1) {
			int idxP1 = sb.indexOf(p1) + p1.length();

			String pinkey = sb.substring(idxP1, idxP2);
			sb.replace(idxP1, idxP2, HiICBCSwitchKey.changeKey(pinkey));
		}
		int idxT2 = sb.indexOf(t2);
		if (idxT2 > -1) {
			int idxT1 = sb.indexOf(t1) + t1.length();
			String tkey = sb.substring(idxT1, idxT2);
			sb.replace(idxT1, idxT2, HiICBCSwitchKey.changeKey(tkey));
		}
		return sb.toString();

	}

	public static void main(String[] args) {
		String testString = "<?xml version=\"1.0\"  encoding=\"GBK\" ?><COMM><PUB><TERMID>210219990001</TERMID><TERMTYPE>1</TERMTYPE><IP>203.0.113.10</IP><ZONENO>2102</ZONENO><BRNO>1999</BRNO><TRXTIME>160715</TRXTIME><TRXDATE>2011-05-26</TRXDATE></PUB><IN><TRXCODE>83390</TRXCODE><PINKEY>A123123AA123123A</PINKEY><TKEY>5006666550066665</TKEY><TRXNO>000001</TRXNO></IN></COMM>  ";
		System.out.println(switchKey(testString));
	}

}
