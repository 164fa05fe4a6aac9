package es.evsabex.ism.sig;

import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.service.ISMServiceException;
import es.evsabex.ism.core.service.ServiceBroker;
import es.evsabex.ism.core.types.SigningTime;
import es.evsabex.ism.sig.service.IdentityService;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 *	Clase que actua como proxy para el servicio de validación de certificados. 
 *	El servicio real se obtiene a través de ServiceBroker.
 */
public class ValidationProxy {

    
    public static void validateCertificate(X509Certificate cert) throws ISMServiceException, ISMSystemException,
        ISMParametersException, ISMCertificateException {
        // Cargamos el servicio de verificación de certificados:
        ServiceBroker broker = ServiceBroker.getInstance();
        IdentityService idService = (IdentityService) broker.loadService(
                "sig", "Identity");
        
        byte[] abCert;
        try{
            abCert = cert.getEncoded();
        }
        catch (CertificateEncodingException e) {
            throw new ISMCertificateException(PKI.CertificateValidity.WRONG_ENCODING, e, null);
        }

        PKI.CertificateValidity certValidity = idService.validateCertificate(abCert, 
                SigningTime.getInstance().getDate(), null, (byte) 1);
        // Vemos si se ha cumplido correctamente la validación:
        if (certValidity != PKI.CertificateValidity.OK)
            throw certValidity.getCause();
    }
}
