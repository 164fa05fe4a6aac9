package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.ProxySession;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Certificate revocation lists.
 */
public class CRLUtils {

	/**
	 * Reads the CRL at the URL (http:, file:).
	 */
	public static X509CRL getCRL(String aUrl) throws IOException, CRLException {
		InputStream aIn = new URL(aUrl).openStream();
		try {
			return (X509CRL) SecurityProviders.getInstance().getX509CertificateFactory().generateCRL(aIn);
		} catch (ISMSystemException e) {
			throw new CRLException(e.getMessage());
		} finally {
			aIn.close();
		}
	}

	/**
	 * @throws ISMCertificateException REVOKED when the CRL lists the
	 *             certificate as revoked before the date
	 * @throws ISMSystemException there is no CRL
	 */
	public static void checkAgainstCRL(X509CRL aCRL, X509Certificate aCert, Date aDate)
			throws ISMCertificateException, ISMSystemException {
		if (aCRL == null)
			throw new ISMSystemException("SYSTEM.CRLEXCEPTION", null, "no CRL available");
		X509CRLEntry aEntry = aCRL.getRevokedCertificate(aCert.getSerialNumber());
		if (aEntry != null && (aDate == null || !aEntry.getRevocationDate().after(aDate)))
			throw new ISMCertificateException(PKI.CertificateValidity.REVOKED, null, "revoked on "
					+ aEntry.getRevocationDate());
	}

	/**
	 * Opens the proxy session of the settings, if they ask for one, for the
	 * CRL downloads.
	 */
	public static void setUpProxyParameters() throws ISMSystemException {
		ProxySession aProxy = ProxySession.getInstance();
		if (aProxy.isProxyActive() && !aProxy.isOpened())
			aProxy.open();
	}

}
