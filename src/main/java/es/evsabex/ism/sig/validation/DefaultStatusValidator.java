/*
 * Fallback revocation checker whose verifyRevocation is empty, so it never throws and every
 * certificate passes at any date. getInstance lazily creates and reuses one shared instance.
 */
package es.evsabex.ism.sig.validation;

import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.ISMCertificateException;

import java.security.cert.X509Certificate;
import java.util.Date;


public class DefaultStatusValidator implements CertificateStatusValidator {


    private static DefaultStatusValidator s_aSingleObject = null;
    static DefaultStatusValidator getInstance()
        {
        if (s_aSingleObject==null) s_aSingleObject = new DefaultStatusValidator();
        return s_aSingleObject;
    }

    public void verifyRevocation( final X509Certificate aCert, final Date aDate )
    throws ISMCertificateException, ISMSystemException {
    }

}
