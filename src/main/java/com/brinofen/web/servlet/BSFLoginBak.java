/*
 * Checks a signed login request the same way as BSFLogin, but confirms it with a backend call
 * instead of redirecting with the key. After the signature check and the ip and agent match, it
 * sends the context id as UID in a PLTIN0 message through HiRouterOut.syncProcess. It then
 * redirects to middle.jsp or error.jsp depending on the returned message code.
 */
package com.brinofen.web.servlet;

import com.brinofen.dispatcher.HiRouterOut;
import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class BSFLoginBak extends HttpServlet {

	private static String key = "SIGN_KEY_PLACEHOLDER";
	private Logger log = HiLog.getLogger("SYS.trc");

	/**
	 * Server name and transaction code handed to buildMessage for the backend call.
	 */
	private String svrName = "OCMMPUB1";
	private String txnCod = "0023000";

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	@SuppressWarnings("deprecation")
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

			String reqData = request.getParameter("reqDat");
			String plainData = new String(Base32.decode(StringUtils.defaultString(reqData)));
			char spl = 0x01;// split
			// Empty fields are dropped by split, so a missing signature leaves md5 null and verify
			// fails unless the computed sign is null too.
			String[] tmp = StringUtils.split(plainData, spl);

			String opKey = tmp.length > 0 ? tmp[0] : "";
			String md5 = tmp.length > 1 ? tmp[1] : null;
			log.info("reqData=[" + reqData + "]");
			if (HiMD5Util.verify(opKey, md5, key)) {
				// 1.check ip
				String sip = request.getRemoteAddr();
				String sagent = request.getHeader("user-agent");
				ServletContext application = this.getServletContext();

				String ip = (String) application.getAttribute("ip");
				String agent = (String) application
						.getAttribute("agent");
				String id = (String) application.getAttribute("id");
				log.info("id=[" + id + "]");
				log.info("ip=[" + ip + "] sip=[" + sip + "]");
				log.info("agent=[" + agent + "] sagent=[" + sagent + "]");

				// Both comparisons accept two nulls; a mismatch ends the request without any
				// response body.
				if (StringUtils.equalsIgnoreCase(ip, sip)
						&& StringUtils.equalsIgnoreCase(agent, sagent)) {
					HiMessage msg = buildMessage(svrName, txnCod);

					HiETF requestEtf = HiETFFactory.createETF();

					requestEtf.setChildValue("UID", id);
					log.info("ETF=[" + requestEtf + "]");
					msg.setBody(requestEtf);
					// The HttpSession object itself is carried as a head item alongside the body.
					msg.addHeadItem("_WEB_SESSION", request.getSession());
					try {
						// A new context holding msg is made the current one before routing;
						// syncProcess returns the reply, which replaces msg.
						HiMessageContext ctx = new HiMessageContext();
						ctx.setCurrentMsg(msg);
						HiMessageContext.setCurrentContext(ctx);
						msg = HiRouterOut.syncProcess(msg);
					} catch (HiException e) {
						e.printStackTrace();
						throw new ServletException(e);
					}

					HiETF rspetf = msg.getETFBody();
					String rsp = rspetf.toString();
					log.info(rsp);

					String msgCd = rspetf.getGrandChildValue("GWA.MSG_CD");
					log.info(msgCd);
					// Success means characters 3 to 7 of MSG_CD read 00000, for example ABC00000;
					// a code shorter than 8 characters makes substring throw.
					if (msgCd != null
							&& msgCd.substring(3, 8).equalsIgnoreCase("00000")) {
						response.sendRedirect("/cts/jsp/pubmng/middle.jsp");
					} else {
						response.sendRedirect("/error.jsp");
					}
				} 

			}else{
				response.getOutputStream().write("ERROR".getBytes());
			}
			
	}


	/**
	 * Sets SCH to rq, STM to the current time in milliseconds, STC to the service, SDT to the
	 * server name and ECT to text/etf; the caller adds the body.
	 */
	private HiMessage buildMessage(String serverName, String service) {
		HiMessage msg = new HiMessage(serverName, "PLTIN0");

		msg.setHeadItem("SCH", "rq");
		msg.setHeadItem("STM", new Long(System.currentTimeMillis()));
		msg.setHeadItem("STC", service);
		msg.setHeadItem("SDT", serverName);
		msg.setHeadItem("ECT", "text/etf");

		return msg;
	}
}
