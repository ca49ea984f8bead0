/*
 * Maps a message code and business channel to a configured response with one bound query on
 * PUBTMSGINF. It returns -1 when GWA.MSG_CD or GWA.BUS_CNL is empty and 2 when no row matches.
 * Otherwise it copies the first row's texts into the body, overwrites CPSCOD with its RSP_CD and
 * returns 0.
 */
package com.brinofen.sxpay.atc;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HiBaseAtc {

	public int execute(HiATLParam args, HiMessageContext ctx)
			throws HiException {

		HiMessage mess = ctx.getCurrentMsg();
		HiETF root = mess.getETFBody();
		Logger log = HiLog.getLogger(mess);

		// 分配直接返回码

		String msg_cd = root.getGrandChildValue("GWA.MSG_CD");
		if (StringUtils.isEmpty(msg_cd)) {
			if (log.isInfoEnabled()) {
				log.info("GWA.MSG_CD is not exists!");
			}
			return -1;
		}
		String bus_cnl = root.getGrandChildValue("GWA.BUS_CNL");
		if (StringUtils.isEmpty(bus_cnl)) {
			if (log.isInfoEnabled()) {
				log.info("GWA.BUS_CNL is not exists!");
			}
			return -1;
		}
		String query_msg = "select RSP_CD,RSP_INF,MSG_INF,MSG_DESC from PUBTMSGINF where MSG_CD=? and BUS_CNL=?";

		List queryRs_msg = ctx.getDataBaseUtil().execQueryBind(query_msg,
				new String[] { msg_cd, bus_cnl });
		if (queryRs_msg == null || queryRs_msg.isEmpty()) {
			if (log.isInfoEnabled()) {
				log.info("["+query_msg+"]["+msg_cd+"]["+bus_cnl+"] no record found.");
			}
			return 2;

		}

		// Only the first matching row is used, and any further rows for the same code and channel
		// are ignored.
		Map queryRec = (Map) queryRs_msg.get(0);
		String RSP_CD = (String) queryRec.get("RSP_CD");
		String RSP_INF = (String) queryRec.get("RSP_INF");
		String MSG_INF = (String) queryRec.get("MSG_INF");
		String MSG_DESC = (String) queryRec.get("MSG_DESC");
		// MSG_INF and MSG_DESC go under GWA, while RSP_INF is written at the top level of the
		// body.
		root.setGrandChildNode("GWA.MSG_INF", MSG_INF);
		root.setGrandChildNode("GWA.MSG_DESC", MSG_DESC);
		root.setGrandChildNode("RSP_INF", RSP_INF);

		// 强制更正返回码
		root.setGrandChildNode("CPSCOD", RSP_CD);
		return 0;
	}

}
