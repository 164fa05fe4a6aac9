/*
 * Tests Sig as a library caller uses it. setUp writes the test preferences, takes the Sig
 * singleton and opens a PIN session, which tearDown ends. Tests sign with the keystore's
 * certificate and verify attached and detached PKCS#7 through VerificationReport. Refusals are
 * checked by the error key of ISMException or by the validity of ISMCertificateException. Tests
 * that change the keystore or digest preference open the session again before signing.
 */
package es.evsabex.ism.sig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.evsabex.ism.TestPki;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMUserException;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.pki.SignatureDevice;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.sig.formats.SignatureFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Signing and verifying PKCS#7 through Sig, as a library caller does.
 */
public class SigTest {

	/**
	 * Contains "signed", so the forgery test below has text to replace inside an attached
	 * signature.
	 */
	private static final byte[] DOCUMENT = "The contract, signed.\n".getBytes();

	private Sig sig;

	@Before
	public void setUp() throws Exception {
		TestPki.configure();
		sig = Sig.getInstance();
		sig.beginAuthenticatedSession(TestPki.PIN);
	}

	@After
	public void tearDown() {
		sig.endAuthenticatedSession();
	}

	private static InputStream in(byte[] data) {
		return new ByteArrayInputStream(data);
	}

	@Test
	public void signsAndVerifiesAttachedAndDetached() throws Exception {
		// true signs attached, so the signature carries the document and verifies alone.
		byte[] attached = sig.sign(in(DOCUMENT), true).getEncoded();
		VerificationReport report = sig.verifySignature(in(attached));
		assertTrue(report.toString(), report.allSignaturesCorrect());
		assertEquals("Ana Test", report.getElementAt(0).getSigner().getSubjectData("CN"));

		// Detached, naming the certificate to sign with; verifying needs the document passed
		// beside the signature.
		byte[] detached = sig.sign(in(DOCUMENT), false, TestPki.USER).getEncoded();
		assertTrue(sig.verifySignature(in(DOCUMENT), in(detached)).allSignaturesCorrect());
		// Tells a PKCS#7 signature apart from plain data.
		assertTrue(sig.isASignature(in(detached)));
		assertFalse(sig.isASignature(in(DOCUMENT)));
	}

	@Test
	public void aChangedDocumentDoesNotVerify() throws Exception {
		byte[] detached = sig.sign(in(DOCUMENT), false).getEncoded();
		byte[] changed = "The contract, changed.\n".getBytes();
		VerificationReport report = sig.verifySignature(in(changed), in(detached));
		// Integrity fails for the changed text, so not all signatures are correct.
		assertFalse(report.getElementAt(0).hasIntegrity());
		assertFalse(report.allSignaturesCorrect());
	}

	@Test
	public void detachedSignaturesVerifyWithTheirOwnDigestAlgorithm() throws Exception {
		// Signed with SHA256 and verified after the preferences are reset, so verification takes
		// the algorithm from the signature itself.
		TestPki.configure("core.DigestAlgorithm", "SHA256");
		sig.beginAuthenticatedSession(TestPki.PIN);
		byte[] detached = sig.sign(in(DOCUMENT), false).getEncoded();
		TestPki.configure();
		assertTrue(sig.verifySignature(in(DOCUMENT), in(detached)).allSignaturesCorrect());
	}

