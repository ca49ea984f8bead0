/*
 * Sends each request over one long-lived TCP or SSL socket and reads the reply back into the same
 * message, with no pool. sendReceive is synchronized, so concurrent requests queue on this object
 * and run one at a time on the shared socket field. serverInit must run before the first request,
 * because it sets the socket factory used to connect. The socket is opened on first use and
 * replaced when it has been closed, including after a failed send or receive, or when a request
 * names another endpoint through the OIP and OPT heads.
 */
package com.brinofen.sxpay.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.protocol.tcp.HiMessageInOut;
import com.brinofen.protocol.tcp.HiSSLHandler;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.stat.util.HiStats;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiStringManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class HiTcpSynLongConnectorSingle implements IHandler, IServerInitListener {
	protected static HiStringManager g_sm = HiStringManager.getManager();
	
	protected int _port; 
	protected String _host;   
	protected int _preLen;
	protected Logger _log = null;
	protected String _preLenType = null;
	/**
	 * Seconds, for both the connect and read timeouts; zero or less leaves both unset, and 30
	 * becomes 30000 ms.
	 */
	protected int _timeOut = 30;
	
	protected final HiMessageInOut msginout = new HiMessageInOut();
	
	protected HiSSLHandler sslHandler = HiSSLHandler.getInstance(); 
	protected SocketFactory socketFactory = null;
	protected String serverName;

	public HiTcpSynLongConnectorSingle() {
	}
	
	public void setPort(int port) {
		_port = port;
	}

	public void setHost(String host) {
		_host = host;
	}

	public void setPreLen(int preLen) {
		_preLen = preLen;
		msginout.setPreLen(_preLen);
	}

	public void setPreLenType(String type) {
		_preLenType = type;
		msginout.setPreLenType(type);
	}

	public void setTimeOut(int timeOut) {
		_timeOut = timeOut;
	}
	
	public void setLog(Logger log) {
		_log = log;
	}
	
	public void setSslMode(String mode) throws HiException {
		sslHandler.setSslMode(Integer.parseInt(mode));
	}
	
	public void setIdentityKS(String identityKS) throws HiException {
		sslHandler.setIdentityKS(identityKS);
	}

	public void setKeyPsw(String keyPsw) throws HiException {
		sslHandler.setKeyPsw(keyPsw);
	}
	
	public void setAlg(String alg) throws HiException {
		sslHandler.setAlg(alg);
	}
	
	public void setTrustKS(String trustKS) throws HiException {
		sslHandler.setTrustKS(trustKS);
	}

	public void process(HiMessageContext ctx) throws HiException {
		try {
			HiMessage msg = ctx.getCurrentMsg();
			// OIP and OPT override the configured endpoint; without OIP, _host and _port are used.
			String ip = msg.getHeadItem("OIP");
			String port = msg.getHeadItem("OPT");
			if (ip == null) {
				sendReceive(msg);
			} else {
				// OPT must hold a decimal port when OIP is set; parseInt's NumberFormatException
				// bypasses this catch's logging.
				int nport = Integer.parseInt(port);
				sendReceive(msg, ip, nport);
			}
		} catch (HiException e) {
			_log.error(e);
			throw e;
		}
	}

	public HiMessage sendReceive(final HiMessage msg) throws HiException {
		return sendReceive(msg, _host, _port);
	}

	/**
	 * Holds this object's monitor for the whole round trip, which keeps the writes and reads of
	 * different requests from interleaving on the one socket.
	 */
	public synchronized HiMessage sendReceive(final HiMessage msg, final String ip, final int port)
			throws HiException {
		Socket socket = null;
		long start = System.currentTimeMillis();
			
		try {
			// An open socket is reused while it is open to ip and port.
			socket = createConnection(ip, port);
		} catch(IOException e) {
			// A socket whose connect failed is closed, so the next call makes a new one.
			closeConnection(this.socket);
			throw new HiException("231204","connector error",e);
		}
		// Measures connect time, which is near zero when the socket is reused.
		HiStats.getState(serverName,serverName,"CHNL","TCPS:conn:" + ip + "." +  port).once(System.currentTimeMillis() - start);

		if (_log.isInfoEnabled()) {
			HiByteBuffer byteBuffer = (HiByteBuffer) msg.getBody();
			_log.info(g_sm.getString(
					"HiPoolTcpConnector.send00", msg.getRequestId(),
					ip, String.valueOf(port), String.valueOf(byteBuffer
							.length()), byteBuffer));
		}
		
		long sendStart = System.currentTimeMillis();
		try {
			msginout.write(socket.getOutputStream(), msg);
		} catch (IOException e) {
			// createConnection checks isClosed, so the next call replaces this closed socket.
			closeConnection(socket);
			throw new HiException("231207","connector send error",e);
		}
		HiStats.getState(serverName,serverName,"CHNL","TCPS:send:" + ip + "." +  port).once(System.currentTimeMillis() - sendStart);

		try {
			// Fills the reply into msg, which is also the return value; a read slower than
			// _timeOut seconds throws and is mapped to 231205.
			msginout.read(socket.getInputStream(), msg);
		} catch (IOException e) {
			closeConnection(socket);
			throw new HiException("231205","connector receive error",e);
		}
		// Measured from start, so this covers connect, send and reply.
		HiStats.getState(serverName,serverName,"CHNL","TCPS:wait:" + ip + "." +  port).once(System.currentTimeMillis() - start);

		if (_log.isInfoEnabled()) {
			HiByteBuffer byteBuffer = (HiByteBuffer) msg.getBody();
			_log.info(g_sm.getString(
					"HiPoolTcpConnector.receive00", msg.getRequestId(), ip,
					String.valueOf(port), String.valueOf(byteBuffer.length()),
					byteBuffer));
		}
		// Sets head SCH to rp on the returned message.
		msg.setHeadItem("SCH","rp");

		if (_log.isDebugEnabled()) {
			_log.debug("[connector] return");
		}
		return msg;
	}
	
	/**
	 * The one connection shared by all calls; within this class it is only read and replaced while
	 * sendReceive holds the monitor.
	 */
	Socket socket = null;
	// reuses the single long connection, reconnecting once it has been closed or to another endpoint
	private Socket createConnection(String host, int port) throws UnknownHostException, IOException {
		if (socket == null || socket.isClosed()
				|| !new InetSocketAddress(host, port).equals(socket.getRemoteSocketAddress())) {
			// Closes the stale socket before the field is replaced; the new socket is stored
			// before connect, so after a failed connect it stays in the field for the caller to
			// close.
			closeConnection(socket);
			socket = socketFactory.createSocket();
			if (_timeOut > 0) {
				socket.connect(new InetSocketAddress(host, port), _timeOut * 1000);
			} else {
				socket.connect(new InetSocketAddress(host, port));
			}
			if (_timeOut > 0)
				socket.setSoTimeout(_timeOut * 1000);
			// Disables Nagle's algorithm so each frame is sent at once.
			socket.setTcpNoDelay(true);
		}
			
		return socket;
	}
	
	private void closeConnection(Socket socket) {
		if (socket == null)
			return;
		try {
			// The field is not cleared here; createConnection sees isClosed and reconnects.
			socket.close();
		} catch (IOException e) {}
	}

	/**
	 * Must run before the first request, because socketFactory is null until it is set here.
	 */
	public void serverInit(ServerEvent event) throws HiException {
		this._log = event.getLog();
		if (sslHandler.isSSLMode()) {
			sslHandler.init();
			socketFactory = sslHandler.getSocketFactory();
		} else {
			socketFactory = SocketFactory.getDefault();
		}
		
		// Used only as the key for the HiStats counters.
		serverName = event.getServerContext().getStrProp("SVR.name");
	}
}
