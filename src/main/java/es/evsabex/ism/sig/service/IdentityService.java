package es.evsabex.ism.sig.service;

import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.PKI;

import java.util.Date;

/**
 * Servicio de verificacion de certificados.
 */
public interface IdentityService {

	/**
	 * Validity of the certificate at the date, its chain given as XML (or
	 * null), for the operation (key usage index).
	 */
	PKI.CertificateValidity validateCertificate(byte[] abCertificate, Date aDate, String aCertChain, byte bOp)
			throws ISMSystemException, ISMParametersException;

	PKI.CertificateValidity validateCertificate(byte[] abCertificate, Date aDate, String aCertChain)
			throws ISMSystemException, ISMParametersException;

	PKI.CertificateValidity validateCertificate(byte[] abCertificate, Date aDate, byte bOp)
			throws ISMSystemException, ISMParametersException;

	PKI.CertificateValidity validateCertificate(byte[] abCertificate, Date aDate) throws ISMSystemException,
			ISMParametersException;

	/**
	 * The certification chain of the certificate, as XML.
	 */
	String getCertChain(byte[] abCertificate) throws ISMException;

}
