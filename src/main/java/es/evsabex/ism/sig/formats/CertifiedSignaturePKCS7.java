package es.evsabex.ism.sig.formats;

import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.SecurityProviders;

import java.io.InputStream;

/**
 * The PKCS#7 name of the CMS signature format.
 */
public class CertifiedSignaturePKCS7 extends CertifiedSignatureCMS {

	/**
	 * The CMS code names BouncyCastle ("BC") as its provider: it is installed
	 * here for callers that start with a signature, not with Sig.
	 */
	public CertifiedSignaturePKCS7() {
		SecurityProviders.getInstance();
	}

	/**
	 * Parses a PKCS#7 signature.
	 */
	public CertifiedSignaturePKCS7(InputStream aSignature) throws ISMParametersException, ISMSystemException {
		this();
		parse(aSignature);
	}

}
