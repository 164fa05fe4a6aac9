package es.evsabex.ism.sig.formats;

import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;

import java.io.InputStream;

/**
 * The PKCS#7 name of the CMS signature format.
 */
public class CertifiedSignaturePKCS7 extends CertifiedSignatureCMS {

	public CertifiedSignaturePKCS7() {
	}

	/**
	 * Parses a PKCS#7 signature.
	 */
	public CertifiedSignaturePKCS7(InputStream aSignature) throws ISMParametersException, ISMSystemException {
		parse(aSignature);
	}

}
