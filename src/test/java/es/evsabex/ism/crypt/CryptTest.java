/*
 * Tests encryption for recipients and decryption through the signature device. setUp builds an
 * extra recipient certificate and puts it in a folder with the test user's certificate and a file
 * that is not a certificate. It points the encryption preference at that folder and opens a PIN
 * session, which tearDown ends before reloading preferences. Each test encrypts through Crypt or
 * CipherClient, parses or deciphers the result, and decrypts through the device, which holds only
 * the test user's key. Failure cases are checked by the error key that ISMException carries.
 */
package es.evsabex.ism.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.evsabex.ism.TestPki;
import es.evsabex.ism.cipher.CipherClient;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.pki.CertificateSet;
import es.evsabex.ism.core.pki.SignatureDevice;
import es.evsabex.ism.crypt.local.CipheredDataPKCS7;
import es.evsabex.ism.sig.Sig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Encryption for recipients and decryption through the signature device.
 */
public class CryptTest {

	/**
	 * Every round trip must give back these bytes exactly; only bytes are compared, so the default
	 * charset used here does not matter.
	 */
	private static final byte[] DOCUMENT = "For your eyes only.\n".getBytes();

	private X509Certificate bob;
	private File recipients;

	@Before
	public void setUp() throws Exception {
		// Issued by the test CA over OTHER_KEYS, with key usage limited to key encipherment, so
		// the device holding the user's key has no key for it.
		bob = TestPki.certificate("CN=Bob Test,C=ES", TestPki.OTHER_KEYS, TestPki.CA, TestPki.CA_KEYS.getPrivate(), -1,
				30, KeyUsage.keyEncipherment);
		recipients = TestPki.folderOf("recipients", TestPki.USER, bob);
		// The first test counts two certificates in this folder, which shows CertificateSet skips
		// this file instead of failing on it.
		Files.write(new File(recipients, "readme.txt").toPath(), "not a certificate".getBytes());
		// CertificateSet reads its folder from this preference key.
		TestPki.configure("menu.encrypt.UserCertificates", recipients.getPath());
		// Decryption goes through the device, which needs this PIN session.
		Sig.getInstance().beginAuthenticatedSession(TestPki.PIN);
	}

	@After
	public void tearDown() throws Exception {
		Sig.getInstance().endAuthenticatedSession();
		// Reloads the preferences after setUp and the tests changed them.
		ISMPreferences.getInstance().reloadProperties();
	}

	/**
	 * Builds the ciphered PKCS#7 structure from bytes; input that is not PKCS#7 fails with
	 * PARAMS.PKCS7_BADFORMAT, as checked below.
	 */
	private static CipheredDataPKCS7 parse(byte[] data) throws ISMException {
		return new CipheredDataPKCS7(new ByteArrayInputStream(data));
	}

