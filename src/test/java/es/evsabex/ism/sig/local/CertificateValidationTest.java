/*
 * Drives IdentityServiceLocal.validateCertificate, and Sig.assertCertificateValidity, with
 * certificates that TestPki issues on demand. setUpClass starts a local OCSP responder holding the
 * CA key and certificate, writes a CRL file, and issues once the certificates the revocation tests
 * share. It marks some of them revoked at the responder and lists some in the CRL. Each test first
 * calls TestPki.configure to choose the settings, above all the revocation mode. The responder
 * runs for the whole class and is stopped in tearDownClass.
 */
package es.evsabex.ism.sig.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.evsabex.ism.TestPki;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.sig.Sig;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pki.OcspResponder;

import com.sun.net.httpserver.HttpServer;

/**
 * Certificate validation through the Identity service and Sig: dates, CA,
 * key usage, and revocation by each core.VerifyRevocation value.
 */
public class CertificateValidationTest {

	/**
	 * Both the digital-signature and non-repudiation bits, the usage given to every certificate
	 * here that is meant for signing.
	 */
	private static final int SIGN = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;

	private static OcspResponder responder;
	private static String ocspUrl;
	private static File crl;
	/** listed in the CRL / answered revoked by the responder */
	private static X509Certificate inCrl, onlyInCrlInfo, ocspRevoked, ocspGood, ocspRevokedInfo, unreachableInfo, bare;

	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own service
	 * object.
	 */
	private final IdentityServiceLocal identity = new IdentityServiceLocal();

