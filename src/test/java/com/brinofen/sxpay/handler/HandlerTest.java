/*
 * Tests the bank-side handlers and the connectors. HiICBCAfterProcess frames and encrypts an
 * outgoing body, and HiICBCPreProcess turns that frame back into XML and head items. Two
 * long-connection TCP connectors talk to a local peer that upper-cases what it gets. The health
 * listener answers on its port until it is destroyed. Every handler runs through process, which
 * builds a message with a byte body and the BK_HEX_KEY head item, while the peer fields tie
 * startPeer to exercise.
 */
package com.brinofen.sxpay.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.sxpay.utils.DesUtil;
import com.brinofen.sxpay.utils.HiICBCSwitchKey;
import com.brinofen.util.HiByteBuffer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;

public class HandlerTest {
	private static final String KEY = "0123456789ABCDEF";
	private static final String XML = "<COMM><PINKEY>A123123AA123123A</PINKEY><TKEY>5006666550066665</TKEY></COMM>";
	private final HiContext server = new HiContext();
	private final ServerEvent event = new ServerEvent(HiLog.getLogger("SVR.trc"), server);

	@Before
	public void serverContext() {
		server.setProperty("SVR.name", "TEST");
		server.setProperty("SVR.log", event.getLog());
		// Registers the server context as this thread's current one, so handlers that look it up
		// find it.
		HiContext.setCurrentContext(server);
	}

	/**
	 * The head pairs alternate name and value and are set after BK_HEX_KEY, so a pair can replace
	 * it. The message is returned so the body and head items that the handler changed can be
	 * checked.
	 */
	private HiMessage process(IHandler handler, byte[] body, String... head) throws HiException {
		HiMessage msg = new HiMessage("TEST", "PLTIN0");
		msg.setHeadItem("BK_HEX_KEY", KEY);
		for (int i = 0; i < head.length; i += 2)
			msg.setHeadItem(head[i], head[i + 1]);
		msg.setBody(new HiByteBuffer(body));
		HiMessageContext ctx = new HiMessageContext(server);
		ctx.setCurrentMsg(msg);
		handler.process(ctx);
		return msg;
	}

	@Test
	public void bankFramingGoesThereAndBack() throws Exception {
		HiICBCAfterProcess after = new HiICBCAfterProcess();
		after.serverInit(event);
		HiMessage msg = process(after, XML.getBytes(), "BK_APP_CD", "01", "BK_TERM_ID", "210219990001",
				"BK_TXN_CD", "83390");
		HiByteBuffer framed = (HiByteBuffer) msg.getBody();
		// The first 4 characters give the decimal length of the rest. For example, 0123 means 123
		// bytes follow.
		assertEquals(String.format("%04d", framed.length() - 4), framed.substr(0, 4));
		// The 19 header characters are 2 for the app code, 12 for the terminal id and 5 for the
		// transaction code.
		assertEquals("0121021999000183390", framed.substr(4, 19));
		assertEquals("EEE", framed.substr(framed.length() - 3, 3));
		// The cipher runs from offset 23, after the 4-byte length and 19-byte header, and ends
		// before the 3-byte trailer, so its length is the total minus 26.
		byte[] cipher = framed.subbyte(23, framed.length() - 26);
		assertEquals(0, cipher.length % 8);
		// Decrypting under the switched key gives the XML, followed by fill that trims to nothing.
		String padded = new String(new DesUtil(HiICBCSwitchKey.changeKey(KEY)).decode(cipher));
		assertEquals(XML, padded.substring(0, XML.length()));
		assertEquals("", padded.substring(XML.length()).trim());

		HiICBCPreProcess pre = new HiICBCPreProcess();
		pre.serverInit(event);
		HiMessage reply = process(pre, framed.getBytes());
		// The pre-processor gives back the XML with both key values changed, and the three header
		// fields return as head items.
		assertEquals("<COMM><PINKEY>A321321AA321321A</PINKEY><TKEY>5660606556606065</TKEY></COMM>",
				reply.getBody().toString());
		assertEquals("01", reply.getHeadItem("BK_APP_CD"));
		assertEquals("210219990001", reply.getHeadItem("BK_TERM_ID"));
		assertEquals("83390", reply.getHeadItem("BK_TXN_CD"));
	}

	/**
	 * Set by startPeer and closed or replaced by exercise and the tests; only one peer runs at a
	 * time.
	 */
	private ServerSocket peer;
	private Thread peerThread;

