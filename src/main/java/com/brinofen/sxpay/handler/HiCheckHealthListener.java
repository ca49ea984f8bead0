/*
 * Answers TCP health probes. serverInit binds a ServerSocket to the configured port, and
 * serverStart accepts connections one at a time, writes the echo text to each and closes it.
 * serverInit has to run before serverStart, because ss is only created there.
 */
package com.brinofen.sxpay.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerEventListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.message.HiMessageContext;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class HiCheckHealthListener implements IServerEventListener {
	private String port = null;
	private Socket s;
	private ServerSocket ss;
	private String echo = null;

	public String getEcho() {
		return this.echo;
	}

	public void setEcho(String echo) {
		this.echo = echo;
	}

	public String getPort() {
		return this.port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void process(HiMessageContext ctx) throws HiException {
	}

	public void serverInit(ServerEvent event) throws HiException {
		try {
			// A null or non-numeric port makes parseInt throw, and the error is wrapped as
			// HiException.
			this.ss = new ServerSocket(Integer.parseInt(this.port));
			// With no echo configured, each probe receives the single character 1.
			if (this.echo == null)
				this.echo = "1";
		} catch (Exception e) {
			throw new HiException(e);
		}
	}

	public void serverDestroy(ServerEvent event) throws HiException {
		try {
			if (this.ss != null)
				this.ss.close();
		} catch (IOException e) {
			throw new HiException(e);
		}

	}

	public void serverStart(ServerEvent event) throws HiException {
		try {
			// This loop blocks the calling thread and ends only when accept throws, for example
			// after serverDestroy closes ss, which surfaces as HiException.
			while (true) {
				this.s = this.ss.accept();
				try {
					this.s.getOutputStream().write(this.echo.getBytes());
				} catch (IOException e) {
					// a client that left before the echo does not stop the listener
				} finally {
					this.s.close();
				}
				this.s = null;
			}
		} catch (IOException e) {
			throw new HiException(e);
		}
	}

	public void serverStop(ServerEvent event) throws HiException {
	}

	public void serverPause(ServerEvent event) {
	}

	public void serverResume(ServerEvent event) {
	}
}
