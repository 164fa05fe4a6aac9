/*
 * Picks the revocation method from what is available. OCSP is tried when global responders are
 * configured or the certificate names its own, and CRL is used when the certificate lists
 * distribution points.
 */
package es.evsabex.ism.sig.validation;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.ISMCertificateException;

import java.security.cert.X509Certificate;
import java.util.Date;

public class ValidatorByCertificateInfo implements CertificateStatusValidator {

    public void verifyRevocation(X509Certificate cert, Date date) throws ISMCertificateException, ISMSystemException,
          ISMParametersException {

        ISMSystemException lastException = null;

        CertificateWrapper certWrapper = new CertificateWrapper(cert);
        String defaultOSCPResponders = ISMPreferences.getInstance().getOCSPResponders();
        boolean hasDefaultResp = (defaultOSCPResponders != null
                                  && !defaultOSCPResponders.equals(""));
        boolean certHasOcspResponders = (certWrapper.getOcspResponders().size() > 0);

        // A null or empty global responder setting counts as none.
        if (hasDefaultResp || certHasOcspResponders) {
           try{
             ValidatorByOCSP.getInstance().verifyRevocation(cert, date);
           }
           catch(ISMSystemException e){
             lastException = e;
             // A system error from OCSP is fatal only when the certificate names its own
             // responders. With only global responders, the code falls through to CRL; certificate
             // exceptions from OCSP propagate unchanged.
             if(certHasOcspResponders) throw lastException;
          }
        }
        // If neither OCSP nor CRL applies, the method returns without any check.
        if (certWrapper.getCrlDistributionPoints().size() > 0) {
            ValidatorByCRL.getInstance().verifyRevocation(cert, date);
        } else {
            if (lastException != null) throw lastException;
        }
    }

}
