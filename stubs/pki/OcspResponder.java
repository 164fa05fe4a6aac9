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
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;

public class OcspResponder extends SigningServer {

	private final Set<BigInteger> revoked = new HashSet<BigInteger>();

	public static void main(String[] args) throws Exception {
		KeyStore.PrivateKeyEntry entry = firstKey(args[1], args[2]);
		OcspResponder responder = new OcspResponder(Integer.parseInt(args[0]), entry.getPrivateKey(),
				(X509Certificate) entry.getCertificate());
		for (int i = 3; i < args.length; i++)
			responder.revoke(new BigInteger(args[i]));
		responder.start();
		System.out.println("OCSP stand-in listening on http://127.0.0.1:" + responder.getPort() + "/");
	}

	public OcspResponder(int port, PrivateKey key, X509Certificate certificate) throws IOException {
		super(port, key, certificate, "application/ocsp-response");
	}

	/** from now on, the certificate with this serial number is answered as revoked */
	public synchronized void revoke(BigInteger serial) {
		revoked.add(serial);
	}

	byte[] answer(InputStream body) throws Exception {
		OCSPReq request = new OCSPReq(body);
		BasicOCSPRespGenerator responses = new BasicOCSPRespGenerator(certificate.getPublicKey());
		for (Req single : request.getRequestList()) {
			boolean isRevoked;
			synchronized (this) {
				isRevoked = revoked.contains(single.getCertID().getSerialNumber());
			}
			responses.addResponse(single.getCertID(), isRevoked ? new RevokedStatus(new Date(), CRLReason.keyCompromise)
					: CertificateStatus.GOOD);
		}
		return new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL,
				responses.generate("SHA1WITHRSA", key, new X509Certificate[] { certificate }, new Date(), "BC")).getEncoded();
	}

}
