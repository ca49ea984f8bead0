/*
 * Starts the web application in an embedded Jetty on a free port and calls the BSFLogin and
 * BSFLoginBak servlets with a reqDat query parameter, along with direct checks of HiMD5Util. A
 * handler that HiRouterOut holds under OCMMPUB1 records the STC head item and the UID node it
 * receives. It answers with whatever message code msgCd holds, so a test sets msgCd before it
 * calls.
 */
package com.brinofen.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brinofen.dispatcher.HiRouterOut;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest {
	/**
	 * Valid requests are signed with this key, and a signature made with another key gets ERROR.
	 */
	private static final String KEY = "SIGN_KEY_PLACEHOLDER";
	/**
	 * The login servlet redirects only callers with this agent, and with curl it answers an empty
	 * 200.
	 */
	private static final String AGENT = "BSF-Client/1.0";
	private static Server jetty;
	/**
	 * Static because the handler lambda writes them and the tests read them.
	 */
	private static String received;
	private static String msgCd;

	@BeforeClass
	public static void start() throws Exception {
		jetty = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Parent-first class loading makes the webapp use the test classpath's HiRouterOut, the
		// one the handler is registered with.
		webapp.setParentLoaderPriority(true);
		jetty.setHandler(webapp);
		jetty.start();
		HiRouterOut.register("OCMMPUB1", ctx -> {
			HiMessage msg = ctx.getCurrentMsg();
			received = msg.getHeadItem("STC") + " " + msg.getETFBody().getGrandChildValue("UID");
			HiETF answer = HiETFFactory.createETF();
			answer.setGrandChildNode("GWA.MSG_CD", msgCd);
			msg.setBody(answer);
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
	}

	/**
	 * The plain text is the operator key, a char 1 separator and the MD5 signature, then
	 * Base32-encoded.
	 */
	private static String reqDat(String opKey, String md5) {
		byte[] plain = (opKey + (char) 1 + md5).getBytes(StandardCharsets.UTF_8);
		return new org.apache.commons.codec.binary.Base32().encodeToString(plain);
	}

	private static HttpURLConnection call(String servlet, String reqDat, String agent) throws Exception {
		int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
		// URLEncoder escapes the = padding that Base32 output can end with.
		URL url = new URL("http://127.0.0.1:" + port + "/" + servlet + "?reqDat=" + URLEncoder.encode(reqDat, "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Redirects are not followed, so the 302 status and its Location header stay readable.
		conn.setInstanceFollowRedirects(false);
		conn.setRequestProperty("User-Agent", agent);
		return conn;
	}

	private static String body(HttpURLConnection conn) throws Exception {
		return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void md5SignatureVerifiesOnlyWithItsKey() {
		// md5 gives lowercase hex, yet verify accepts the uppercase form, so its comparison
		// ignores case.
		assertEquals("96e79218965eb72c92a549dd5a330112", HiMD5Util.md5("111111"));
		String md5 = HiMD5Util.sign("op01", "k1");
		assertTrue(HiMD5Util.verify("op01", md5.toUpperCase(), "k1"));
		assertFalse(HiMD5Util.verify("op01", md5, "k2"));
		assertFalse(HiMD5Util.verify("op02", md5, "k1"));
	}

	@Test
	public void loginRedirectsASignedCallerOnly() throws Exception {
		String signed = reqDat("op01", HiMD5Util.sign("op01", KEY));
		HttpURLConnection conn = call("BSFLogin", signed, AGENT);
		assertEquals(302, conn.getResponseCode());
		// The redirect carries name=admin and the operator key from reqDat.
		assertTrue(conn.getHeaderField("Location").endsWith("/ubui/index.html?name=admin&key=op01"));
		conn = call("BSFLogin", signed, AGENT);
		// The header is set before getResponseCode connects, and the redirect shows that
		// X-Forwarded-For does not change the outcome.
		conn.setRequestProperty("X-Forwarded-For", "192.0.2.1");
		assertEquals(302, conn.getResponseCode());
		assertEquals("ERROR", body(call("BSFLogin", reqDat("op01", HiMD5Util.sign("op01", "other")), AGENT)));
		conn = call("BSFLogin", signed, "curl/8.0");
		// Another user agent gets status 200 with an empty body rather than a redirect.
		assertEquals(200, conn.getResponseCode());
		assertEquals("", body(conn));
	}

	@Test
	public void loginBakRedirectsByTheServersAnswer() throws Exception {
		String signed = reqDat("op01", HiMD5Util.sign("op01", KEY));
		// The handler reads msgCd at call time, so the answer code must be set first.
		msgCd = "PUB00000";
		HttpURLConnection conn = call("BSFLoginBak", signed, AGENT);
		assertEquals(302, conn.getResponseCode());
		assertTrue(conn.getHeaderField("Location").endsWith("/cts/jsp/pubmng/middle.jsp"));
		// The server got STC 0023000 and UID admin, whatever the operator key was.
		assertEquals("0023000 admin", received);
		msgCd = "PUB10001";
		conn = call("BSFLoginBak", signed, AGENT);
		// Any code other than PUB00000, here PUB10001, redirects to the error page.
		assertTrue(conn.getHeaderField("Location").endsWith("/error.jsp"));
		// A signature that does not verify gets the text ERROR rather than a redirect.
		assertEquals("ERROR", body(call("BSFLoginBak", reqDat("op01", "0"), AGENT)));
	}
}
