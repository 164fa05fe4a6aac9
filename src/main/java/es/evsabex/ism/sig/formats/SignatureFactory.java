package es.evsabex.ism.sig.formats;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.SignatureDevice;
import es.evsabex.ism.core.types.CertifiedSignature;

public class SignatureFactory {
    
    private static final String DEFAULT_FORMAT = "PKCS7";
    
    /**
     * Static method which creates a signature of the format set in
     * core.SignatureFormat ISM Preference parameter asociated with
     * the given SignatureDevice
     * 
     * @param signatureDevice the SignatureDevice to which the signature should be associated
     * @return  a new CertifiedSignature of the format currently specified in core.SignatureFormat
     *  ISM Preference parameter associated to the given SignatureDevice
     * @throws ISMSystemException if the format is not available
     */
    public static CertifiedSignature createInstance(SignatureDevice signatureDevice) throws ISMSystemException {
        
        String format = getDefaultFormat();
        return createInstance(format, signatureDevice);
    }
    
    /**
     * Static method which creates a signature of the format set in
     * core.SignatureFormat ISM Preference parameter.
     * 
     * @return  a new CertifiedSignature of the format currently specified in core.SignatureFormat
     *  ISM Preference parameter
     * @throws ISMSystemException if the format is not available
     */
    public static CertifiedSignature createInstance() throws ISMSystemException {
        
        String format = getDefaultFormat();
        return createInstance(format);
    }
    
    /**
     * Static method which creates a signature of the format given by
     * the parameter and associates to the given SignatureDevice
     * 
     * @param format the name of format of signature (e.g. CAdES, XAdES, XMLDsig, ...)
     * @param signatureDevice the SignatureDevice to which the signature should be associated
     * @return  a new CertifiedSignature of the format given by the parameter and associated
     *  to the given SignatureDevice
     * @throws ISMSystemException if the format is not available
     */
    public static CertifiedSignature createInstance(String format, SignatureDevice signatureDevice) throws ISMSystemException {
        
        CertifiedSignature signature = createInstance(format);
        signature.setSignatureDevice(signatureDevice);
        return signature;
    }
    
    /**
     * Static method which creates a signature of the format given by
     * the parameter
     * 
     * @param format the name of format of signature (e.g. CAdES, XAdES, XMLDsig, ...)
     * @return  a new CertifiedSignature of the format given by the parameter
     * @throws ISMSystemException if the format is not available
     */
    public static CertifiedSignature createInstance(String format) throws ISMSystemException {
        
        // We make sure to have a formatting coherent with the class names
        format = format.toUpperCase();
        String key = "sig." + format;
        format = ISMPreferences.getInstance().getStringProperty(key, format);
        ClassLoader loader = SignatureFactory.class.getClassLoader();
        String signatureClassName =
            "es.evsabex.ism.sig.formats.CertifiedSignature" + format;
        try {
            Class<?> signatureClass = loader.loadClass(signatureClassName);
            CertifiedSignature signatureInstance = (CertifiedSignature) signatureClass.newInstance();
            return signatureInstance;
        } catch (Exception e) {
            throw new ISMSystemException("SYSTEM.PROPERTY_INCORRECT", e, format);
        }
    }
    
    /**
     * Returns the default certified signature format currently establised in the
     * corresponding ISM preferences parameter.
     * 
     * @return the name of the default certified signature format
     * @throws ISMSystemException if the default format is not available
     */
    private static String getDefaultFormat() throws ISMSystemException {
        
        ISMPreferences prefs = ISMPreferences.getInstance();
        String format = prefs.getStringProperty("core.SignatureFormat", DEFAULT_FORMAT);
        return format;
    }
}
