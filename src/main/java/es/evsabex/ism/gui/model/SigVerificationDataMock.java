package es.evsabex.ism.gui.model;

import es.evsabex.ism.core.pki.PKI;

import java.security.cert.X509Certificate;
import java.util.Date;

public class SigVerificationDataMock implements IVerificationData {

    boolean m_zIntegrity;

    PKI.CertificateValidity m_certVal;

    /**
     * Creates a new instance of SigVerificationDataMock with the given
     * integrity and certificate validity.
     * 
     * @param zIntegrity
     *            the boolean value to be returned as integrity
     * @param certVal
     *            the certificate validity to be returned
     */
    public SigVerificationDataMock(boolean zIntegrity,
            PKI.CertificateValidity certVal) {
        m_zIntegrity = zIntegrity;
        m_certVal = certVal;
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#getSubjectCN()
     */
    public String getSubjectCN() {
        return "Jordi Prova i Mostra"; //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#getSubjectDN()
     */
    public String getSubjectDN() {
        return "CN=Jordi Prova i Mostra, O=Exemple, OU=R&D, C=ES, SN=12345678"; //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#getSubjectEmail()
     */
    public String getSubjectEmail() {
        return "jprova@mail.example"; //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#getIssuerCN()
     */
    public String getIssuerCN() {
        return "Firma Amateur S.A."; //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#getIssuerDN()
     */
    public String getIssuerDN() {
        return "CN=Firma Amateur S.A., O=Exemple, C=ES"; //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#isSignatureValid()
     */
    public boolean isSignatureValid() {
        return true;
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#hasIntegrity()
     */
    public boolean hasIntegrity() {
        return m_zIntegrity;
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#hasValidity()
     */
    public boolean hasValidity() {
        return true;
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#getSignerCertificate()
     */
    public X509Certificate getSignerCertificate() {
        return null;
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#getCertificateValidity()
     */
    public PKI.CertificateValidity getCertificateValidity() {
        return m_certVal;
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#getSigningTime()
     */
    public Date getSigningTime() {
        return new Date();
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#getVerifiedItemName()
     */
    public String getVerifiedItemName() {
        return "mock signature"; //$NON-NLS-1$
    }

}
