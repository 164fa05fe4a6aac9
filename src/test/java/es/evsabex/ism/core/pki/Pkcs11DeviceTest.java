/*
 * Builds a fresh SoftHSM2 token once for the class and stores the test user's key and certificate
 * chain on it through SunPKCS11. It then drives Sig and Crypt against the token by pointing
 * core.KeyStore at the PKCS11 module. Tests cover signing, decryption, repeated signing in one
 * session and the error keys for bad setups, and each test ends its session afterwards.
 */
package es.evsabex.ism.core.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.evsabex.ism.TestPki;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.crypt.Crypt;
import es.evsabex.ism.crypt.local.CipheredDataPKCS7;
import es.evsabex.ism.sig.Sig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The keystore signature device on a PKCS#11 token: a SoftHSM2 token made by
 * the test (SOFTHSM2_CONF, set by the build, names its configuration file),
 * holding the test user's key and certificate.
 */
public class Pkcs11DeviceTest {

	static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";

	private static final byte[] DOCUMENT = "Signed on a token.\n".getBytes();

	@BeforeClass
	public static void makeToken() throws Exception {
		File config = new File(System.getenv("SOFTHSM2_CONF"));
		File tokens = new File(config.getParentFile(), "softhsm-tokens");
		// Object files in token directories left by an earlier run are deleted, so the run works
		// with the token initialised below.
		if (tokens.exists())
			for (File token : tokens.listFiles())
				for (File object : token.listFiles())
					object.delete();
		tokens.mkdirs();
		// Rewrites the SoftHSM2 configuration so its token store is that directory, using file
		// objects and error-only logging.
		Files.write(config.toPath(), ("directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n")
				.getBytes());
		// Initialises a token in a free slot with the test PIN; a nonzero exit fails the class
		// before any test runs.
		Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "ism-test", "--pin",
				TestPki.PIN, "--so-pin", "12345678").inheritIO().start();
		assertEquals(0, init.waitFor());

		// closes its sessions at logout: an open one would keep the device's login alive
		Provider provider = Security.getProvider("SunPKCS11").configure("--name=ISMTest\nlibrary=" + MODULE
				+ "\ndestroyTokenAfterLogout=true\n");
		KeyStore token = KeyStore.getInstance("PKCS11", provider);
		// Loading with the PIN logs in to the token, which setKeyEntry needs in order to store the
		// private key with the user and CA certificates.
		token.load(null, TestPki.PIN.toCharArray());
		token.setKeyEntry("ana", TestPki.USER_KEYS.getPrivate(), null, new Certificate[] { TestPki.USER, TestPki.CA });
		((AuthProvider) provider).logout();
	}

	@After
	public void tearDown() throws Exception {
		// Ending the session keeps one test's PIN or device from carrying into the next test's
		// Sig.getInstance().
		Sig.getInstance().endAuthenticatedSession();
	}

	@Test
	public void signsVerifiesAndDecryptsWithTheTokensKey() throws Exception {
		TestPki.configure("core.KeyStore", "PKCS11," + MODULE);
		Sig sig = Sig.getInstance();
		sig.beginAuthenticatedSession(TestPki.PIN);
		// Only the user's certificate is listed, not the CA stored in its chain.
		assertEquals(Arrays.asList(TestPki.USER), sig.getCertificates());
		// With false, the signature is checked against the separate document here, while the next
		// test's true signatures verify from the signature alone.
		byte[] signature = sig.sign(new ByteArrayInputStream(DOCUMENT), false).getEncoded();
		assertTrue(sig.verifySignature(new ByteArrayInputStream(DOCUMENT), new ByteArrayInputStream(signature))
				.allSignaturesCorrect());

		byte[] encrypted = Crypt.getInstance().encrypt(new ByteArrayInputStream(DOCUMENT),
				new X509Certificate[] { TestPki.USER });
		CipheredDataPKCS7 data = new CipheredDataPKCS7(new ByteArrayInputStream(encrypted));
		// Decrypting for the first recipient's issuer and serial number needs the private key held
		// on the token.
		assertArrayEquals(DOCUMENT, data.decrypt(data.getIssuerAndSerialNumbers().get(0)));
	}

	@Test
	public void oneSessionSignsSeveralDocumentsAttached() throws Exception {
		TestPki.configure("core.KeyStore", "PKCS11," + MODULE);
		Sig sig = Sig.getInstance();
		sig.beginAuthenticatedSession(TestPki.PIN);
		for (int i = 0; i < 3; i++) {
			byte[] signature = sig.sign(new ByteArrayInputStream(DOCUMENT), true).getEncoded();
			assertTrue(sig.verifySignature(new ByteArrayInputStream(signature)).allSignaturesCorrect());
		}
	}

	@Test
	public void aMissingModuleOrAWrongPinIsRefused() throws Exception {
		TestPki.configure("core.KeyStore", "PKCS11," + MODULE);
		Sig sig = Sig.getInstance();
		// A wrong PIN is accepted when the session begins and is refused only at the first
		// signature.
		sig.beginAuthenticatedSession("0000");
		try {
			sig.sign(new ByteArrayInputStream(DOCUMENT), true);
			fail();
		} catch (ISMException e) {
			assertEquals("USER.WRONG_PIN", e.getErrorKey());
		}

		TestPki.configure("core.KeyStore", "PKCS11,/no/such/pkcs11.so");
		// A nonexistent module, even with the right PIN, fails at signing with the module error
		// key.
		sig.beginAuthenticatedSession(TestPki.PIN);
		try {
			sig.sign(new ByteArrayInputStream(DOCUMENT), true);
			fail();
		} catch (ISMException e) {
			assertEquals("SYSTEM.SIGDEVICE_ERROR_PKCS11MODULE", e.getErrorKey());
		}
	}

}
