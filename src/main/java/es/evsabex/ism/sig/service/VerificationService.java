package es.evsabex.ism.sig.service;

import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.types.VerificationReport;

import java.io.InputStream;

/**
 * Servicio de verificacion de firmas.
 */
public interface VerificationService {

	/**
	 * Verifies a signature against the signed document.
	 */
	VerificationReport verifySignature(InputStream aDocument, InputStream aPkcs7) throws ISMException;

	/**
	 * Verifies a signature that holds the signed document.
	 */
	VerificationReport verifySignature(InputStream aPkcs7) throws ISMException;

}