	@Test
	public void encryptsForRecipientsAndDecryptsWithTheirKey() throws Exception {
		CertificateSet set = new CertificateSet("menu.encrypt.UserCertificates");
		assertEquals(2, set.getCertificates().size());

		// Encrypted for the test user alone, the message carries one recipient entry, and the
		// device can open it.
		byte[] forAna = Crypt.getInstance().encrypt(new ByteArrayInputStream(DOCUMENT), new X509Certificate[] { TestPki.USER });
		CipheredDataPKCS7 one = parse(forAna);
		assertEquals(1, one.getIssuerAndSerialNumbers().size());
		assertArrayEquals(DOCUMENT, one.decrypt(one.getIssuerAndSerialNumbers().get(0)));

		// With two recipients the test does not rely on the order of entries, so each entry is
		// matched to its certificate by issuer and serial number.
		byte[] forBoth = Crypt.getInstance().encrypt(new ByteArrayInputStream(DOCUMENT), new X509Certificate[] { bob, TestPki.USER });
		CipheredDataPKCS7 two = parse(forBoth);
		List<X509Certificate> found = new ArrayList<X509Certificate>();
		IssuerAndSerialNumber forBob = null, toAna = null;
		for (IssuerAndSerialNumber recipient : two.getIssuerAndSerialNumbers()) {
			// Looks the recipient up in the configured folder by issuer name and serial number.
			X509Certificate cert = set.findCertificate(recipient.getName(), recipient.getCertificateSerialNumber().getValue());
			found.add(cert);
			// Any entry that is not the extra certificate's is taken as the test user's.
			if (cert.equals(bob))
				forBob = recipient;
			else
				toAna = recipient;
		}
		// Compared as sets, so the order of recipient entries does not matter.
		assertEquals(new HashSet<X509Certificate>(Arrays.asList(bob, TestPki.USER)), new HashSet<X509Certificate>(found));
		assertArrayEquals(DOCUMENT, two.decrypt(toAna));

		try {
			// The device holds no key for the extra certificate, so decrypting its entry fails
			// with SYSTEM.SIGDEVICE_NO_CERTIFICATE.
			two.decrypt(forBob);
			fail("the keystore holds no key of Bob's");
		} catch (ISMException e) {
			assertEquals("SYSTEM.SIGDEVICE_NO_CERTIFICATE", e.getErrorKey());
		}
		try {
			// Plain text is not PKCS#7.
			parse(DOCUMENT);
			fail();
		} catch (ISMException e) {
			assertEquals("PARAMS.PKCS7_BADFORMAT", e.getErrorKey());
		}
	}

	@Test
	public void anUnsetOrMissingFolderHasNoCertificates() throws Exception {
		// With no preferences set, the folder key is absent and gives no certificates and a null
		// location; a path that does not exist also gives an empty set rather than an error.
		TestPki.configure();
		CertificateSet unset = new CertificateSet("menu.encrypt.UserCertificates");
		assertTrue(unset.getCertificates().isEmpty());
		assertNull(unset.getLocation());
		TestPki.configure("menu.encrypt.UserCertificates", new File(TestPki.DIR, "missing").getPath());
		assertTrue(new CertificateSet("menu.encrypt.UserCertificates").getCertificates().isEmpty());
	}

	@Test
	public void cipherClientRoundTripsThroughTheDevice() throws Exception {
		ByteArrayOutputStream ciphered = new ByteArrayOutputStream();
		// Ciphers for the device's own key, then deciphers from a fresh stream over the output.
		CipherClient.getInstance().rawSelfCipher(new ByteArrayInputStream(DOCUMENT), ciphered);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		CipherClient.getInstance().rawSelfDecipher(new ByteArrayInputStream(ciphered.toByteArray()), plain);
		assertArrayEquals(DOCUMENT, plain.toByteArray());
		// only the ciphered key, a byte array, is read back as an object
		ByteArrayOutputStream notAKey = new ByteArrayOutputStream();
		// A stream that starts with a serialized object of another class where the ciphered key is
		// expected.
		new ObjectOutputStream(notAKey).writeObject(new Date());
		try {
			CipherClient.getInstance().rawSelfDecipher(new ByteArrayInputStream(notAKey.toByteArray()), plain);
			fail();
		} catch (InvalidClassException e) {
			// refused before it is made
		}

		// a device that only signs
		final SignatureDevice keystore = ISMPreferences.getInstance().getSignatureDevice();
		// The proxy passes each call through to the keystore device but is an instance of
		// SignatureDevice only, not of the keystore's own class; deciphering with it fails with
		// SYSTEM.NOT_IMPLEMENTED.
		SignatureDevice signingOnly = (SignatureDevice) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SignatureDevice.class }, (proxy, method, args) -> method.invoke(keystore, args));
		Sig.getInstance().setSignatureDevice(signingOnly);
		try {
			CipherClient.getInstance().rawSelfDecipher(new ByteArrayInputStream(ciphered.toByteArray()), plain);
			fail();
		} catch (ISMException e) {
			assertEquals("SYSTEM.NOT_IMPLEMENTED", e.getErrorKey());
		}
	}

}
