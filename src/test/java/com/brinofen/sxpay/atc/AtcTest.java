/*
 * Runs the atomic components DES, SwitchPin, GetRandom and HiBaseAtc through execute with
 * name/value arguments, and reads their results from the ETF body that each built context shares.
 * Before any test, an in-memory H2 database named by hi.db.url is filled with a message-code row
 * and a weighted rule table. JUnit makes a new instance for each test, so etf and server start
 * empty each time, while the database lasts across all tests.
 */
package com.brinofen.sxpay.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.sxpay.utils.DesUtil;
import com.brinofen.sxpay.utils.HiICBCSwitchKey;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

public class AtcTest {
	private static final String KEY = "0123456789ABCDEF";
	private final HiContext server = new HiContext();
	private final HiETF etf = HiETFFactory.createETF();

	@BeforeClass
	public static void database() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
		// components that connect through hi.db.url find these tables.
		System.setProperty("hi.db.url", "jdbc:h2:mem:atc;DB_CLOSE_DELAY=-1");
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:atc;DB_CLOSE_DELAY=-1");
				Statement st = conn.createStatement()) {
			st.execute("RUNSCRIPT FROM 'classpath:/db/PUBTMSGINF.sql'");
			// These values come back as CPSCOD, RSP_INF, MSG_INF and MSG_DESC when HiBaseAtc looks
			// up PUB00000 on channel WEB.
			st.execute("INSERT INTO PUBTMSGINF VALUES ('PUB00000', 'WEB', '000000', 'OK', 'Success', 'Done')");
			st.execute("CREATE TABLE RULE (ID VARCHAR(8), WEIGHT INT, RUL_LVL INT, RUL_NO VARCHAR(8))");
			// A and B share level 2 with weight 1, and C sits at level 1 with weight 1000. A pick
			// that ignored levels would return C about 1000 times in 1002.
			st.execute("INSERT INTO RULE VALUES ('A', 1, 2, 'R1'), ('B', 1, 2, 'R2'), ('C', 1000, 1, 'R3')");
		}
	}

	/**
	 * Each call wraps the same etf in a new message, so whatever a component writes lands where
	 * the assertions read.
	 */
	private HiMessageContext context() {
		HiMessage msg = new HiMessage("TEST", "PLTIN0");
		msg.setBody(etf);
		HiMessageContext ctx = new HiMessageContext(server);
		ctx.setCurrentMsg(msg);
		return ctx;
	}

	/**
	 * Arguments alternate name then value, and an odd count makes pairs[i + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static HiATLParam args(String... pairs) {
		HiATLParam args = new HiATLParam();
		for (int i = 0; i < pairs.length; i += 2)
			args.put(pairs[i], pairs[i + 1]);
		return args;
	}

	@Test
	public void desEncryptsAndDecryptsAndRefusesOtherFlags() throws Exception {
		new DES().execute(args("Flag", "E", "Data", "HELLO-PAY", "KeyHex", KEY, "DestNode", "OUT.E"), context());
		String cipher = etf.getGrandChildValue("OUT.E");
		// The 9 bytes of HELLO-PAY fill two 8-byte blocks, which give 32 hex digits.
		assertEquals(32, cipher.length());
		new DES().execute(args("Flag", "D", "Data", cipher, "KeyHex", KEY, "DestNode", "OUT.D"), context());
		// An exact match shows that decryption removes the zero fill.
		assertEquals("HELLO-PAY", etf.getGrandChildValue("OUT.D"));
		try {
			new DES().execute(args("Flag", "X", "Data", cipher, "KeyHex", KEY, "DestNode", "OUT.X"), context());
			fail();
		} catch (HiException e) {
			// A flag other than E or D, here X, fails with code SXP00001.
			assertTrue(e.getMessage().contains("SXP00001"));
		}
	}

	@Test
	public void switchPinGivesTheBlockUnderTheNewKey() throws Exception {
		// Builds the expected input block: 1234FFFFFFFF encrypted under the switched form of KEY.
		String block = DesUtil.byte2hex(new DesUtil(HiICBCSwitchKey.changeKey(KEY)).encode("1234FFFFFFFF".getBytes()));
		new SwitchPin().execute(args("PinkBlock", block, "DKeyHex", KEY, "EKeyHex", "1111111122222222", "DestNode", "PIN"), context());
		DesUtil newKey = new DesUtil(HiICBCSwitchKey.changeKey("1111111122222222"));
		// trim drops the trailing zero bytes left by the DES zero fill, and only the digits 1234
		// are expected back.
		assertEquals("1234", new String(newKey.decode(etf.getGrandChildValue("PIN"))).trim());
	}

	@Test
	public void getRandomPicksOnlyRowsOfTheFirstLevel() throws Exception {
		// Ordering by level descending puts the level-2 rows A and B first.
		server.setProperty("SQL.RUL", "SELECT ID, WEIGHT, RUL_LVL, RUL_NO FROM RULE ORDER BY RUL_LVL DESC");
		// If levels were ignored, the chance of never drawing C in 20 tries would be (2/1002)^20,
		// so repeating the draw shows the level rule.
		for (int i = 0; i < 20; i++) {
			new GetRandom().execute(args("DestName", "RUL_ID", "SqlCmd", "RUL"), context());
			// The chosen row's columns become nodes too, while the ID goes to the node that
			// DestName names.
			assertEquals("2", etf.getGrandChildValue("RUL_LVL"));
			assertTrue(etf.getGrandChildValue("RUL_ID").matches("A|B"));
		}
		server.setProperty("SQL.NONE", "SELECT ID, WEIGHT, RUL_LVL, RUL_NO FROM RULE WHERE ID = 'Z'");
		try {
			// A query that returns no rows makes GetRandom fail with code 220026.
			new GetRandom().execute(args("DestName", "RUL_ID", "SqlCmd", "NONE"), context());
			fail();
		} catch (HiException e) {
			assertTrue(e.getMessage().contains("220026"));
		}
	}

	@Test
	public void baseAtcMapsTheMessageCode() throws Exception {
		// With no GWA.MSG_CD in the body, HiBaseAtc returns -1.
		assertEquals(-1, new HiBaseAtc().execute(args(), context()));
		etf.setGrandChildNode("GWA.MSG_CD", "PUB00001");
		etf.setGrandChildNode("GWA.BUS_CNL", "WEB");
		// A code that has no PUBTMSGINF row for the channel returns 2.
		assertEquals(2, new HiBaseAtc().execute(args(), context()));
		etf.setGrandChildNode("GWA.MSG_CD", "PUB00000");
		// A known code returns 0 and copies the row's texts into the body.
		assertEquals(0, new HiBaseAtc().execute(args(), context()));
		assertEquals("Success", etf.getGrandChildValue("GWA.MSG_INF"));
		assertEquals("Done", etf.getGrandChildValue("GWA.MSG_DESC"));
		assertEquals("OK", etf.getGrandChildValue("RSP_INF"));
		assertEquals("000000", etf.getGrandChildValue("CPSCOD"));
	}
}
