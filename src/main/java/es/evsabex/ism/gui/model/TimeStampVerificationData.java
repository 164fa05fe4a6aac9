package es.evsabex.ism.gui.model;

import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.pki.TimeStampInfo;
import es.evsabex.ism.gui.i18n.Messages;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * This class is responsible to take a TimeStampInfo and extract all the data
 * that the graphical user interface needs to show the time stamp verification
 * results.
 * 
 */
public class TimeStampVerificationData implements IVerificationData {

    /**
     * Constant that represents a not found data.
     */
    private static final String NOT_FOUND = Messages
            .getString("GUI.NOT_FOUND"); //$NON-NLS-1$

    /**
     * The TimeStamp that the wrapper wraps
     */
    private final TimeStampInfo timeStampInfo;

    /**
     * True if the timeStamp have the integrity of the data intact.
     */
    private final boolean integrity;

    /**
     * The certificate data of the TimeStamp Authority Certificate.
     */
    private final CertificateWrapper tsaCertificate;

    /**
     * Creates a new TimeStampVerificationData with the given TimeStampInfo.
     * 
     * @param aTSInfo
     *            the time stamp to wrap
     * @param integrity
     *            whether the time stamped data has integrity
     * @throws ISMSystemException
     *             if the TSA certificate cannot be wrapped
     */
    public TimeStampVerificationData(TimeStampInfo aTSInfo,
            boolean integrity)
            throws ISMSystemException {
        this.timeStampInfo = aTSInfo;
        this.integrity = integrity;
        this.tsaCertificate = new CertificateWrapper(
                aTSInfo.getTSACertificate());
    }

    /**
     * @return the given subject field of the TSA certificate, or a "not found"
     *         text if it cannot be read.
     */
    public String getSubjectField(String aField) {
        String aSignerField;
        try {
            aSignerField = this.tsaCertificate.getSubjectData(aField);
        } catch (Exception e) {
            aSignerField = NOT_FOUND;
        }
        return aSignerField;
    }

    /**
     * @return the given issuer field of the TSA certificate, or a "not found"
     *         text if it cannot be read.
     */
    public String getIssuerField(String aField) {
        String aIssuerField;
        try {
            aIssuerField = this.tsaCertificate.getIssuerData(aField);
        } catch (Exception e) {
            aIssuerField = NOT_FOUND;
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
        String aSignerDN = this.tsaCertificate.getSubjectDN();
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
        String aIssuerDN = this.tsaCertificate.getIssuerDN();
        return aIssuerDN;
    }

    /*
     * (non-Javadoc)
     * 
     * @see es.evsabex.ism.gui.model.IVerificationData#isSignatureValid()
     */
    public boolean isSignatureValid() {
        return this.timeStampInfo.isValid();
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#hasIntegrity()
     */
    public boolean hasIntegrity() {
        return this.integrity;
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#hasValidity()
     */
    public boolean hasValidity() {
        if (isSignatureValid() && hasIntegrity())
            return true;
        else
            return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see es.evsabex.ism.gui.model.IVerificationData#getSignerCertificate()
     */
    public X509Certificate getSignerCertificate() {
        return this.tsaCertificate.getCertificate();
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#getCertificateValidity()
     */
    public PKI.CertificateValidity getCertificateValidity() {
        try {
            return this.tsaCertificate.checkValidity(this.getSigningTime());
        } catch (Exception e) {
            return PKI.CertificateValidity.UNKNOWN;
        }
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#getSigningTime()
     */
    public Date getSigningTime() {
        return this.timeStampInfo.getDate();
    }

    /* (non-Javadoc)
     * @see es.evsabex.ism.gui.model.IVerificationData#getVerifiedItemName()
     */
    public String getVerifiedItemName() {
        return Messages.getString("GUI.TIME_STAMP"); //$NON-NLS-1$
    }

}
