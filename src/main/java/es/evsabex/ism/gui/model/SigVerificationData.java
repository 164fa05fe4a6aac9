package es.evsabex.ism.gui.model;

import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.gui.i18n.Messages;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * This class is responsible to take a VerificationReport from a
 * CertifiedSignature and extract all the data that the graphical user interface
 * needs to show the verification results.
 * 
 */
public class SigVerificationData implements IVerificationData {

    /**
     * The signature that the wrapper wraps
     */
    private final CertifiedSignature signature;

    /**
     * The verification report of the signature
     */
    private final VerificationReport report;

    /**
     * This variable represents the last position in the signer certificate
     * array.
     */
    private final int lastSigner;

    /**
     * Creates a new SigVerificationData with the given CertifiedSignature.
     * 
     * @param aSignature
     *            the signature to wrap
     * @param report
     *            the verification report that contains all the verifications
     *            done to the signature.
     */
    public SigVerificationData(CertifiedSignature aSignature,
            VerificationReport report) {
        this.signature = aSignature;
        this.report = report;
        this.lastSigner = report.getSize() - 1;
    }

    /**
     * @return the given subject field of the last signer certificate, or
     *         <code>null</code> if it cannot be read.
     */
    public String getSubjectField(String aField) {
        String aSignerField;
        try {
            aSignerField = this.signature
                    .getSignerCertificates()[lastSigner].getSubjectData(aField);
        } catch (Exception e) {
            aSignerField = null;
        }
        return aSignerField;
    }

    /**
     * @return the given issuer field of the last signer certificate, or
     *         <code>null</code> if it cannot be read.
     */
    public String getIssuerField(String aField) {
        String aIssuerField;
        try {
            aIssuerField = this.signature
                    .getSignerCertificates()[lastSigner].getIssuerData(aField);
        } catch (Exception e) {
            aIssuerField = null;
        }
        return aIssuerField;
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#getSubjectCN()
     */
    public String getSubjectCN() {
        return getSubjectField("CN"); //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#getSubjectDN()
     */
    public String getSubjectDN() {
        String aSignerDN = this.signature.getSignerCertificates()[lastSigner]
                .getSubjectDN();
        return aSignerDN;
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#getSubjectEmail()
     */
    public String getSubjectEmail() {
        return getSubjectField("E"); //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#getIssuerCN()
     */
    public String getIssuerCN() {
        return getIssuerField("CN"); //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#getIssuerDN()
     */
    public String getIssuerDN() {
        String aIssuerDN = this.signature.getSignerCertificates()[lastSigner]
                .getIssuerDN();
        return aIssuerDN;
    }

    /*
     * (non-Javadoc)
     * 
     * @see es.evsabex.ism.gui.model.IVerificationData#isSignatureValid()
     */
    public boolean isSignatureValid() {
        return this.report.allSignaturesCorrect();
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#hasIntegrity()
     */
    public boolean hasIntegrity() {
        return this.report.getElementAt(lastSigner).hasIntegrity();
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#hasValidity()
     */
    public boolean hasValidity() {
        return this.report.getElementAt(lastSigner).hasValidity();
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#getSignerCertificate()
     */
    public X509Certificate getSignerCertificate() {
        return this.signature.getSignerCertificates()[lastSigner].getCertificate();
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#getCertificateValidity()
     */
    public PKI.CertificateValidity getCertificateValidity() {
        return this.report.getElementAt(lastSigner).getCertificateValidity();
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#getSigningTime()
     */
    public Date getSigningTime() {
        return this.report.getElementAt(lastSigner).getTimeStamp().getDate();
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#getVerifiedItemName()
     */
    public String getVerifiedItemName() {
        return Messages.getString("GUI.DIGITAL_SIGNATURE"); //$NON-NLS-1$
    }

}