	@Test
	public void aDeviceThatHandsOutNoKeysIsRefused() throws Exception {
		// The proxy answers each call with the test user's certificate, making it a
		// SignatureDevice but not a keystore; creating a PKCS#7 signature with it fails with
		// SYSTEM.DEVICE_MUST_BE_KEYSTORE.
		SignatureDevice signingOnly = (SignatureDevice) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SignatureDevice.class }, (proxy, method, args) -> TestPki.USER);
		CertifiedSignature signature = SignatureFactory.createInstance("PKCS7", signingOnly);
		assertRefused("SYSTEM.DEVICE_MUST_BE_KEYSTORE", () -> signature.create(in(DOCUMENT), CertifiedSignature.MODE_ATTACHED));
	}

	@Test
	public void aCertificateGivenInOneThreadIsNotUsedInAnother() throws Exception {
		// reading signals that the other thread is inside its sign call and blocked on input;
		// release lets that thread finish.
		CountDownLatch reading = new CountDownLatch(1), release = new CountDownLatch(1);
		// The first read blocks until release and then reports end of stream.
		InputStream slow = new InputStream() {
			@Override
			public int read() throws IOException {
				reading.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				return -1;
			}
		};
		Thread other = new Thread(() -> {
			try {
				// Left waiting in the middle of signing, with the CA certificate chosen for this
				// thread.
				sig.sign(slow, true, TestPki.CA);
			} catch (ISMException e) {
				// the CA's certificate has no key here
			}
		});
		other.start();
		// While the other thread waits, this thread signs without naming a certificate, and the
		// signer must still be the test user.
		reading.await();
		try {
			VerificationReport report = sig.verifySignature(in(sig.sign(in(DOCUMENT), true).getEncoded()));
			assertEquals("Ana Test", report.getElementAt(0).getSigner().getSubjectData("CN"));
		} finally {
			// Runs in finally, so the other thread ends even when an assertion fails; join then
			// waits for it.
			release.countDown();
			other.join();
		}
	}

	@Test
	public void signsADigest() throws Exception {
		// signDigest takes a SHA1 digest made here; the result verifies against the whole document
		// as a detached signature.
		byte[] digest = MessageDigest.getInstance("SHA1").digest(DOCUMENT);
		byte[] signature = sig.signDigest(digest, "SHA1").getEncoded();
		assertTrue(sig.verifySignature(in(DOCUMENT), in(signature)).allSignaturesCorrect());
	}

	/**
	 * Fails if the call returns normally; otherwise the ISMException's key must match. The
	 * AssertionError from fail is not caught here.
	 */
	private static void assertRefused(String expectedKey, ThrowingRunnable call) {
		try {
			call.run();
			fail("refused with " + expectedKey);
		} catch (ISMException e) {
			assertEquals(expectedKey, e.getErrorKey());
		}
	}

	/**
	 * Lets lambdas that throw ISMException be passed to assertRefused.
	 */
	private interface ThrowingRunnable {
		void run() throws ISMException;
	}

	@Test
	public void refusesCertificatesOfUnknownCAsAndExpiredOnes() throws Exception {
		KeyPair otherCaKeys = TestPki.OTHER_KEYS;
		// A self-signed CA unknown to the trust setup, and a certificate it issues over the user's
		// keys.
		X509Certificate otherCa = TestPki.certificate("CN=Other CA,C=ES", otherCaKeys, null, otherCaKeys.getPrivate(), 0, 30, -1);
		X509Certificate stranger = TestPki.certificate("CN=Stranger,C=ES", TestPki.USER_KEYS, otherCa,
				otherCaKeys.getPrivate(), -1, 30, KeyUsage.digitalSignature);
		File strangerStore = TestPki.keystore("stranger.p12", TestPki.USER_KEYS.getPrivate(), stranger, otherCa);
		// Issued by the test CA with a validity that has ended, as the EXPIRED check below
		// confirms.
		X509Certificate expired = TestPki.certificate("CN=Old Ana,C=ES", TestPki.USER_KEYS, TestPki.CA,
				TestPki.CA_KEYS.getPrivate(), -30, -1, KeyUsage.digitalSignature);
		File expiredStore = TestPki.keystore("expired.p12", TestPki.USER_KEYS.getPrivate(), expired, TestPki.CA);

		// Each keystore change is followed by a new session before signing.
		TestPki.configure("core.KeyStore", "PKCS12," + strangerStore);
		sig.beginAuthenticatedSession(TestPki.PIN);
		try {
			sig.sign(in(DOCUMENT), true);
			fail();
		} catch (ISMCertificateException e) {
			assertEquals(PKI.CertificateValidity.CA_NOT_FOUND, e.getValidity());
		}
		TestPki.configure("core.KeyStore", "PKCS12," + expiredStore);
		sig.beginAuthenticatedSession(TestPki.PIN);
		try {
			sig.sign(in(DOCUMENT), false, expired);
			fail();
		} catch (ISMCertificateException e) {
			assertEquals(PKI.CertificateValidity.EXPIRED, e.getValidity());
		}
	}

	@Test
	public void aSignedDocumentIsVerifiedBeforeItIsSignedAgain() throws Exception {
		// Signing attached data that is already a signature gives a result that verifies.
		byte[] signedOnce = sig.sign(in(DOCUMENT), true).getEncoded();
		CertifiedSignature signedTwice = sig.sign(in(signedOnce), true);
		assertTrue(sig.verifySignature(in(signedTwice.getEncoded())).allSignaturesCorrect());

		// the signed text changed inside the signature
		byte[] forged = new String(signedOnce, "ISO-8859-1").replace("signed", "forged").getBytes("ISO-8859-1");
		// Re-signing checks the input first and refuses the forgery with PARAMS.INVALID_SIG, while
		// direct verification reports lost integrity.
		assertRefused("PARAMS.INVALID_SIG", () -> sig.sign(in(forged), true));
		assertFalse(sig.verifySignature(in(forged)).getElementAt(0).hasIntegrity());
	}

	@Test
	public void theDeviceNeedsTheRightPin() throws Exception {
		// The device holds one certificate.
		assertEquals(1, sig.getCertificates().size());
		assertEquals("Ana Test", sig.getSignerData("CN"));

		// A wrong PIN is accepted when the session begins and refused only at signing; with no
		// session, signing throws ISMUserException with USER.NO_PIN.
		sig.beginAuthenticatedSession("0000");
		assertRefused("USER.WRONG_PIN", () -> sig.sign(in(DOCUMENT), true));
		sig.endAuthenticatedSession();
		try {
			sig.sign(in(DOCUMENT), true);
			fail();
		} catch (ISMUserException e) {
			assertEquals("USER.NO_PIN", e.getErrorKey());
		}
	}

	@Test
	public void emptyOrMissingInputIsRefused() {
		// Empty data and a null document are refused with different keys.
		assertRefused("PARAMS.EMPTY_DOCUMENT", () -> sig.sign(in(new byte[0]), true));
		assertRefused("PARAMS.NULL_DOCUMENT", () -> sig.verifySignature(null, in(DOCUMENT)));
		assertRefused("PARAMS.EMPTY_DOCUMENT", () -> sig.verifySignature(in(new byte[0])));
	}

	@Test
	public void propertiesRoundTripThroughTheUserFile() throws Exception {
		sig.setProperty("sig.Pdf.Reason", "Approval");
		// Writes the properties to the user preferences file.
		sig.saveProperties();
		String saved = new String(Files.readAllBytes(TestPki.PREFERENCES.toPath()));
		assertTrue(saved, saved.contains("sig.Pdf.Reason=Approval"));
		// The file is edited outside Sig: getProperty keeps the loaded value until
		// reloadProperties reads the file again.
		Files.write(TestPki.PREFERENCES.toPath(), saved.replace("Approval", "Review").getBytes());
		assertEquals("Approval", sig.getProperty("sig.Pdf.Reason"));
		sig.reloadProperties();
		assertEquals("Review", sig.getProperty("sig.Pdf.Reason"));
	}
}
