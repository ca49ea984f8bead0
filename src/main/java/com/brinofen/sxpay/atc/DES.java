/*
 * Encrypts or decrypts one argument string with DES and stores the result in the message body. The
 * key argument is first passed through HiICBCSwitchKey.changeKey and the result is given to
 * DesUtil. Flag E encodes the text's default-charset bytes and writes them as hex, and Flag D
 * decodes Data and writes the trimmed text.
 */
package com.brinofen.sxpay.atc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;
import com.brinofen.sxpay.utils.DesUtil;
import com.brinofen.sxpay.utils.HiICBCSwitchKey;

public class DES {
	public int execute(HiATLParam args, HiMessageContext ctx)
			throws HiException {
		HiETF root = ctx.getCurrentMsg().getETFBody();
		String flag = HiArgUtils.getStringNotNull(args, "Flag");
		String data = HiArgUtils.getStringNotNull(args, "Data");
		String keyHex = HiArgUtils.getStringNotNull(args, "KeyHex");
		String destNode = HiArgUtils.getStringNotNull(args, "DestNode");
		String desData = null;
		try {
			DesUtil des = new DesUtil(HiICBCSwitchKey.changeKey(keyHex));
			if ("E".equalsIgnoreCase(flag)) {
				desData = DesUtil.byte2hex(des.encode(data.getBytes()));
			} else if ("D".equalsIgnoreCase(flag)) {
				desData = new String(des.decode(data)).trim();
			} else {
				// This is thrown inside the try, so the catch below wraps it again in a new
				// HiException.
				throw new HiException("SXP00001","加密标志错误!");
			}
			root.setGrandChildNode(destNode, desData);
		} catch (Exception e) {
			e.printStackTrace();
			throw new HiException(e);
		}
		return 0;
	}
}
