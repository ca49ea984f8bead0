package com.brinofen.protocol.tcp;

import com.brinofen.exception.HiException;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the platform's HiSSLHandler: an SSLContext of the JDK from an identity key store
 * and a trust store, both opened with keyPsw; alg is the protocol (TLS when unset). Mode 0 is
 * plain TCP.
 */
public class HiSSLHandler {
	private int sslMode;
	private String identityKS;
	private String keyPsw;
	private String alg = "TLS";
	private String trustKS;
	private SSLContext context;

	public static HiSSLHandler getInstance() {
		return new HiSSLHandler();
	}

	public void setSslMode(int sslMode) {
		this.sslMode = sslMode;
	}

	public void setIdentityKS(String identityKS) {
		this.identityKS = identityKS;
	}

	public void setKeyPsw(String keyPsw) {
		this.keyPsw = keyPsw;
	}

	public void setAlg(String alg) {
		this.alg = alg;
	}

	public void setTrustKS(String trustKS) {
		this.trustKS = trustKS;
	}

	public boolean isSSLMode() {
		return sslMode != 0;
	}

	public void init() throws HiException {
		try {
			char[] psw = keyPsw == null ? null : keyPsw.toCharArray();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			kmf.init(identityKS == null ? null : load(identityKS, psw), psw);
			tmf.init(trustKS == null ? null : load(trustKS, psw));
			context = SSLContext.getInstance(alg);
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		} catch (Exception e) {
			throw new HiException(e);
		}
	}

	private static KeyStore load(String file, char[] psw) throws Exception {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(file)) {
			ks.load(in, psw);
		}
		return ks;
	}

	public SocketFactory getSocketFactory() {
		return context.getSocketFactory();
	}
}
