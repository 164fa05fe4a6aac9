/*
 * STAND-IN support: what the PKI stand-ins (TimeStampServer, OcspResponder)
 * share, an HTTP server on 127.0.0.1 that answers each POSTed request with a
 * structure signed by the key and certificate it was given.
 */
package pki;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

abstract class SigningServer {

	private final HttpServer server;
	private final String contentType;
	protected final PrivateKey key;
	protected final X509Certificate certificate;

	/** the first key of a PKCS12 keystore, with its certificate */
	static KeyStore.PrivateKeyEntry firstKey(String file, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(file);
		keyStore.load(in, password.toCharArray());
		in.close();
		return (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyStore.aliases().nextElement(),
				new KeyStore.PasswordProtection(password.toCharArray()));
	}

	SigningServer(int port, PrivateKey key, X509Certificate certificate, String contentType) throws IOException {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
		this.key = key;
		this.certificate = certificate;
		this.contentType = contentType;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	/** the encoded answer to the request; an exception is answered as a bad request */
	abstract byte[] answer(InputStream request) throws Exception;

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		int status = 200;
		try {
			body = answer(exchange.getRequestBody());
			exchange.getResponseHeaders().set("Content-Type", contentType);
		} catch (Exception e) {
			status = 400;
			body = e.toString().getBytes();
		}
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

}
