/*
 * Sends each request message over one of a fixed set of long-lived TCP or SSL sockets and reads
 * the reply back into the same message. serverInit picks the socket factory, then builds and
 * connects the pool, so the setters must run before it, because the pool size and timeout are read
 * at that point. Each call takes the next connection in turn, locks it, reconnects if needed,
 * writes, reads and unlocks. A failed write or read closes that socket so the next user of that
 * connection reconnects. serverDestroy closes every pooled socket.
 */
package com.brinofen.sxpay.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerDestroyListener;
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;

public class HiTcpSynLongConnector implements IHandler, IServerInitListener,IServerDestroyListener {
	protected static HiStringManager g_sm = HiStringManager.getManager();
	
	protected int _port; 
	protected String _host;   
	protected int _preLen;
	protected Logger _log = null;
	protected String _preLenType = null;
	/**
	 * Seconds, used for the connect timeout, the socket read timeout and the wait for a busy
	 * connection; zero or less leaves the first two unset, and 30 gives 30000 ms each.
	 */
	protected int _timeOut = 30;
	/**
	 * Number of pooled connections, read once when serverInit builds the pool.
	 */
	protected int _connectCount = 5;
	
	/**
	 * Frames messages on the wire; setPreLen and setPreLenType pass their values to it as well as
	 * keeping a copy.
	 */
	protected final HiMessageInOut msginout = new HiMessageInOut();
	
	protected HiSSLHandler sslHandler = HiSSLHandler.getInstance(); 
	protected SocketFactory socketFactory = null;
	protected String serverName;
	
	protected HiConnectionPool pool = null;

	public HiTcpSynLongConnector() {
	}
	
	public void setConnectCount(int connectCount) {
		this._connectCount = connectCount;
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
		// A non-numeric mode throws NumberFormatException from parseInt.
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
			// OIP and OPT heads override the configured endpoint; when OIP is absent, _host and
			// _port are used and OPT is ignored.
			String ip = msg.getHeadItem("OIP");
			String port = msg.getHeadItem("OPT");
			if (ip == null) {
				sendReceive(msg);
			} else {
				// Once OIP is set, OPT must hold a decimal port; parseInt's NumberFormatException
				// is not a HiException, so the catch below does not log it.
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

	public HiMessage sendReceive(final HiMessage msg, final String ip, final int port)
			throws HiException {
		Socket socket = null;
		long start = System.currentTimeMillis();
		HiConnection connection = null;
		try {
			// If acquireSocket throws after taking the lock, releaseSocket below frees it;
			// releaseSocket only unlocks when this thread holds the lock, so a tryLock timeout
			// unlocks nothing.
			connection = pool.get();
			socket = connection.acquireSocket(ip, port);
		} catch(Exception e) {
			if (connection != null)
				connection.releaseSocket();
			throw new HiException("231204", "connector error", e);
		}
		
		try {
			// Measured from start, so it covers the pool pick, the lock wait and any reconnect.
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
				// Closing drops the socket, so the next acquireSocket on this connection
				// reconnects instead of reusing a stream left mid-message.
				connection.close();
				throw new HiException("231207","connector send error",e);
			}
			HiStats.getState(serverName,serverName,"CHNL","TCPS:send:" + ip + "." +  port).once(System.currentTimeMillis() - sendStart);

			try {
				// Reads the reply into the same msg object, which is then returned as the
				// response.
				msginout.read(socket.getInputStream(), msg);
			} catch (IOException e) {
				connection.close();
				throw new HiException("231205","connector receive error",e);
			}
		} finally {
			// Runs on success and on both send and receive failures, so each path that got the
			// socket unlocks it here.
			connection.releaseSocket();
		}
		
		// Measured from start, so this covers lock wait, connect, send and reply.
		HiStats.getState(serverName,serverName,"CHNL","TCPS:wait:" + ip + "." +  port).once(System.currentTimeMillis() - start);

		if (_log.isInfoEnabled()) {
			HiByteBuffer byteBuffer = (HiByteBuffer) msg.getBody();
			_log.info(g_sm.getString(
					"HiPoolTcpConnector.receive00", msg.getRequestId(), ip,
					String.valueOf(port), String.valueOf(byteBuffer.length()),
					byteBuffer));
		}
		// Sets head SCH to rp on the returned message; every failure has thrown before this line.
		msg.setHeadItem("SCH","rp");

		if (_log.isDebugEnabled()) {
			_log.debug("[connector] return");
		}
		return msg;
	}

	public void serverInit(ServerEvent event) throws HiException {
		this._log = event.getLog();
		if (sslHandler.isSSLMode()) {
			sslHandler.init();
			// socketFactory must be set before the pool is built, because pool.init connects every
			// socket through it.
			socketFactory = sslHandler.getSocketFactory();
		} else {
			socketFactory = SocketFactory.getDefault();
		}
		
		
		serverName = event.getServerContext().getStrProp("SVR.name");
		// Built with the values set so far, so later setConnectCount or setTimeOut calls do not
		// change this pool; pool.init connects each connection to _host:_port, and a failed
		// connect throws out of serverInit.
		pool = new HiConnectionPool(_connectCount, _timeOut);
		pool.init();
	}
	
	/**
	 * Fixed-size array of connections sized at construction, handed to callers in turn, each
	 * guarded by its own lock.
	 */
	class HiConnectionPool {
		protected HiConnection[] pool = null;
		protected AtomicLong index = new AtomicLong();
		
		public HiConnectionPool(int capacity, int timeOut) {
			pool = new HiConnection[capacity];
			for (int i = 0; i < capacity; i++) {
				pool[i] = new HiConnection(timeOut);
			}
		}
		
		// round-robin over the pooled connections
		public HiConnection get() {
			// getAndIncrement gives each caller a distinct counter value; with 5 connections the
			// 7th call gets 6 % 5 = 1, so use cycles through 0 to 4. A capacity of 0 makes this
			// throw ArithmeticException.
			return pool[(int)(index.getAndIncrement() % pool.length)];
		}

		public void init() throws HiException {
			for (int i = 0; i < pool.length; i++) {
				pool[i].create();
			}
		}

		public void clear() {
			for (int i = 0; i < pool.length; i++) {
				pool[i].close();
			}
		}
		
		public String toString() {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < pool.length; i++) {
				// One line per connection: its socket and its use count.
				buf.append(pool[i] + "\n");
			}
			return buf.toString();
		}
	}