	// answers each connection once, in upper case, then closes it
	private int startPeer(int port) throws IOException {
		peer = new ServerSocket(port);
		// The loop ends once close makes isClosed true, and the accept that close interrupts
		// throws an IOException, which the empty catch absorbs.
		peerThread = new Thread(() -> {
			while (!peer.isClosed()) {
				try (Socket s = peer.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] len = new byte[4];
					in.readFully(len);
					// The 4-byte prefix is read as decimal text, so 0004 means four body bytes
					// follow.
					byte[] body = new byte[Integer.parseInt(new String(len))];
					in.readFully(body);
					OutputStream out = s.getOutputStream();
					// The prefix is echoed unchanged, which holds because upper-casing ASCII text
					// keeps its length.
					out.write(len);
					out.write(new String(body).toUpperCase().getBytes());
				} catch (IOException e) {
				}
			}
		});
		peerThread.start();
		// Port 0 makes the system pick a free port, and the port actually bound is returned.
		return peer.getLocalPort();
	}

	private String send(IHandler connector, String text) throws HiException {
		HiMessage msg = process(connector, text.getBytes());
		// A successful exchange must leave the SCH head item set to rp.
		assertEquals("rp", msg.getHeadItem("SCH"));
		return msg.getBody().toString();
	}

	/**
	 * Returns the HiException message of a send that must fail. fail() throws AssertionError,
	 * which this catch does not take, so an unexpected success still fails the test.
	 */
	private String failure(IHandler connector) {
		try {
			send(connector, "lost");
			fail();
		} catch (HiException e) {
			return e.getMessage();
		}
		return null;
	}

	// the peer closes each connection after its answer, stops listening, then listens again
	private void exercise(IHandler connector) throws Exception {
		assertEquals("PING", send(connector, "ping"));
		// The peer closed the first connection after answering, so sending on it fails with
		// 231205, and the next send succeeds on a new connection.
		assertTrue(failure(connector).contains("231205"));
		assertEquals("PONG", send(connector, "pong"));
		int port = peer.getLocalPort();
		peer.close();
		peerThread.join();
		// With the peer gone, the held connection first gives 231205, and then the new connect
		// attempt gives 231204.
		assertTrue(failure(connector).contains("231205"));
		assertTrue(failure(connector).contains("231204"));
		startPeer(port);
		// The send runs on its own thread against the restarted peer on the same port.
		FutureTask<String> other = new FutureTask<>(() -> send(connector, "back"));
		new Thread(other).start();
		assertEquals("BACK", other.get());
		// The default peer is stopped, so FAR can only come from the peer that OIP and OPT name.
		peer.close();
		peerThread.join();
		// the message's own OIP and OPT head items name another peer
		HiMessage msg = process(connector, "far".getBytes(), "OIP", "127.0.0.1", "OPT", String.valueOf(startPeer(0)));
		assertEquals("FAR", msg.getBody().toString());
	}

	@Test
	public void pooledConnectorSendsReceivesAndReconnects() throws Exception {
		HiTcpSynLongConnector connector = new HiTcpSynLongConnector();
		connector.setHost("127.0.0.1");
		connector.setPort(startPeer(0));
		connector.setPreLen(4);
		// One connection with a timeout of 1 lets a single held socket block every other request.
		connector.setConnectCount(1);
		connector.setTimeOut(1);
		connector.serverInit(event);
		// a request that waits out the timeout for the only connection fails
		connector.pool.get().acquireSocket("127.0.0.1", peer.getLocalPort());
		FutureTask<String> busy = new FutureTask<>(() -> failure(connector));
		new Thread(busy).start();
		assertTrue(busy.get().contains("231204"));
		// Frees the socket again, so exercise starts with the pool usable.
		connector.pool.get().releaseSocket();
		exercise(connector);
		connector.serverDestroy(event);
	}

	@Test
	public void singleConnectorSendsReceivesAndReconnects() throws Exception {
		HiTcpSynLongConnectorSingle connector = new HiTcpSynLongConnectorSingle();
		connector.setHost("127.0.0.1");
		connector.setPort(startPeer(0));
		connector.setPreLen(4);
		connector.serverInit(event);
		exercise(connector);
	}

	@Test
	public void healthListenerAnswersUntilDestroyed() throws Exception {
		int port;
		// A ServerSocket on port 0, closed at once, gives a port that was free for the listener to
		// bind.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		HiCheckHealthListener listener = new HiCheckHealthListener();
		listener.setPort(String.valueOf(port));
		listener.serverInit(event);
		// a client that resets its connection before the echo
		Socket gone = new Socket("127.0.0.1", port);
		// Linger 0 makes close send a reset, so the listener meets a broken connection first and
		// must go on serving.
		gone.setSoLinger(true, 0);
		gone.close();
		Thread thread = new Thread(() -> {
			try {
				listener.serverStart(event);
			} catch (HiException e) {
			}
		});
		thread.start();
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			// The listener writes 1 and closes, which lets readAllBytes end, and the 5-second read
			// timeout keeps a hang from blocking the test.
			assertEquals("1", new String(s.getInputStream().readAllBytes()));
		}
		listener.serverDestroy(event);
		// serverDestroy must make serverStart return on its thread within 5 seconds.
		thread.join(5000);
		assertFalse(thread.isAlive());
		try {
			// After destroy, the port must refuse connections.
			new Socket("127.0.0.1", port).close();
			fail();
		} catch (ConnectException e) {
		}
	}
}
