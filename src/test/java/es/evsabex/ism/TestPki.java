package es.evsabex.ism;

import es.evsabex.ism.core.config.ISMPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import pki.TimeStampServer;

/**
 * Test PKI made at test time: a CA, certificates it issues, PKCS12 keystores,
 * a folder of trusted CA certificates, and the user's preferences file (the
 * system property ism.preferences) that the library reads.
 */
public class TestPki {

	public static final String PIN = "1234";

	public static final long DAY = 24L * 3600 * 1000;

	public static final File DIR;

	public static final File PREFERENCES;

	public static final KeyPair CA_KEYS, USER_KEYS, OTHER_KEYS;

	public static final X509Certificate CA;

	/** signs and enciphers, issued by CA, valid now */
	public static final X509Certificate USER;

	/** a folder holding CA's certificate */
	public static final File CA_FOLDER;

	/** a keystore holding USER */
	public static final File KEYSTORE;

	private static long serial = 1;

	private static X509Certificate tsaCertificate;

	private static String tsaUrl;

	static {
		try {
			if (Security.getProvider("BC") == null)
				Security.addProvider(new BouncyCastleProvider());
			DIR = Files.createTempDirectory("ism-test").toFile();
			PREFERENCES = new File(DIR, "ism-user.properties");
			System.setProperty("ism.preferences", PREFERENCES.getPath());
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			CA_KEYS = generator.generateKeyPair();
			USER_KEYS = generator.generateKeyPair();
			OTHER_KEYS = generator.generateKeyPair();
			CA = certificate("CN=Test CA,O=ISM Tests,C=ES", CA_KEYS, null, CA_KEYS.getPrivate(), 0, 3650, -1);
			USER = certificate("CN=Ana Test,E=ana@example.com,O=ISM Tests,C=ES", USER_KEYS, CA, CA_KEYS.getPrivate(),
					-1, 365, KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment
					| KeyUsage.dataEncipherment);
			CA_FOLDER = folderOf("ca", CA);
			KEYSTORE = keystore("user.p12", USER_KEYS.getPrivate(), USER, CA);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * A certificate valid from fromDays to toDays around now.
	 * 
	 * @param keyUsage KeyUsage bits, or -1 for a CA (no key usage for others: 0)
	 * @param extensions pairs of extension OID and value (an extended key usage is critical)
	 */
	public static X509Certificate certificate(String subject, KeyPair keys, X509Certificate issuer,
			PrivateKey issuerKey, int fromDays, int toDays, int keyUsage, Object... extensions) throws Exception {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(BigInteger.valueOf(serial++));
		generator.setSubjectDN(new X509Principal(subject));
		generator.setIssuerDN(issuer == null ? new X509Principal(subject) : new X509Principal(issuer
				.getSubjectX500Principal().getEncoded()));
		long now = System.currentTimeMillis();
		generator.setNotBefore(new Date(now + fromDays * DAY));
		generator.setNotAfter(new Date(now + toDays * DAY));
		generator.setPublicKey(keys.getPublic());
		generator.setSignatureAlgorithm("SHA1WithRSAEncryption");
		if (keyUsage == -1) {
			generator.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
			generator.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		} else if (keyUsage != 0) {
			generator.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(keyUsage));
		}
		for (int i = 0; i < extensions.length; i += 2)
			generator.addExtension((DERObjectIdentifier) extensions[i], extensions[i] == X509Extensions.ExtendedKeyUsage,
					(DEREncodable) extensions[i + 1]);
		return generator.generate(issuerKey, "BC");
	}

	/** a folder with the certificates, the first as PEM, the others as DER */
	public static File folderOf(String name, X509Certificate... certificates) throws Exception {
		File folder = new File(DIR, name);
		folder.mkdirs();
		for (int i = 0; i < certificates.length; i++) {
			byte[] der = certificates[i].getEncoded();
			if (i == 0) {
				String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der)
						+ "\n-----END CERTIFICATE-----\n";
				Files.write(new File(folder, "cert0.pem").toPath(), pem.getBytes());
			} else {
				Files.write(new File(folder, "cert" + i + ".cer").toPath(), der);
			}
		}
		return folder;
	}

	/** a PKCS12 keystore with one key and its chain, protected by PIN */
	public static File keystore(String name, PrivateKey key, X509Certificate... chain) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("key", key, PIN.toCharArray(), (Certificate[]) chain);
		File file = new File(DIR, name);
		OutputStream out = new FileOutputStream(file);
		keyStore.store(out, PIN.toCharArray());
		out.close();
		return file;
	}

	/**
	 * Writes the user's preferences file: PKCS7 format, KEYSTORE, CA_FOLDER, no
	 * revocation checks, then the given key/value pairs; and reads it again.
	 */
	public static void configure(String... keyValues) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("core.SignatureFormat", "PKCS7");
		properties.setProperty("core.KeyStore", "PKCS12," + KEYSTORE.getPath());
		properties.setProperty("core.CACertificates", CA_FOLDER.getPath());
		properties.setProperty("core.VerifyRevocation", "none");
		for (int i = 0; i < keyValues.length; i += 2)
			properties.setProperty(keyValues[i], keyValues[i + 1]);
		OutputStream out = new FileOutputStream(PREFERENCES);
		properties.store(out, null);
		out.close();
		ISMPreferences.getInstance().reloadProperties();
	}


	/**
	 * The URL of a stand-in time stamping authority, started once, whose
	 * certificate CA issued.
	 */
	public static synchronized String tsaUrl() throws Exception {
		if (tsaUrl == null) {
			tsaCertificate = certificate("CN=Test TSA,C=ES", OTHER_KEYS, CA, CA_KEYS.getPrivate(), -1, 30,
					KeyUsage.digitalSignature, X509Extensions.ExtendedKeyUsage, new ExtendedKeyUsage(
							KeyPurposeId.id_kp_timeStamping));
			TimeStampServer tsa = new TimeStampServer(0, OTHER_KEYS.getPrivate(), tsaCertificate);
			tsa.start();
			tsaUrl = "http://127.0.0.1:" + tsa.getPort() + "/";
		}
		return tsaUrl;
	}

	public static synchronized X509Certificate tsaCertificate() throws Exception {
		tsaUrl();
		return tsaCertificate;
	}

}
