package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.general.ISMException;

/**
 * A certificate is not valid; its validity says why (error key
 * PKI.&lt;validity&gt;).
 */
public class ISMCertificateException extends ISMException {

	private static final long serialVersionUID = 1L;

	private final PKI.CertificateValidity m_aValidity;

	public ISMCertificateException(PKI.CertificateValidity aValidity, Throwable aCause, String aDetail) {
		super("PKI." + aValidity.name(), aCause, aDetail);
		m_aValidity = aValidity;
	}

	public PKI.CertificateValidity getValidity() {
		return m_aValidity;
	}

}
