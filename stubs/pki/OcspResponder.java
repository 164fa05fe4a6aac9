/*
 * STAND-IN: an OCSP responder can't be had here. This small one (HTTP POST of
 * application/ocsp-request on 127.0.0.1) answers each certificate of a request
 * with BouncyCastle's BasicOCSPRespGenerator, signed with the key and
 * certificate it is given: revoked for the serial numbers it is told are
 * revoked, good for the others.
 *
 * Start: java -cp "target/classes:target/lib/*" pki.OcspResponder <port> <keystore.p12> <password> [revoked serial]...
 */
package pki;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OcspResponder {

	private final HttpServer server;
	private final PrivateKey key;
	private final X509Certificate certificate;
	private final Set<BigInteger> revoked = new HashSet<BigInteger>();

	public static void main(String[] args) throws Exception {
		KeyStore.PrivateKeyEntry entry = TimeStampServer.firstKey(args[1], args[2]);
		OcspResponder responder = new OcspResponder(Integer.parseInt(args[0]), entry.getPrivateKey(),
				(X509Certificate) entry.getCertificate());
		for (int i = 3; i < args.length; i++)
			responder.revoke(new BigInteger(args[i]));
		responder.start();
		System.out.println("OCSP stand-in listening on http://127.0.0.1:" + responder.getPort() + "/");
	}

	public OcspResponder(int port, PrivateKey key, X509Certificate certificate) throws IOException {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
		this.key = key;
		this.certificate = certificate;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	/** from now on, the certificate with this serial number is answered as revoked */
	public synchronized void revoke(BigInteger serial) {
		revoked.add(serial);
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
			OCSPReq request = new OCSPReq(exchange.getRequestBody());
			BasicOCSPRespGenerator responses = new BasicOCSPRespGenerator(certificate.getPublicKey());
			for (Req single : request.getRequestList()) {
				boolean isRevoked;
				synchronized (this) {
					isRevoked = revoked.contains(single.getCertID().getSerialNumber());
				}
				responses.addResponse(single.getCertID(), isRevoked ? new RevokedStatus(new Date(), CRLReason.keyCompromise)
						: CertificateStatus.GOOD);
			}
			body = new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL,
					responses.generate("SHA1WITHRSA", key, new X509Certificate[] { certificate }, new Date(), "BC")).getEncoded();
			exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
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