	/**
	 * One long-lived socket plus a lock, so only one request uses it at a time; count is the
	 * number of successful acquires.
	 */
	class HiConnection {
		private Socket socket;
		private ReentrantLock lock = new ReentrantLock();
		/**
		 * Seconds to wait for the lock; the connect and read timeouts come from the outer
		 * _timeOut, which the pool also passes in here.
		 */
		private int timeOut = 30;
		private int count = 0;
		
		public HiConnection(int timeOut) {
			this.timeOut = timeOut;
		}
		
		public String toString() {
			return socket + ":" + count;
		}
		
		public Socket acquireSocket(String ip, int port) throws HiException {
			try {
				// Waits at most timeOut seconds for the request currently using this socket. A
				// timeout or an interrupt becomes a HiException.
				if (!lock.tryLock(timeOut, TimeUnit.SECONDS))
					throw new HiException("231204", "connection busy");
			} catch (InterruptedException e) {
				throw new HiException(e);
			}
			// reconnects when the socket is closed or open to another endpoint
			if (socket == null || socket.isClosed()
					|| !new InetSocketAddress(ip, port).equals(socket.getRemoteSocketAddress())) {
				// Runs while the lock is held, so no other request is using the old socket; if
				// create throws, the lock stays held until the caller's releaseSocket.
				close();
				create(ip, port);
			}
			// Counted only once a usable socket is ready; toString shows it.
			count++;
			return socket;
		}
		
		public Socket getSocket() {
			return socket;
		}
		
		public void releaseSocket() {
			// Keeps unlock from running on a lock this thread never got, as after a tryLock
			// timeout.
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
		
		public void close() {
			if (socket == null)
				return;
			try {
				socket.close();
				// Null makes the next acquireSocket reconnect.
				socket = null;
			} catch (IOException e) {}
		}
		
		public void create() throws HiException {
			// Connects to the configured endpoint; pool.init calls this for each connection.
			create(_host, _port);
		}
		
		private Socket create(String host,int port) throws HiException {
				try {
					// Assigned before connecting, so on a connect failure close() in the catch
					// closes and clears the half-made socket.
					socket = socketFactory.createSocket();
					
					if (_timeOut > 0) {
						socket.connect(new InetSocketAddress(host, port),
								_timeOut * 1000);
					} else {
						socket.connect(new InetSocketAddress(host, port));
					}
					if (_timeOut > 0)
						socket.setSoTimeout(_timeOut * 1000);

					// Disables Nagle's algorithm so small request frames are sent at once.
					socket.setTcpNoDelay(true);
					_log.info("create connect["+host+":"+port+"] successful!");
					return socket;
				} catch (IOException e) {
					close();
					throw new HiException(e);
				}
		}
	}

	public void serverDestroy(ServerEvent event) throws HiException {
		// Logs each connection's socket and use count before closing them.
		_log.info("connection pool:["+pool+"]");
		pool.clear();
	}
}
