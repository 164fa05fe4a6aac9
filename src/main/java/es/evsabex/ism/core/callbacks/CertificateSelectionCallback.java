package es.evsabex.ism.core.callbacks;

import es.evsabex.ism.core.general.ISMUserException;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Lets the user pick one of several certificates.
 */
public interface CertificateSelectionCallback {

	/**
	 * @return the index of the chosen certificate
	 * @throws ISMUserException the user cancelled
	 */
	int selectCertificate(List<X509Certificate> certList) throws CallbackException, ISMUserException;

}
