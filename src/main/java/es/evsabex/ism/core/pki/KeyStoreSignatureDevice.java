package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.callbacks.CallbackRegistry;
import es.evsabex.ism.core.callbacks.CertificateSelectionCallback;
import es.evsabex.ism.core.callbacks.PinEntryCallback;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.ISMUserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.security.auth.login.LoginException;

import org.bouncycastle.asn1.x509.X509Name;

/**
 * The signature device over a java.security.KeyStore named by the setting
 * core.KeyStore as "TYPE,config": a keystore file, e.g. "PKCS12,/path/id.p12",
 * or a PKCS#11 token through the JDK's SunPKCS11 provider, e.g.
 * "PKCS11,/usr/lib/softhsm/libsofthsm2.so" (the module's first slot). The PIN
 * comes from beginAuthenticatedSession(pin), else from the PinEntryCallback.
 */
public class KeyStoreSignatureDevice implements SignatureDevice, PrivateKeySelector, DecryptionDevice {

	/** key usage bits: digitalSignature, nonRepudiation, keyEncipherment, dataEncipherment */
	private static final int[] SIGNING_BITS = { 0, 1 }, ENCIPHERMENT_BITS = { 2, 3 };

	private KeyStore m_aKeyStore = null;

	private char[] m_acPin = null;

	private boolean m_zSession = false;

	private KeyStore.PrivateKeyEntry m_aSelected = null;

	/** BouncyCastle for keystore files, the token's provider for PKCS#11 */
	private Provider m_aProvider = SecurityProviders.getInstance().getBouncyCastleProvider();

	/** one SunPKCS11 provider per module */
	private static final Map<String, Provider> PKCS11_PROVIDERS = new HashMap<String, Provider>();

	private String getConfig() throws ISMSystemException {
		String aConfig = ISMPreferences.getInstance().getStringProperty("core.KeyStore");
		if (aConfig == null || aConfig.indexOf(',') < 0)
			throw new ISMSystemException("SYSTEM.PROPERTY_INCORRECT", null, "core.KeyStore=" + aConfig);
		return aConfig;
	}

	public synchronized void open() throws ISMSystemException, ISMUserException {
		if (m_aKeyStore != null)
			return;
		char[] acPin = m_acPin != null ? m_acPin : askPin();
		m_aKeyStore = load(acPin);
		m_acPin = acPin;
	}

	private char[] askPin() throws ISMSystemException, ISMUserException {
		PinEntryCallback aCallback = CallbackRegistry.getInstance().getPinEntryCallback();
		if (aCallback == null)
			throw new ISMUserException("USER.NO_PIN");
		String aPin = aCallback.getPin(getConfig().split(",", 2)[1]);
		if (aPin == null)
			throw new ISMUserException("USER.NO_PIN");
		return aPin.toCharArray();
	}

	/**
	 * The login to a token lasts while one of its sessions is open. By
	 * default (explicitCancel=true) SunPKCS11 closes the session of each
	 * digest it finishes: the content digest of an attached signature closed
	 * the last session, the token logged out and the private key's handle
	 * was lost before the signature. With explicitCancel=false the session
	 * goes back to the pool.
	 */
	private static synchronized Provider getPkcs11Provider(String aModule) throws ISMSystemException {
		Provider aProvider = PKCS11_PROVIDERS.get(aModule);
		if (aProvider == null) {
			try {
				aProvider = Security.getProvider("SunPKCS11").configure("--name=ISM-" + PKCS11_PROVIDERS.size()
						+ "\nlibrary=" + aModule + "\nexplicitCancel=false\n");
			} catch (RuntimeException e) {
				throw new ISMSystemException("SYSTEM.SIGDEVICE_ERROR_PKCS11MODULE", e, aModule);
			}
			PKCS11_PROVIDERS.put(aModule, aProvider);
		}
		return aProvider;
	}

	private KeyStore load(char[] acPin) throws ISMSystemException, ISMUserException {
		String[] aConfig = getConfig().split(",", 2);
		try {
			if (aConfig[0].trim().equalsIgnoreCase("PKCS11")) {
				m_aProvider = getPkcs11Provider(aConfig[1].trim());
				KeyStore aKeyStore = KeyStore.getInstance("PKCS11", m_aProvider);
				aKeyStore.load(null, acPin);
				return aKeyStore;
			}
			m_aProvider = SecurityProviders.getInstance().getBouncyCastleProvider();
			KeyStore aKeyStore = KeyStore.getInstance(aConfig[0].trim());
			InputStream aIn = new FileInputStream(aConfig[1].trim());
			try {
				aKeyStore.load(aIn, acPin);
			} finally {
				aIn.close();
			}
			return aKeyStore;
		} catch (IOException e) {
			if (e.getCause() instanceof UnrecoverableKeyException || e.getCause() instanceof LoginException)
				throw new ISMUserException("USER.WRONG_PIN", e, null);
			throw new ISMSystemException("SYSTEM.SIGDEVICE_ERROR_KEYSTORE", e, aConfig[1]);
		} catch (GeneralSecurityException e) {
			throw new ISMSystemException("SYSTEM.SIGDEVICE_ERROR_KEYSTORE", e, aConfig[1]);
		}
	}

	/**
	 * Outside an authenticated session, the keystore and the PIN are
	 * forgotten: the user is asked again next time.
	 */
	public synchronized void close() {
		m_aSelected = null;
		if (!m_zSession) {
			m_aKeyStore = null;
			m_acPin = null;
			if (m_aProvider instanceof AuthProvider) {
				try {
					((AuthProvider) m_aProvider).logout();
				} catch (LoginException e) {
					// the token is gone: nothing to log out of
				}
			}
		}
	}

