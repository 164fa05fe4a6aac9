package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMSystemException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.X509Name;

/**
 * The certificates (PEM or DER files) of the folder that a setting names;
 * other files are skipped.
 */
public class CertificateSet {

	private final String m_aLocation;

	private final List<X509Certificate> m_aCertificates = new ArrayList<X509Certificate>();

	/**
	 * @param aPropertyName the setting that names the folder
	 */
	public CertificateSet(String aPropertyName) throws ISMSystemException {
		m_aLocation = ISMPreferences.getInstance().getStringProperty(aPropertyName);
		File[] aFiles = m_aLocation == null ? null : new File(m_aLocation).listFiles();
		if (aFiles == null)
			return;
		for (File aFile : aFiles) {
			if (!aFile.isFile())
				continue;
			try {
				InputStream aIn = new FileInputStream(aFile);
				try {
					for (Certificate aCert : SecurityProviders.getInstance().getX509CertificateFactory()
							.generateCertificates(aIn))
						m_aCertificates.add((X509Certificate) aCert);
				} finally {
					aIn.close();
				}
			} catch (Exception e) {
				// not a certificate file: skipped
			}
		}
	}

	public List<X509Certificate> getCertificates() {
		return m_aCertificates;
	}

	/**
	 * The folder, as the setting names it (null if unset).
	 */
	public String getLocation() {
		return m_aLocation;
	}

	/**
	 * The certificate with that issuer and serial number, or null.
	 */
	public X509Certificate findCertificate(X509Name aIssuer, BigInteger aSerial) {
		for (X509Certificate aCert : m_aCertificates)
			if (aCert.getSerialNumber().equals(aSerial)
					&& X509Name.getInstance(aCert.getIssuerX500Principal().getEncoded()).equals(aIssuer))
				return aCert;
		return null;
	}

}
