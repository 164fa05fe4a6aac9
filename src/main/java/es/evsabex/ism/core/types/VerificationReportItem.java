/*
 * Holds the verification of one signature in fields that never change, filled by the constructor
 * and read through the IReportItem getters; hasValidity returns the authenticity flag.
 */
package es.evsabex.ism.core.types;

import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.PKI;

public class VerificationReportItem implements IReportItem {

	private final CertificateWrapper m_aSigner;

	private final SigningTime m_aTimeStamp;

	/**
	 * Returned by hasValidity: the signature was made with the signer's key.
	 */
	private final boolean m_zAuthenticity;

	private final boolean m_zIntegrity;

	private final PKI.CertificateValidity m_aCertValidity;

	public VerificationReportItem(CertificateWrapper aSigner, SigningTime aTimeStamp, boolean zAuthenticity,
			boolean zIntegrity, PKI.CertificateValidity aCertValidity) {
		m_aSigner = aSigner;
		m_aTimeStamp = aTimeStamp;
		m_zAuthenticity = zAuthenticity;
		m_zIntegrity = zIntegrity;
		m_aCertValidity = aCertValidity;
	}

	public CertificateWrapper getSigner() {
		return m_aSigner;
	}

	public SigningTime getTimeStamp() {
		return m_aTimeStamp;
	}

	public boolean hasValidity() {
		return m_zAuthenticity;
	}

	public boolean hasIntegrity() {
		return m_zIntegrity;
	}

	public PKI.CertificateValidity getCertificateValidity() {
		return m_aCertValidity;
	}

	public String toString() {
		// The output looks like signer, date: signature valid, document ALTERED, certificate
		// followed by the validity's text. It reads the time stamp's date, so the item expects a
		// time stamp to be given.
		return String.format("%1$s, %2$s: signature %3$s, document %4$s, certificate %5$s", m_aSigner,
				m_aTimeStamp.getDate(), m_zAuthenticity ? "valid" : "NOT valid", m_zIntegrity ? "intact" : "ALTERED",
				m_aCertValidity);
	}

}
