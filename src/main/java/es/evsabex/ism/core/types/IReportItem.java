package es.evsabex.ism.core.types;

import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.PKI;

/**
 * The verification of one signature.
 */
public interface IReportItem {

	CertificateWrapper getSigner();

	SigningTime getTimeStamp();

	/** the signature was made with the signer's key */
	boolean hasValidity();

	/** the signed document is unchanged */
	boolean hasIntegrity();

	PKI.CertificateValidity getCertificateValidity();

}
