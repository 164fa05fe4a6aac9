package es.evsabex.ism.gui.model;

import es.evsabex.ism.core.pki.PKI;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Defines the data to show when the result of a signature to verify are
 * returned.
 * 
 */
public interface IVerificationData {

    /**
     * @return the subject Common Name of the signature to verify.
     */
    String getSubjectCN();

    /**
     * @return the subject Distinguished Name of the signature to verify.
     */
    String getSubjectDN();

    /**
     * @return the subject e-mail of the signature to verify.
     */
    String getSubjectEmail();

    /**
     * @return the issuer Common Name of the signature to verify.
     */
    String getIssuerCN();

    /**
     * @return the issuer Distinguished Name of the signature to verify.
     */
    String getIssuerDN();

    /**
     * @return <code>true</code> if all the signatures of a verification are
     *         correct or if it is only one, if this signature is correct.
     */
    boolean isSignatureValid();

    /**
     * @return <code>true</code> if the document has integrity.
     */
    boolean hasIntegrity();

    /**
     * @return <code>true</code> if the certificate has validity.
     */
    boolean hasValidity();

    /**
     * @return the X509Certificate that has been used for prove this signature.
     */
    X509Certificate getSignerCertificate();

    /**
     * @return the Validation Status of the certificate.
     */
    PKI.CertificateValidity getCertificateValidity();

    /**
     * @return the Date in which this signature have been created.
     */
    Date getSigningTime();

    /**
     * @return a <code>String</code> representing the name of the item that
     *         have been verified.
     */
    String getVerifiedItemName();

}
