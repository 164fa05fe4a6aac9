/*
 * Parses an encoded certificate once in the constructor, then runs a fixed chain of checks on it
 * in assertAllValidity. The checks run in this order: key usage for signing, validity dates, the
 * issuing CA's signature over the certificate, and revocation through the strategy named in the
 * preferences. Each check throws on failure rather than returning a flag, so the first failing
 * step decides which exception the caller sees. The operation code set by setCertOp is shared
 * state. It enables the key-usage step and is passed to the certification path, so it must be set
 * before assertAllValidity to have any effect.
 */
package es.evsabex.ism.sig.validation;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.CertificationPath;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.pki.SecurityProviders;

import java.io.ByteArrayInputStream;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;


public class CertificateValidator {

    private X509Certificate m_aCert = null;
    /**
     * Operation code: 1 or 2 mean signature, 3 or 4 mean ciphering, and 0 means none; setCertOp
     * stores only these values.
     */
    private byte m_bOperation = 0;

    /**
     * A parse failure is wrapped in an ISMSystemException with the SYSTEM.CERT_CODING_ERROR key,
     * so a constructed instance always holds a parsed certificate.
     */
    public CertificateValidator(byte[] abCert) throws ISMSystemException {
        try {
            CertificateFactory aCF = SecurityProviders.getInstance().getX509CertificateFactory();
            m_aCert = (X509Certificate)aCF.generateCertificate(new ByteArrayInputStream(abCert));
        } catch(CertificateException e) {
            throw new ISMSystemException("SYSTEM.CERT_CODING_ERROR", e, "validator");
        }
    }

    public void assertAllValidity(final Date aDate)
        throws ISMCertificateException, ISMSystemException, ISMParametersException
    {
        // The chain holds only this certificate, so the CA lookup depends on whatever
        // CertificationPath can find on its own.
        List<X509Certificate> aCertChain = new LinkedList<X509Certificate>();
        aCertChain.add(m_aCert);
        assertAllValidity(aDate, aCertChain);
    }
    
    
    public void assertAllValidity(final Date aDate, final List<X509Certificate> aCertChain)
        throws ISMCertificateException, ISMSystemException, ISMParametersException
    {
        // The key-usage check runs only for operation codes 1 or 2; ciphering codes and 0 skip it.
        if(isSignature(m_bOperation))
            new CertificateWrapper(m_aCert).assertKeyUsageGoodForSigning();
        assertValidDate(aDate);
        assertValidCASignature(aCertChain);
        assertValidRevocationStatus(aDate);
    }


    private void assertValidDate(Date aDate)
            throws ISMCertificateException {
        try {
            // Expiry checking defaults to on, and any error reading the preferences is swallowed
            // so the check still runs. A null date skips the check entirely.
            boolean verifyExpiry = true;
            try {
                ISMPreferences prefs = ISMPreferences.getInstance();
                verifyExpiry = prefs.getBooleanProperty("core.VerifyExpiry", true);
            }
            catch (Exception e) {
            }
            if (verifyExpiry && aDate!=null) {
                m_aCert.checkValidity(aDate);
            }
        }
        catch (CertificateExpiredException e) {
            throw new ISMCertificateException(PKI.CertificateValidity.
                                              EXPIRED, e, null);
        }
        catch (CertificateNotYetValidException e) {
            throw new ISMCertificateException(PKI.CertificateValidity.
                                              NOTYETVALID,
                                              e, null);
        }
    }

    private void assertValidRevocationStatus(Date aDate)
        throws ISMCertificateException, ISMSystemException, ISMParametersException
    {
        // Preference value to checker: "crl", "crlmirror" and "ocsp" select those validators, and
        // "default" selects ValidatorByCertificateInfo. Any other value falls through to
        // DefaultStatusValidator, which accepts every certificate.
        ISMPreferences prefs= ISMPreferences.getInstance();
        String aVerifRevocation = prefs.getVerifyRevocation();
        CertificateStatusValidator aValidator;
        if (aVerifRevocation.equals("crl")){
            aValidator = ValidatorByCRL.getInstance();
        }
        else if (aVerifRevocation.equals("crlmirror")){
            aValidator = ValidatorByCRLMirror.getInstance();
        }
        else if (aVerifRevocation.equals("ocsp")){
            aValidator = ValidatorByOCSP.getInstance();
        }
        else if (aVerifRevocation.equals("default")){
            aValidator = new ValidatorByCertificateInfo();
        }
        else{
            aValidator = DefaultStatusValidator.getInstance();
        }
        aValidator.verifyRevocation(m_aCert, aDate);
    }

    private void assertValidCASignature(List<X509Certificate> aCertChain)
        throws ISMCertificateException, ISMSystemException, ISMParametersException
    {
        // The issuer name, to-be-signed bytes, signature and algorithm name are handed over so the
        // path can find the issuing CA and verify the signature itself. If getTBSCertificate
        // cannot encode, this maps to WRONG_ENCODING.
        CertificationPath aCertPath = CertificationPath.getInstance(aCertChain);
        try {
            Principal aIssuerDN = m_aCert.getIssuerDN();
            byte[] abTBSData = m_aCert.getTBSCertificate();
            byte[] abSignature = m_aCert.getSignature();
            String aCertSigAlgorithm = m_aCert.getSigAlgName();
            aCertPath.setRelatedCaRoot(m_bOperation);
            aCertPath.searchCAAndVerify(aIssuerDN, abTBSData, abSignature,
                                        aCertSigAlgorithm);
        }
        catch (CertificateEncodingException e) {
            throw new ISMCertificateException(PKI.CertificateValidity.
                                              WRONG_ENCODING, e, null);
        }
    }

    /**
     * Out-of-range codes reset to 0. For example, setCertOp(5) stores 0, while setCertOp(3) stores
     * 3, skips the key-usage check, and still passes 3 to setRelatedCaRoot.
     */
    public void setCertOp(byte bOp){
        boolean isSignature = isSignature(bOp);
        boolean isCiphering = isCiphering(bOp);
        if(isSignature || isCiphering){
            m_bOperation= bOp;
        }
        else m_bOperation=0;
    }

    private boolean isCiphering( byte bOp ) {
        boolean isCiphering = (bOp==3
                                || bOp==4);
        return isCiphering;
    }

    private boolean isSignature( byte bOp ) {
        boolean isSignature = (bOp==1
                                || bOp==2);
        return isSignature;
    }
}
