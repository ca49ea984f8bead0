/*
 * Moves a PIN block from one DES key to another. It decrypts PinkBlock under DKeyHex, re-encrypts
 * the recovered text under EKeyHex and writes the hex result to DestNode.
 */
package com.brinofen.sxpay.atc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;
import com.brinofen.sxpay.utils.DesUtil;
import com.brinofen.sxpay.utils.HiICBCSwitchKey;

public class SwitchPin {
	public int execute(HiATLParam args, HiMessageContext ctx)
			throws HiException {
		HiETF root = ctx.getCurrentMsg().getETFBody();
		String data = HiArgUtils.getStringNotNull(args, "PinkBlock");
		String dkeyHex = HiArgUtils.getStringNotNull(args, "DKeyHex");
		String ekeyHex = HiArgUtils.getStringNotNull(args, "EKeyHex");
		String destNode = HiArgUtils.getStringNotNull(args, "DestNode");
		String desData = null;
		try {
			DesUtil ddes = new DesUtil(HiICBCSwitchKey.changeKey(dkeyHex));
			// The text is trimmed and then every F character is dropped, so a decoded
			// 123456FFFFFFFFFF becomes 123456 before it is encrypted again.
			desData = new String(ddes.decode(data)).trim()
					.replaceAll("F", "");
			DesUtil edes = new DesUtil(HiICBCSwitchKey.changeKey(ekeyHex));
			// What is encrypted here is the stripped text, not the padded block that was
			// decrypted.
			desData = DesUtil.byte2hex(edes.encode(desData.getBytes()));
			root.setGrandChildNode(destNode, desData);
		} catch (Exception e) {
			e.printStackTrace();
			throw new HiException(e);
		}
		return 0;
	}
}
