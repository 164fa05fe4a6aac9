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

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class TimeStampServer extends SigningServer {

	/** the policy under which the stand-in stamps (an OID under the private arc of examples) */
	private static final String POLICY = "1.3.6.1.4.1.99999.1";

	private final AtomicLong serials = new AtomicLong();

	public static void main(String[] args) throws Exception {
		KeyStore.PrivateKeyEntry entry = firstKey(args[1], args[2]);
		TimeStampServer server = new TimeStampServer(Integer.parseInt(args[0]), entry.getPrivateKey(),
				(X509Certificate) entry.getCertificate());
		server.start();
		System.out.println("Time stamping stand-in listening on http://127.0.0.1:" + server.getPort() + "/");
	}

	public TimeStampServer(int port, PrivateKey key, X509Certificate certificate) throws IOException {
		super(port, key, certificate, "application/timestamp-reply");
	}

	byte[] answer(InputStream body) throws Exception {
		TimeStampRequest request = new TimeStampRequest(body);
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(key, certificate, request.getMessageImprintAlgOID(), POLICY);
		tokens.setCertificatesAndCRLs(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Collections.singletonList(certificate)), "BC"));
		TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
		return responses.generate(request, BigInteger.valueOf(serials.incrementAndGet()), new Date(), "BC").getEncoded();
	}

}
