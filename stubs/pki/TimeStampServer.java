/*
 * STAND-IN: a time stamping authority can't be had here. This small RFC 3161
 * server (HTTP POST of application/timestamp-query on 127.0.0.1) stamps each
 * request with the key and certificate it is given, through BouncyCastle's
 * TimeStampResponseGenerator. The certificate must have the critical extended
 * key usage timeStamping.
 *
 * Start: java -cp "target/classes:target/lib/*" pki.TimeStampServer <port> <keystore.p12> <password>
 */
package pki;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TimeStampServer {

	/** the policy under which the stand-in stamps (an OID under the private arc of examples) */
	private static final String POLICY = "1.3.6.1.4.1.99999.1";

	private final HttpServer server;
	private final PrivateKey key;
	private final X509Certificate certificate;
	private final AtomicLong serials = new AtomicLong();

	/** the first key of a PKCS12 keystore, with its certificate */
	static KeyStore.PrivateKeyEntry firstKey(String file, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(file);
		keyStore.load(in, password.toCharArray());
		in.close();
		return (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyStore.aliases().nextElement(),
				new KeyStore.PasswordProtection(password.toCharArray()));
	}

	public static void main(String[] args) throws Exception {
		KeyStore.PrivateKeyEntry entry = firstKey(args[1], args[2]);
		TimeStampServer server = new TimeStampServer(Integer.parseInt(args[0]), entry.getPrivateKey(),
				(X509Certificate) entry.getCertificate());
		server.start();
		System.out.println("Time stamping stand-in listening on http://127.0.0.1:" + server.getPort() + "/");
	}

	public TimeStampServer(int port, PrivateKey key, X509Certificate certificate) throws IOException {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
		this.key = key;
		this.certificate = certificate;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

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
			TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody());
			TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(key, certificate, request.getMessageImprintAlgOID(), POLICY);
			tokens.setCertificatesAndCRLs(CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(Collections.singletonList(certificate)), "BC"));
			TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
			body = responses.generate(request, BigInteger.valueOf(serials.incrementAndGet()), new Date(), "BC").getEncoded();
			exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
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
