/*
 * Defines the contract for revocation checkers: an implementation inspects a certificate at a
 * given date, and a normal return means it reported no failure.
 */
package es.evsabex.ism.sig.validation;

import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.ISMCertificateException;

import java.security.cert.X509Certificate;
import java.util.Date;


public interface CertificateStatusValidator {


    public abstract void verifyRevocation(X509Certificate aCert, Date aDate)
      throws ISMCertificateException, ISMSystemException,ISMParametersException;


}
