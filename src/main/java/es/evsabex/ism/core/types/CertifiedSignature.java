package es.evsabex.ism.core.types;

import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.Encodable;
import es.evsabex.ism.core.pki.SignatureDevice;

import java.io.InputStream;
import java.security.cert.X509Certificate;

/**
 * A certified signature of a format (PKCS#7/CMS, PDF, XML): created with the
 * keys of a signature device, or parsed and verified.
 */
public interface CertifiedSignature {

	/** Whether the signed data goes inside the signature */
	enum Mode {
		ATTACHED, DETACHED
	}

	Mode MODE_ATTACHED = Mode.ATTACHED;

	Mode MODE_DETACHED = Mode.DETACHED;

	void setSignatureDevice(SignatureDevice device);

	/**
	 * Signs the data with a certificate of the device, chosen by the user.
	 */
	void create(InputStream dataToSign, Mode mode) throws ISMException;

	void create(InputStream dataToSign, Mode mode, X509Certificate cert) throws ISMException;

	/**
	 * Signs a digest computed beforehand.
	 */
	void create(byte[] abDigest, String digestAlgo, X509Certificate cert) throws ISMException;

	/**
	 * Signs the document at the URI, detached; only formats that refer to
	 * documents by URI support it.
	 */
	default void create(String uri, X509Certificate cert) throws ISMException {
		throw new ISMSystemException("SYSTEM.NOT_IMPLEMENTED", null, "signature of a URI");
	}

	/**
	 * The digest algorithm of a signature; not every format supports it.
	 */
	default String obtainDigestAlg(byte[] abSignature) throws ISMException {
		throw new ISMSystemException("SYSTEM.NOT_IMPLEMENTED", null, "obtain digest algorithm");
	}

	byte[] getEncoded() throws ISMSystemException;

	Encodable getSignedContent();

	CertificateWrapper[] getSignerCertificates();

	void parse(InputStream aSignature) throws ISMParametersException, ISMSystemException;

	/**
	 * Verifies a signature against the signed document.
	 */
	VerificationReport verify(InputStream aDocument) throws ISMException;

	/**
	 * Verifies a signature that holds the signed document.
	 */
	VerificationReport verify() throws ISMException;

	VerificationReport verifyFromHash(byte[] abHashDocument) throws ISMException;

}
