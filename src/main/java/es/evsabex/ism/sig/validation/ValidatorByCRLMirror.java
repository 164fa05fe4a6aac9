/*
 * Checks a certificate's revocation against a locally mirrored CRL. A single, lazily created
 * instance sets up proxy parameters and starts a CRLMirror thread. Each verifyRevocation call then
 * passes the mirror's current CRL, the certificate and the date to CRLUtils.checkAgainstCRL.
 */
package es.evsabex.ism.sig.validation;

import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CRLUtils;
import es.evsabex.ism.core.pki.ISMCertificateException;

import java.security.cert.X509Certificate;
import java.util.Date;


public class ValidatorByCRLMirror implements CertificateStatusValidator {
    
    private static ValidatorByCRLMirror s_aSingleObject = null;   
    private final CRLMirror m_aCrlMirror;
    
    private ValidatorByCRLMirror() throws ISMSystemException {
        CRLUtils.setUpProxyParameters();
        // The mirror downloads its CRL before start is called. A failed first download therefore
        // throws out of getInstance, no instance is stored, and the next call tries again.
        m_aCrlMirror = new CRLMirror();
        m_aCrlMirror.start();
    }
    
    public static synchronized ValidatorByCRLMirror getInstance() throws ISMSystemException { 
        if (s_aSingleObject==null){
            s_aSingleObject = new ValidatorByCRLMirror();
        }
        return s_aSingleObject;
    }
    
    public void verifyRevocation(X509Certificate aCert, Date aDate) 
                                    throws ISMCertificateException,
                                            ISMSystemException, 
                                            ISMParametersException 
    {
        CRLUtils.checkAgainstCRL(m_aCrlMirror.getCRL(), aCert, aDate);
    }
    
}