	@BeforeClass
	public static void setUpClass() throws Exception {
		// The responder is started on port 0, so it takes a free port, and ocspUrl is built from
		// the port it got.
		responder = new OcspResponder(0, TestPki.CA_KEYS.getPrivate(), TestPki.CA);
		responder.start();
		ocspUrl = "http://127.0.0.1:" + responder.getPort() + "/";
		crl = new File(TestPki.DIR, "ca.crl");
		String crlUrl = crl.toURI().toString();
		KeyPair keys = TestPki.OTHER_KEYS;
		X509Certificate ca = TestPki.CA;
		// The two integers after the signing key are day offsets from now for the start and end of
		// validity, as the expired and not-yet-valid cases below show. Here -1 to 30 makes the
		// certificate currently valid. inCrl and onlyInCrlInfo both point at the CRL file, but
		// only inCrl is listed in it.
		inCrl = TestPki.certificate("CN=Listed,C=ES", keys, ca, TestPki.CA_KEYS.getPrivate(), -1, 30, SIGN,
				X509Extensions.CRLDistributionPoints, crlDistPoint(crlUrl));
		onlyInCrlInfo = TestPki.certificate("CN=Not listed,C=ES", keys, ca, TestPki.CA_KEYS.getPrivate(), -1, 30, SIGN,
				X509Extensions.CRLDistributionPoints, crlDistPoint(crlUrl));
		ocspRevoked = TestPki.certificate("CN=OCSP revoked,C=ES", keys, ca, TestPki.CA_KEYS.getPrivate(), -1, 30, SIGN);
		ocspGood = TestPki.certificate("CN=OCSP good,C=ES", keys, ca, TestPki.CA_KEYS.getPrivate(), -1, 30, SIGN);
		// ocspRevokedInfo names the local responder in its authority information access, while
		// unreachableInfo names a port that was free a moment ago, so nothing answers there.
		ocspRevokedInfo = TestPki.certificate("CN=OCSP in AIA,C=ES", keys, ca, TestPki.CA_KEYS.getPrivate(), -1, 30, SIGN,
				X509Extensions.AuthorityInfoAccess, new AuthorityInformationAccess(X509ObjectIdentifiers.ocspAccessMethod,
						new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
		unreachableInfo = TestPki.certificate("CN=Nobody answers,C=ES", keys, ca, TestPki.CA_KEYS.getPrivate(), -1, 30, SIGN,
				X509Extensions.AuthorityInfoAccess, new AuthorityInformationAccess(X509ObjectIdentifiers.ocspAccessMethod,
						new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1:" + freePort() + "/")));
		// bare has neither extension, yet it is revoked at the responder and listed in the CRL, so
		// only a configured source can find it revoked.
		bare = TestPki.certificate("CN=Bare,C=ES", keys, ca, TestPki.CA_KEYS.getPrivate(), -1, 30, SIGN);
		responder.revoke(ocspRevoked.getSerialNumber());
		responder.revoke(ocspRevokedInfo.getSerialNumber());
		responder.revoke(bare.getSerialNumber());

		writeCrl(crl, inCrl, bare);
	}

	/** a CRL of the test CA that lists these certificates */
	private static void writeCrl(File file, X509Certificate... listed) throws Exception {
		X509V2CRLGenerator generator = new X509V2CRLGenerator();
		generator.setIssuerDN(TestPki.CA.getSubjectX500Principal());
		// The list is current: issued a day ago and due for update a day from now.
		generator.setThisUpdate(new Date(System.currentTimeMillis() - TestPki.DAY));
		generator.setNextUpdate(new Date(System.currentTimeMillis() + TestPki.DAY));
		generator.setSignatureAlgorithm("SHA1WithRSAEncryption");
		// Each entry is dated an hour back (3600000 ms) with reason key compromise; when no
		// certificates are given, the list is empty.
		for (X509Certificate cert : listed)
			generator.addCRLEntry(cert.getSerialNumber(), new Date(System.currentTimeMillis() - 3600000), CRLReason.keyCompromise);
		// The list is signed with the CA key through the Bouncy Castle provider, so it verifies
		// against the test CA.
		X509CRL list = generator.generate(TestPki.CA_KEYS.getPrivate(), "BC");
		FileOutputStream out = new FileOutputStream(file);
		out.write(list.getEncoded());
		out.close();
	}

	@AfterClass
	public static void tearDownClass() {
		responder.stop();
	}

	private static CRLDistPoint crlDistPoint(String url) {
		return new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(
				DistributionPointName.FULL_NAME, new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, url))),
				null, null) });
	}

	private static int freePort() throws Exception {
		// Binds port 0 to learn a free port, then closes the socket at once, leaving nothing
		// listening there.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	private PKI.CertificateValidity validity(X509Certificate cert, byte operation) throws Exception {
		// Validates at the current time with no chain supplied. operation decides which key usage
		// is required: for the encipherment-only certificate below, 1 refuses it and 3 accepts it,
		// while the other tests pass 0.
		return identity.validateCertificate(cert.getEncoded(), new Date(), null, operation);
	}

	private PKI.CertificateValidity validity(X509Certificate cert) throws Exception {
		return validity(cert, (byte) 0);
	}

	@Test
	public void datesCaAndKeyUsageDecideTheValidity() throws Exception {
		TestPki.configure();
		KeyPair keys = TestPki.OTHER_KEYS;
		assertEquals(PKI.CertificateValidity.OK, validity(TestPki.USER, (byte) 1));
		assertEquals(PKI.CertificateValidity.EXPIRED, validity(TestPki.certificate("CN=Old,C=ES", keys, TestPki.CA,
				TestPki.CA_KEYS.getPrivate(), -30, -1, SIGN)));
		assertEquals(PKI.CertificateValidity.NOTYETVALID, validity(TestPki.certificate("CN=Early,C=ES", keys, TestPki.CA,
				TestPki.CA_KEYS.getPrivate(), 1, 30, SIGN)));
		// This is a self-signed CA that is not among the trusted ones, so certificates issued
		// under it cannot be chained.
		X509Certificate otherCa = TestPki.certificate("CN=Other CA,C=ES", keys, null, keys.getPrivate(), 0, 30, -1);
		assertEquals(PKI.CertificateValidity.CA_NOT_FOUND, validity(TestPki.certificate("CN=Stranger,C=ES", keys, otherCa,
				keys.getPrivate(), -1, 30, SIGN)));
		// names the trusted CA as issuer, but signed with another key
		assertEquals(PKI.CertificateValidity.CA_SIGNATURE_INVALID, validity(TestPki.certificate("CN=Forger,C=ES", keys,
				TestPki.CA, keys.getPrivate(), -1, 30, SIGN)));
		X509Certificate cipherOnly = TestPki.certificate("CN=Cipher,C=ES", keys, TestPki.CA, TestPki.CA_KEYS.getPrivate(),
				-1, 30, KeyUsage.keyEncipherment);
		assertEquals(PKI.CertificateValidity.KEY_USAGE_NOT_FOR_SIGNING, validity(cipherOnly, (byte) 1));
		assertEquals(PKI.CertificateValidity.OK, validity(cipherOnly, (byte) 3));
		// This certificate is issued by the user's end-entity certificate. Even with the user's
		// chain supplied as XML, validation still reports CA_NOT_FOUND.
		X509Certificate underALeaf = TestPki.certificate("CN=Under a leaf,C=ES", keys, TestPki.USER,
				TestPki.USER_KEYS.getPrivate(), -1, 30, SIGN);
		assertEquals(PKI.CertificateValidity.CA_NOT_FOUND, identity.validateCertificate(underALeaf.getEncoded(), new Date(),
				identity.getCertChain(TestPki.USER.getEncoded()), (byte) 0));

		// The Sig variant returns normally on OK and otherwise throws ISMCertificateException
		// carrying the validity.
		Sig.getInstance().assertCertificateValidity(TestPki.USER);
		try {
			Sig.getInstance().assertCertificateValidity(otherCa);
			fail();
		} catch (ISMCertificateException e) {
			assertEquals(PKI.CertificateValidity.CA_NOT_FOUND, e.getValidity());
		}
	}

	@Test
	public void eachThreadKeepsTheCauseOfItsOwnValidation() throws Exception {
		TestPki.configure();
		X509Certificate old = TestPki.certificate("CN=Old,C=ES", TestPki.OTHER_KEYS, TestPki.CA,
				TestPki.CA_KEYS.getPrivate(), -30, -1, SIGN);
		// EXPIRED is a single shared enum constant. Its cause is read here, then another thread
		// validates the same certificate, and afterwards the constant must still return the same
		// object, so the cause is kept per thread.
		ISMCertificateException mine = validity(old).getCause();
		Thread other = new Thread(() -> {
			try {
				validity(old);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		other.start();
		other.join();
		assertSame(mine, PKI.CertificateValidity.EXPIRED.getCause());
	}

	@Test
	public void revocationByTheCertificatesCrl() throws Exception {
		TestPki.configure("core.VerifyRevocation", "crl");
		// In crl mode only the distribution points named in the certificate are read.
		// onlyInCrlInfo points at the list but is not in it, and bare is in the list but names no
		// distribution point, so both stay OK.
		assertEquals(PKI.CertificateValidity.REVOKED, validity(inCrl));
		assertEquals(PKI.CertificateValidity.OK, validity(onlyInCrlInfo));
		assertEquals(PKI.CertificateValidity.OK, validity(bare));
		TestPki.configure("core.VerifyRevocation", "none");
		// Mode none switches revocation checking off, so even a listed certificate is OK.
		assertEquals(PKI.CertificateValidity.OK, validity(inCrl));
	}

	@Test
	public void revocationByTheCrlMirror() throws Exception {
		File mirrored = new File(TestPki.DIR, "mirrored.crl");
		writeCrl(mirrored, bare);
		// In crlmirror mode the list at sig.CRLMirrorURL is applied to every certificate, so bare
		// is revoked although it names no distribution point.
		TestPki.configure("core.VerifyRevocation", "crlmirror", "sig.CRLMirrorURL", mirrored.toURI().toString());
		assertEquals(PKI.CertificateValidity.REVOKED, validity(bare));
		assertEquals(PKI.CertificateValidity.OK, validity(ocspGood));
		// the mirror copies the list once a period, not over and over
		writeCrl(mirrored);
		Thread.sleep(300);
		// The mirror file now holds an empty list, yet bare still reads as revoked 300 ms later,
		// so the earlier copy is still in use.
		assertEquals(PKI.CertificateValidity.REVOKED, validity(bare));
	}

	@Test
	public void revocationByOcsp() throws Exception {
		// Configured responders are asked about certificates that name no responder of their own.
		// With none configured, the responder in the certificate is used, and when it does not
		// answer, validation throws instead of returning a validity.
		TestPki.configure("core.VerifyRevocation", "ocsp", "core.OCSPResponders", ocspUrl);
		assertEquals(PKI.CertificateValidity.REVOKED, validity(ocspRevoked));
		assertEquals(PKI.CertificateValidity.OK, validity(ocspGood));
		TestPki.configure("core.VerifyRevocation", "ocsp");
		assertEquals(PKI.CertificateValidity.REVOKED, validity(ocspRevokedInfo));
		try {
			validity(unreachableInfo);
			fail();
		} catch (ISMSystemException e) {
			assertEquals("SYSTEM.OCSP_UNKOWNSTATUS", e.getErrorKey());
		}
	}

	@Test
	public void ocspAnswersNotSignedForTheCaOrUnsuccessfulAreRefused() throws Exception {
		KeyPair keys = TestPki.OTHER_KEYS;
		// Two bad sources are set up: a responder signing with a self-signed key unrelated to the
		// CA, and an HTTP server that always replies with the OCSP status TRY_LATER and no basic
		// response. Each must end in the unknown-status error.
		OcspResponder stranger = new OcspResponder(0, keys.getPrivate(),
				TestPki.certificate("CN=Stranger,C=ES", keys, null, keys.getPrivate(), -1, 30, -1));
		byte[] body = new OCSPRespGenerator().generate(OCSPRespGenerator.TRY_LATER, null).getEncoded();
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		busy.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		stranger.start();
		busy.start();
		try {
			for (String url : new String[] { "http://127.0.0.1:" + stranger.getPort() + "/",
					"http://127.0.0.1:" + busy.getAddress().getPort() + "/" }) {
				TestPki.configure("core.VerifyRevocation", "ocsp", "core.OCSPResponders", url);
				try {
					validity(ocspRevoked);
					fail(url);
				} catch (ISMSystemException e) {
					assertEquals("SYSTEM.OCSP_UNKOWNSTATUS", e.getErrorKey());
				}
			}
		} finally {
			stranger.stop();
			// A stop delay of 0 closes the server at once.
			busy.stop(0);
		}
	}

	@Test
	public void defaultRevocationFollowsTheCertificate() throws Exception {
		// In default mode each certificate's own information decides: the responder in its
		// authority information access for ocspRevokedInfo, and its distribution point for inCrl.
		TestPki.configure("core.VerifyRevocation", "default");
		assertEquals(PKI.CertificateValidity.REVOKED, validity(ocspRevokedInfo));
		assertEquals(PKI.CertificateValidity.REVOKED, validity(inCrl));
		// neither responders nor distribution points: nothing to ask
		assertEquals(PKI.CertificateValidity.OK, validity(bare));
	}

	@Test
	public void theXmlChainIsReadBack() throws Exception {
		TestPki.configure();
		String chain = identity.getCertChain(TestPki.USER.getEncoded());
		// The chain starts with a Certificates element that opens with a Certificate element.
		// Splitting on "<Certificate>" gives the leading part plus one piece per element, so a
		// length of 3 means two certificates.
		assertTrue(chain, chain.startsWith("<Certificates><Certificate>") && chain.split("<Certificate>").length == 3);
		// The three-argument overload accepts that XML chain back; a chain holding a Key element
		// in place of certificates fails with the invalid-chain key.
		assertEquals(PKI.CertificateValidity.OK, identity.validateCertificate(TestPki.USER.getEncoded(), new Date(), chain));
		try {
			identity.validateCertificate(TestPki.USER.getEncoded(), new Date(), "<Certificates><Key/></Certificates>");
			fail();
		} catch (ISMException e) {
			assertEquals("SYSTEM.INVALIDCERTCHAIN", e.getErrorKey());
		}
	}

}
