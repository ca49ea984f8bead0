/*
 * Frames an outgoing message body for the bank link. process pads the body with spaces to a
 * multiple of 8 bytes and DES-encrypts it with the key from the BK_HEX_KEY head item. It then
 * wraps the result as head + ciphertext + EEE and prefixes a four-digit decimal length. The head
 * is the BK_APP_CD, BK_TERM_ID and BK_TXN_CD head items joined in that order.
 */
package com.brinofen.sxpay.handler;

import com.brinofen.common.util.HiByteUtil;
import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.sxpay.utils.ByteUtil;
import com.brinofen.sxpay.utils.DesUtil;
import com.brinofen.sxpay.utils.HiICBCSwitchKey;
import com.brinofen.util.HiByteBuffer;

import org.apache.commons.lang.ArrayUtils;

/**
 * 
 * 报文发送工商银行前预处理 1 MsgHead=BK_APP_CD + BK_TERM_ID + BK_TXN_CD，
 * MsgEND(终结符为"EEE") 2 包体补空格凑足8的倍数，DES加密 3 MsgHead+包体密文+MsgEND
 * 4 在报文前面组装报文长度Head_Len+MsgHead+包体+MsgEND(Head_Len 4 (实际长度,不足4前补0))
 * 
 */

public class HiICBCAfterProcess implements IHandler, IServerInitListener {

	/**
	 * The field is static, so setting it through any instance changes the value that every
	 * instance sees.
	 */
	public static String tmpKey;

	public String getTmpKey() {
		return tmpKey;
	}

	/**
	 * 
	 * @param tmpKey 临时交易密钥
	 */
	public void setTmpKey(String tmpKey) {
		HiICBCAfterProcess.tmpKey = tmpKey;
	}

	/**
	 * The logger is fetched from the current HiContext once, when the handler is constructed, not
	 * for each message.
	 */
	final Logger log = (Logger) HiContext.getCurrentContext().getProperty(
			"SVR.log");

	public void process(HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();

		if (log.isInfoEnabled()) {
			log.info("HiICBCAfterProcess getBody["
					+ msg.getBody() + "]");
		}

		// ##2 包体补空格凑足8的倍数，DES加密
		HiByteBuffer plainBytes = (HiByteBuffer) msg.getBody();
		byte[] xmlByte = plainBytes.getBytes();
		byte[] xmlByteAdded = addByte(xmlByte);
		if (log.isInfoEnabled()) {
			log.info("HiICBCAfterProcess XML包体["
					+ new String(xmlByteAdded) + "]");
		}
		// The key string comes from the message head and is converted by changeKey inside Encrypt
		// before DES uses it.
		String desKey = msg.getHeadItem(HiICBCConst.txnKeyStr);
		byte[] xmlByteEncrypted = Encrypt(xmlByteAdded, desKey);
		if (log.isInfoEnabled()) {
			log.info("HiICBCAfterProcess XML包体加密后["
					+ ByteUtil.byte2hex(xmlByteEncrypted) + "]");
		}
		// ##3 MsgHead+包体密文+MsgEND
		byte[] withHead = ArrayUtils.addAll(getMsgHead(msg),
				xmlByteEncrypted);
		if (log.isInfoEnabled()) {
			log.info("HiICBCAfterProcess add MsgHead["
					+ new String(getMsgHead(msg)) + "]");
		}
		byte[] bnkMsgBagtemp = ArrayUtils.addAll(withHead,
				getMsgEnd());

		// ##4 在报文前面组装报文长度Head_Len+MsgHead+包体+MsgEND(Head_Len 4 (实际长度,不足4前补0))
		int headLen = bnkMsgBagtemp.length;
		// The length is zero-padded to four digits by keeping the last four characters, so 123
		// becomes 0000123 and then 0123. It counts the head, the ciphertext and EEE but not these
		// four bytes, and a length above 9999 keeps only its last four digits.
		String headLenstr = "0000" + headLen;
		headLenstr = headLenstr.substring(headLenstr.length() - 4);
		byte[] bnkMsgBag = ArrayUtils.addAll(headLenstr.getBytes(),
				bnkMsgBagtemp);
		msg.setBody(new HiByteBuffer(bnkMsgBag));
		if (log.isInfoEnabled()) {
			log.info("HiICBCAfterProcess xmlStr["
					+ new String(xmlByte) + "]");
			log.info("HiICBCAfterProcess xmlByte["
					+ HiByteUtil.byteArrayToHex(xmlByte) + "]");
			log.info("HiICBCAfterProcess xmlByteAdded["
					+ HiByteUtil.byteArrayToHex(xmlByteAdded) + "]");
			log.info("HiICBCAfterProcess xmlByteEncrypted["
					+ HiByteUtil.byteArrayToHex(xmlByteEncrypted) + "]");
			log.info("HiICBCAfterProcess headLenstr["
					+ headLenstr + "]");
			log.info("HiICBCAfterProcess bnkMsgBag["
					+ HiByteUtil.byteArrayToHex(bnkMsgBag)
					+ "]");
		}
	}

	public void serverInit(ServerEvent event) throws HiException {

	}

	/**
	 * 获取报文头
	 * 
	 * @param msg
	 * @return
	 */
	byte[] getMsgHead(HiMessage msg) {
		String appCd = msg.getHeadItem(HiICBCConst.appCdStr);
		// A missing head item is only logged, and the concatenation below then puts the text null
		// in its place.
		if (appCd == null || (appCd.length() == 0)) {
			if (log.isInfoEnabled()) {
				log.info("HiICBCAfterProcess [" + HiICBCConst.appCdStr
						+ "] is not set.");
			}
		}
		String termId = msg.getHeadItem(HiICBCConst.termIdStr);
		if (termId == null || (termId.length() == 0)) {
			if (log.isInfoEnabled()) {
				log.info("HiICBCAfterProcess [" + HiICBCConst.termIdStr
						+ "] is not set.");
			}
		}
		String txnCd = msg.getHeadItem(HiICBCConst.txnCdStr);
		if (txnCd == null || (txnCd.length() == 0)) {
			if (log.isInfoEnabled()) {
				log.info("HiICBCAfterProcess [" + HiICBCConst.txnCdStr
						+ "] is not set.");
			}
		}
		// The items are joined as they are, with no padding, while HiICBCPreProcess reads them
		// back at widths 2, 12 and 5.
		return (appCd + termId + txnCd).getBytes();
	}

	/**
	 * 加密
	 * 
	 * @param arrB
	 * @param keyHex
	 * @return
	 * @throws HiException
	 */
	byte[] Encrypt(byte[] arrB, String keyHex) throws HiException {
		try {

			keyHex = HiICBCSwitchKey.changeKey(keyHex);

			DesUtil des = new DesUtil(keyHex);
			return des.encode(arrB);
		} catch (Exception e) {
			throw new HiException(e);
		}
	}

	/**
	 * 获取报文尾
	 * 
	 * @return
	 */
	byte[] getMsgEnd() {
		return HiICBCConst.msgEnd.getBytes();
	}

	// 要加密的信息一定要是8的倍数
	byte[] addByte(byte[] src) {
		// This is the number of spaces to add. A 13-byte body gives (8 - 5) % 8 = 3, for 16 bytes,
		// and a 16-byte body gives 0 and is returned unchanged.
		int addLen = (8 - src.length % 8) % 8;
		if (addLen == 0) {
			return src;
		}
		byte[] addBytes = new byte[addLen];
		for (int i = 0; i < addBytes.length; i++)
			addBytes[i] = 0x20;
		return ArrayUtils.addAll(src, addBytes);

	}
}