	public synchronized X509Certificate getCertificate(byte bKeyUsageIndex) throws ISMSystemException,
			ISMUserException {
		open();
		List<X509Certificate> aCerts = getCertificates(bKeyUsageIndex);
		if (aCerts.isEmpty())
			throw new ISMSystemException("SYSTEM.SIGDEVICE_NO_CERTIFICATE", null, null);
		int iIndex = 0;
		CertificateSelectionCallback aCallback = CallbackRegistry.getInstance().getCertSelectionCallback();
		if (aCerts.size() > 1 && aCallback != null)
			iIndex = aCallback.selectCertificate(aCerts);
		X509Certificate aCert = aCerts.get(iIndex);
		m_aSelected = getMatchingPrivateKeyEntry(aCert);
		return aCert;
	}

	public synchronized X509Certificate getCertificate(Principal aIssuer, BigInteger aSerial)
			throws ISMSystemException, ISMUserException {
		open();
		X509Name aIssuerName = CertificationPath.toName(aIssuer);
		for (X509Certificate aCert : getCertificates()) {
			if (aCert.getSerialNumber().equals(aSerial)
					&& X509Name.getInstance(aCert.getIssuerX500Principal().getEncoded()).equals(aIssuerName)) {
				m_aSelected = getMatchingPrivateKeyEntry(aCert);
				return aCert;
			}
		}
		throw new ISMSystemException("SYSTEM.SIGDEVICE_NO_CERTIFICATE", null, aIssuer + ", " + aSerial);
	}

	/**
	 * The certificates that have a private key; without a PIN, those that can
	 * be read.
	 */
	public synchronized List<X509Certificate> getCertificates() throws ISMSystemException {
		KeyStore aKeyStore = m_aKeyStore;
		if (aKeyStore == null) {
			try {
				open();
				aKeyStore = m_aKeyStore;
			} catch (ISMUserException e) {
				try {
					aKeyStore = load(null);
				} catch (ISMUserException e2) {
					return Collections.emptyList();
				}
			}
		}
		List<X509Certificate> aCerts = new ArrayList<X509Certificate>();
		try {
			for (String aAlias : Collections.list(aKeyStore.aliases()))
				if (aKeyStore.isKeyEntry(aAlias) && aKeyStore.getCertificate(aAlias) instanceof X509Certificate)
					aCerts.add((X509Certificate) aKeyStore.getCertificate(aAlias));
		} catch (GeneralSecurityException e) {
			throw new ISMSystemException("SYSTEM.SIGDEVICE_ERROR_KEYSTORE", e, null);
		}
		return aCerts;
	}

	/**
	 * The certificates whose key usage fits the index (any for -1, signing
	 * for 0 to 2, key encipherment for 3 and 4).
	 */
	public synchronized List<X509Certificate> getCertificates(byte bKeyUsageIndex) throws ISMSystemException {
		int[] aiBits = bKeyUsageIndex < 0 ? null : bKeyUsageIndex <= 2 ? SIGNING_BITS : ENCIPHERMENT_BITS;
		List<X509Certificate> aCerts = new ArrayList<X509Certificate>();
		for (X509Certificate aCert : getCertificates()) {
			boolean[] azKeyUsage = aCert.getKeyUsage();
			boolean zFits = aiBits == null || azKeyUsage == null;
			for (int i = 0; !zFits && i < aiBits.length; i++)
				zFits = azKeyUsage[aiBits[i]];
			if (zFits)
				aCerts.add(aCert);
		}
		return aCerts;
	}

	public boolean requiresUserAuthentication() {
		return true;
	}

	public synchronized void beginAuthenticatedSession() throws ISMSystemException, ISMUserException {
		endAuthenticatedSession();
		open();
		m_zSession = true;
	}

	public synchronized void beginAuthenticatedSession(String aPin) throws ISMSystemException,
			ISMParametersException {
		if (aPin == null || aPin.length() == 0)
			throw new ISMParametersException("PARAMS.NULL_PIN", null, null);
		endAuthenticatedSession();
		m_acPin = aPin.toCharArray();
		m_zSession = true;
	}

	public synchronized void endAuthenticatedSession() {
		m_zSession = false;
		close();
	}

	public synchronized KeyStore.PrivateKeyEntry getMatchingPrivateKeyEntry(X509Certificate aCert) {
		try {
			String aAlias = m_aKeyStore.getCertificateAlias(aCert);
			if (aAlias == null)
				return null;
			return (KeyStore.PrivateKeyEntry) m_aKeyStore.getEntry(aAlias, new KeyStore.PasswordProtection(m_acPin));
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	public synchronized KeyStore.PrivateKeyEntry getSelectedPrivateKeyEntry() {
		return m_aSelected;
	}

	/**
	 * Keys of a keystore file are used through BouncyCastle, those of a token
	 * through its provider.
	 */
	public Provider getProvider() {
		return m_aProvider;
	}

	public synchronized byte[] decryptData(byte[] abData) throws ISMSystemException {
		try {
			if (m_aSelected == null)
				getCertificate((byte) 3);
			Cipher aCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", getProvider());
			aCipher.init(Cipher.DECRYPT_MODE, m_aSelected.getPrivateKey());
			return aCipher.doFinal(abData);
		} catch (ISMUserException e) {
			throw new ISMSystemException("SYSTEM.SIGDEVICE_ERROR_KEYSTORE", e, e.getMessage());
		} catch (GeneralSecurityException e) {
			throw new ISMSystemException("SYSTEM.DECRYPTION_ERROR", e, null);
		}
	}

}
