/*
 * Checks a signed login request and redirects the browser. doPost Base32-decodes the reqDat
 * parameter, splits it on 0x01 into opKey and an MD5 signature, and verifies the signature with
 * HiMD5Util against the key field. The caller's address and user agent must then match the ip and
 * agent attributes kept in the servlet context, whose id attribute is passed on in the redirect
 * together with opKey.
 */
package com.brinofen.web.servlet;

import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class BSFLogin   extends HttpServlet {

	/**
	 * Secret appended to opKey before hashing, so the sender must hash with the same value.
	 */
	private static String key = "SIGN_KEY_PLACEHOLDER";
	private Logger log = HiLog.getLogger("SYS.trc");

	private String svrName = "OCMMPUB1";
	private String txnCod = "0023000";

	/**
	 * GET requests follow the same path as POST.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	@SuppressWarnings("deprecation")
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

			String reqData = request.getParameter("reqDat");
			log.info("BSFLogin-reqData-----["+reqData+"]");
			
			String plainData = new String(Base32.decode(StringUtils.defaultString(reqData)));
			char spl = 0x01;// split
			// StringUtils.split drops empty tokens, so tmp holds only non-empty fields and may be
			// empty; the length checks below guard that.
			String[] tmp = StringUtils.split(plainData, spl);

			String opKey = tmp.length > 0 ? tmp[0] : "";
			String md5 = tmp.length > 1 ? tmp[1] : null;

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

				// equalsIgnoreCase treats two nulls as equal. When either value differs, the
				// method returns with no redirect and no body.
				if (StringUtils.equalsIgnoreCase(ip, sip)
						&& StringUtils.equalsIgnoreCase(agent, sagent)) {
					response.sendRedirect("https://203.0.113.10:8280/ubui/index.html?name="+id+"&key="+opKey);
				} 
			}else{
				response.getOutputStream().write("ERROR".getBytes());
			}
			
	}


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
