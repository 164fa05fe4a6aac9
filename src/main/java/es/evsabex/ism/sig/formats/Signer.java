package es.evsabex.ism.sig.formats;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMConstants;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.ISMUserException;
import es.evsabex.ism.core.general.XMLConstants;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.pki.SecurityProviders;
import es.evsabex.ism.core.pki.SignatureDevice;
import es.evsabex.ism.core.pki.TSAClient;
import es.evsabex.ism.core.types.SigningTime;
import es.evsabex.ism.core.types.VerificationReportItem;
import es.evsabex.ism.sig.ValidationProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Represents a signer.
 */
class Signer implements ISMConstants, XMLConstants
{
    /** The signer certificate */
    private X509Certificate m_aCert = null;
    /** Wrapper of the signer certificate and related information */
    private CertificateWrapper m_aCertWrap;
    /** The SignerInfo object for the signer */
    private SignerInfo m_aSignerInfo;
    /** A chain of certificates including the signer certificate */
    private List<X509Certificate> m_aCertChain;
    
    private Date mTSATime = null;
    private CertificateWrapper mTSACertificate = null;

    
    /**
     * Creates a signer when verifying a signature. The object is created using
     * the SignerInfo object presented in the signature, and using a set of
     * certificate where it must be present the signer certificate.
     * 
     * @param aSignerInfo The SignerInfo object for the signer
     * @param aCertificates The list of certificates
     * @exception ISMParametersException If the certificate associated with the digital
     *  signature is not present in the set of certificates.
     */
    public Signer (SignerInfo aSignerInfo, List<X509Certificate> aCertificates)
     throws ISMParametersException, ISMSystemException
    {
        boolean zFound;

        zFound = false;
        m_aSignerInfo = aSignerInfo;

        // Find signer certificate
        Iterator<X509Certificate> aIt;

        aIt = aCertificates.iterator();
        while (aIt.hasNext() && !zFound) {
            m_aCertWrap = new CertificateWrapper(aIt.next());
            if (m_aCertWrap.equivIssuerAndSerialNumber(aSignerInfo)) {
                zFound = true;
                m_aCertChain = aCertificates;
            }
        }
        if (!zFound)
            throw new ISMParametersException(
             "PARAMS.PKCS7_CERTNOTMATCH", null,
             aSignerInfo.getIssuerAndSerialNumber().toString());
    }

    /**
     * Creates a signer when computing a signature. The object is created and
     * initialized using the certificate of the signature device.
     * 
     * @param abDigest The hash of document.
     * @param aDigestAlgOID The message digest algorithm OID used to compute the
     *  hash of the document.
     * @param aContentType The OID of contentType for encapsulated content.
     * @param device The signature device.
     * @exception ISMSystemException In case of system error.
     * @exception ISMUserException In case of user error.
     * @exception ISMParametersException In case of parameters error.
     */
    public Signer (byte [] abDigest, String aDigestAlgOID, String aContentType,
     SignatureDevice device)
     throws ISMSystemException, ISMUserException, ISMCertificateException, ISMParametersException
    {
        create(abDigest, aDigestAlgOID, aContentType, true, device);
    }

    /**
     * Creates a signer. The object is created and initialized using the
     * specified certificate.
     * 
     * @param abDigest The hash of document.
     * @param aDigestAlgOID The message digest algorithm OID used to compute the
     *  hash of the document.
     * @param aContentType The OID of contentType for encapsulated content.
     * @param aCert The certificate to use for the digital signature.
     * @param device The signature device.
     * @exception ISMSystemException In case of system error.
     * @exception ISMUserException In case of user error.
     * @exception ISMCertificateException In case of certificate parameters error or certificate verification.
     * @exception ISMParametersException In case of parameters error.
     */
    public Signer (byte [] abDigest, String aDigestAlgOID, String aContentType,
                    X509Certificate aCert, SignatureDevice device)
    throws ISMSystemException, ISMUserException, ISMCertificateException, ISMParametersException
    {
        try {
            m_aCert = aCert;

            create(abDigest, aDigestAlgOID, aContentType, true, device);
        }
        finally {
            m_aCert = null;
        }
    }

    /** Create a signer. */
    private void create (byte [] abDigest, String aDigestAlgOID, String aContentType,
     boolean addSigningTime, SignatureDevice device)
     throws ISMSystemException, ISMUserException, ISMCertificateException, ISMParametersException
    {
        try {
            // Open the signature device
            device.open();

            // Get the certificate
            if (m_aCert != null) {
                m_aCertWrap = new CertificateWrapper(device.getCertificate(m_aCert.getIssuerDN(), m_aCert.getSerialNumber()));
            }
            else {
                m_aCertWrap = new CertificateWrapper(device.getCertificate((byte)-1));
            }

            // Verify that the certificate is valid
            ValidationProxy.validateCertificate(m_aCertWrap.getCertificate());

            // Build the certificate structure to use
            ByteArrayInputStream aStream;
            ASN1InputStream     aASN1IS;
            ASN1Sequence        aCertificate;

            aStream = new ByteArrayInputStream(
             m_aCertWrap.getCertificate().getEncoded());
            aASN1IS = new ASN1InputStream(aStream);
            aCertificate = (ASN1Sequence) aASN1IS.readObject();

            // Build the SignerInfo object
            m_aSignerInfo = buildSignerInfo(abDigest, aDigestAlgOID, aContentType,
             aCertificate, addSigningTime,
             device);
        }
        catch (CertificateEncodingException e) {
            throw new ISMSystemException("SYSTEM.CERT_CODING_ERROR", e, null);
        }
        catch (IOException e) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
        }
        finally {
            device.close();
        }
    }

    /**
     * Returns the signer information.
     * 
     * @return The signer information.
     */
    SignerInfo getAsPKCS7SignerInfo ()
    {
        return m_aSignerInfo;
    }

    /**
     * Returns the certificate for the signer.
     * 
     * @return The certificate for the signer.
     */
    X509Certificate getCertificate ()
    {
        return m_aCertWrap.getCertificate();
    }

    /**
     * Returns the certificate wrapper for the signer.
     * 
     * @return The certificate wrapper for the signer.
     */
    CertificateWrapper getCertificateWrapper ()
    {
        return m_aCertWrap;
    }

    /**
     * Verifies the integrity and authenticity of the signature. 
     * 
     * @param aData The signed document.
     * @return The verification report for this signature.
     * @exception ISMSystemException In case of system error.
     * @exception ISMParametersException In case of parameters error.  
     */
    VerificationReportItem verify (InputStream aData)
     throws ISMSystemException, ISMParametersException
    {
        String aDigAlg;

        aDigAlg = getDigestAlgorithm();
        byte [] abDigest = ISMDocument.digest(aData, aDigAlg);

        return verifyFromHash(abDigest);
    }

    /** 
     * Verify the integrity of signed document.
     * <p>
     * The hash of the original document is compared with the digest held in
     * the message-digest attribute of the signature. If the signature has no
     * authenticated attributes, its own verification covers the hash, and the
     * document is considered intact here.
     * 
     * @param abDigestOrig The hash of original document.
     * @return true if there are no authenticated attributes or if the original
     *  hash and the digest in the signature are equals.
     * @exception ISMParametersException In case of parameters error.  
     * @exception ISMSystemException In case of system error.
     */
    private boolean checkDigestDoc (byte [] abDigestOrig)
     throws ISMParametersException, ISMSystemException
    {
        byte [] abDigestSign = null;

        abDigestSign = getMessageDigest();
        if (abDigestSign == null) {
            ASN1Set aAuthAttrs = m_aSignerInfo.getAuthenticatedAttributes();
            return aAuthAttrs == null || aAuthAttrs.size() == 0;
        }

        return Arrays.equals(abDigestSign, abDigestOrig);
    }

    /** 
     * Verify the authenticity of signature.
     * 
     * @param abDigest The hash of original document.
     * @return true if the signature is owner of the hash.
     * @exception ISMSystemException In case of system error.
     */
    private boolean verifySignature (byte [] abDigest)
       throws ISMSystemException
    {
        // Get the necessary parameters for the verification of signature
        X509Certificate aCert = m_aCertWrap.getCertificate();
        byte [] abEncriptedDigest =
                m_aSignerInfo.getEncryptedDigest().getOctets();

        ASN1Set aAuthAttrs =
                m_aSignerInfo.getAuthenticatedAttributes();

        // Verify signature of digest
        boolean zHasAuthAttribs = aAuthAttrs==null ? false : aAuthAttrs.size()>0;

        ASN1Set aUnauthAttrs =
                m_aSignerInfo.getUnauthenticatedAttributes();

        boolean zHasUnauthAttrs = aUnauthAttrs==null ? false : aUnauthAttrs.size()>0;

        boolean zVerify;

        if (!zHasAuthAttribs)
            zVerify = verifyNoAuthAttributes(aCert, abDigest,
                    abEncriptedDigest);
        else
            zVerify = verifyWithAuthAttributes(aCert, abEncriptedDigest);

        if (zHasUnauthAttrs)
            processTimeStampToken(aUnauthAttrs);

        return zVerify;
    }

    /** 
     * Verify a signature with no authenticated attributes.
     * 
     * @param aCert The signer certificate.
     * @param abDigest The digest for the document.
     * @param abEncDigest The encrypted digest for the document.
     * @return true if the signature is valid.
     * @exception ISMSystemException In case of system error.
     */
    private boolean verifyNoAuthAttributes (X509Certificate aCert,
      byte [] abDigest, byte [] abEncDigest)
     throws ISMSystemException
    {
        boolean zVerify = false;

        // Verification is done using the BouncyCastle provider
        Provider aProvider =
                SecurityProviders.getInstance().getBouncyCastleProvider();

        // Get algorithm of digest of document in string format
        String aDigestAlgo =
                m_aSignerInfo.getDigestAlgorithm().getObjectId().getId();

        // Get algorithm of digest encryption in string format
        String aEncryptAlgo =
                m_aSignerInfo.getDigestEncryptionAlgorithm().getObjectId().getId();

        aDigestAlgo = ISMPreferences.getInstance().getAlgorithmAltName(aDigestAlgo);
        aEncryptAlgo = ISMPreferences.getInstance().getAlgorithmAltName(aEncryptAlgo);

        // Build algorithm name to use by Cipher object, with PKCS#1 padding.
        aEncryptAlgo += "/ECB/PKCS1PADDING";

        try {
            Cipher aCipher;

            // Decrypt digest of document with publickey of certificate
            aCipher = Cipher.getInstance(aEncryptAlgo, aProvider);
            aCipher.init(Cipher.DECRYPT_MODE, aCert.getPublicKey());
            byte [] abResult = aCipher.doFinal(abEncDigest);

            // Build DigestInfo object to extract digest of document
            ASN1InputStream aASN1Stream;
            DigestInfo aDigestInfo;

            aASN1Stream = new ASN1InputStream(new ByteArrayInputStream(abResult));
            aDigestInfo = new
                DigestInfo((ASN1Sequence) aASN1Stream.readObject());

            // Extract digest of document and compare with original
            byte [] abResultDigest = aDigestInfo.getDigest();

            zVerify = Arrays.equals(abDigest, abResultDigest);
        }
        catch (IOException e) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
        }
        catch (Exception e) {
            throw new ISMSystemException(
                "SYSTEM.SIG_VERIFICATION_ERROR", e, aEncryptAlgo);
        }

        return zVerify;
    }

    /** 
     * Verify a signature with authenticated attributes.
     * 
     * @param aCert The signer certificate.
     * @param abEncDigest The encrypted digest for the document.
     * @return true if the signature is valid.
     * @exception ISMSystemException In case of system error.
     */
    private boolean verifyWithAuthAttributes (X509Certificate aCert,
      byte [] abEncDigest)
     throws ISMSystemException
    {
        // Get the authenticated attributes
        ASN1Set aAuthAttrs =
                m_aSignerInfo.getAuthenticatedAttributes();

        // Get user's preferences to obtain information relative to signature
        // algorithms
        ISMPreferences aPref = ISMPreferences.getInstance();

        // Get algorithm of digest of document in string format
        String aDigestAlgo = getDigestAlgorithm();

        // Get algorithm of digest encryption in string format using generic
        // Java name
        String aEncryptAlgoOID =
                m_aSignerInfo.getDigestEncryptionAlgorithm().getObjectId().getId();
        String aEncryptAlgo = aPref.getAlgorithmAltName(aEncryptAlgoOID);
        if (aEncryptAlgo == null)
            throw new ISMSystemException("SYSTEM.SIG_ALGONOTSUPPORTED",
                    null, aEncryptAlgoOID);

        // Build a signature algorithm name to be used by Signature object
        String aSignAlgo = aDigestAlgo + "with" + aEncryptAlgo;

        try {
            Signature aSignature;
            // Verify signature of attributes
            aSignature = Signature.getInstance(aSignAlgo);
            aSignature.initVerify(aCert.getPublicKey());

            DEROctetString aAuthAttributes = new DEROctetString(aAuthAttrs);
            byte [] abAuthAttr = aAuthAttributes.getOctets();

            aSignature.update(abAuthAttr);
            boolean zVerify  = aSignature.verify(abEncDigest);

            return zVerify;
        }
        catch (Exception e) {
            throw new ISMSystemException(
                "SYSTEM.SIG_VERIFICATION_ERROR", e, aSignAlgo);
        }
    }

    /** 
     * Returns algorithm of digest of document in string format using generic
     * Java name.
     * 
     * @return The digest algorithm using generic Java name.
     * @exception ISMSystemException In case of system error.
     */
    public String getDigestAlgorithm ()
     throws ISMSystemException
    {
        String aDigestAlgo =
                m_aSignerInfo.getDigestAlgorithm().getObjectId().getId();

        ISMPreferences aPref = null;

        aPref = ISMPreferences.getInstance();
        aDigestAlgo = aPref.getAlgorithmAltName(aDigestAlgo);
        if (aDigestAlgo == null)
            throw new ISMSystemException("SYSTEM.DIGEST_NOTSUPPORTED",
                null, null);

        return aDigestAlgo;
    }

    /** 
     * Returns the signing time. The time stamp time is used if present,
     * otherwise the time from the 'signing-time' attribute. If neither is
     * present, null is returned.
     * 
     * @return The signing time or null.
     * @exception ISMParametersException In case of parameters error.  
     * @exception ISMSystemException In case of system error.
     */
    private Date getSigningTime ()
     throws ISMParametersException, ISMSystemException
    {
        Date aDate = null;

        DERUTCTime aSigningTime = null;

        int i = 0;
        boolean zFound = false;

        if (mTSATime != null) {
            aDate = mTSATime;
        }
        else {
            ASN1Set aAuthAttrs = m_aSignerInfo.getAuthenticatedAttributes();
            int iNumAttrs = aAuthAttrs==null ? 0 : aAuthAttrs.size();

            while (i < iNumAttrs && !zFound) {
                Attribute aAttr =
                    Attribute.getInstance(aAuthAttrs.getObjectAt(i++));

                if (aAttr.getAttrType().getId().equals(
                    "1.2.840.113549.1.9.5"))
                {
                    ASN1Set aAttrValues = aAttr.getAttrValues();
                    zFound = true;
                    if (aAttrValues.size() == 1) {
                        aSigningTime = 
                         DERUTCTime.getInstance(aAttrValues.getObjectAt(0));       
                    }
                }
            }

            if (aSigningTime != null) {
                aDate = new Time(aSigningTime).getDate();
            }
        }

        return aDate;
    }

    /** 
     * Returns the digest included in message-digest attribute.
     * 
     * @return The digest or null if attribute is not present.
     * @exception ISMParametersException In case of parameters error.  
     */
    private byte [] getMessageDigest ()
     throws ISMParametersException
    {
        byte [] abDigest = null;

        int i = 0;
        boolean zFound = false;

        ASN1Set aAuthAttrs = m_aSignerInfo.getAuthenticatedAttributes();

        if (aAuthAttrs != null) {
            int iNumAttrs = aAuthAttrs.size();

            while (i < iNumAttrs && !zFound) {
                Attribute aAttr =
                    Attribute.getInstance(aAuthAttrs.getObjectAt(i++));
                    
                if (aAttr.getAttrType().getId().equals(
                    "1.2.840.113549.1.9.4"))
                {
                    zFound = true;

                    ASN1Set aAttrValues = aAttr.getAttrValues();
                    if (aAttrValues.size() == 1) {
                        ASN1OctetString aOctetString =
                                 ASN1OctetString.getInstance(
                                    aAttrValues.getObjectAt(0));

                        abDigest = aOctetString.getOctets();
                    }
                }
            }
        }

        return abDigest;
    }

    /**
     * Build a SignerInfo object.
     * 
     * @param abDigest The digest of the document.
     * @param aDigAlgOID The OID of the digest algorithm.
     * @param aContentType The OID of contentType for encapsulated content.
     * @param aCertificate The certificate.
     * @param addSigningTime Whether to include the signing-time attribute.
     * @param device The signature device.
     * @return a SignerInfo object.
     * @exception ISMSystemException In case of system error.
     */
    private SignerInfo buildSignerInfo (byte [] abDigest, String aDigAlgOID, String aContentType,
             ASN1Sequence aCertificate, boolean addSigningTime, SignatureDevice device)
     throws ISMSystemException
    {
        // Get the SignerIdentifier object
        DERInteger aVersion;
        X509CertificateStructure aCertStruct;
        IssuerAndSerialNumber aIssuerAndSN;

        aVersion = new DERInteger(1);

        aCertStruct = new X509CertificateStructure(aCertificate);
        aIssuerAndSN = new IssuerAndSerialNumber(aCertStruct.getIssuer(),
                aCertStruct.getSerialNumber());

        // Get the digest algorithm id
        AlgorithmIdentifier aDigestAlgOID;
        aDigestAlgOID = new AlgorithmIdentifier(
                        new DERObjectIdentifier(aDigAlgOID), new DERNull());

        // Build authenticated attributes
        ASN1Set aAuthAttribs =
                buildAuthenticatedAttributes(abDigest, aContentType,
                 addSigningTime);

        // Get the digest encryption algorithm OID
        ISMPreferences aPref;
        String aEncAlgOID;

        aPref = ISMPreferences.getInstance();
        aEncAlgOID = aPref.getEncryptionAlgorithm();
        aEncAlgOID = aPref.getAlgorithmAltName(aEncAlgOID);

        AlgorithmIdentifier aEncryptAlgOID =
                new AlgorithmIdentifier(new DERObjectIdentifier(aEncAlgOID),
                        new DERNull());

        // Encrypt digest
        ASN1OctetString aOSEncDigest =
                buildEncryptedDigest(aDigestAlgOID, aAuthAttribs, device);

        // Build unauthenticated attributes (time stamp), if enabled
        ASN1Set aUnauthAttribs = buildUnauthenticatedAttributesWithCMSTimeStamp(aOSEncDigest);

        // Build the SignerInfo object
        SignerInfo aSignerInfo = new SignerInfo(aVersion, aIssuerAndSN,
                aDigestAlgOID, aAuthAttribs, aEncryptAlgOID, aOSEncDigest,
                aUnauthAttribs);

        return aSignerInfo;
    }

    /**
     * Build a EncryptedDigest object.
     * 
     * @param aDigestAlgOID The digest algorithm OID.
     * @param aAuthAttribs The authenticated attributes.
     * @param device The signature device.
     * @return a EncryptedDigest object.
     * @exception ISMSystemException In case of system error.
     */
    private ASN1OctetString buildEncryptedDigest (AlgorithmIdentifier aDigestAlgOID,
           ASN1Set aAuthAttribs, SignatureDevice device)
     throws ISMSystemException
    {
        try {
            // Compute a digest of the authenticated attributes
            byte [] abEncodedAuthAttrs =
                    encodeAuthenticatedAttributes(aAuthAttribs);
            byte [] abDigestAuthAttrs = digest(abEncodedAuthAttrs);

            // Encrypt the digest information
            DigestInfo aDigestInfo =
                    new DigestInfo(aDigestAlgOID, abDigestAuthAttrs);
            ByteArrayOutputStream aStream = new ByteArrayOutputStream();
            DEROutputStream aEncoder = new DEROutputStream(aStream);

            aEncoder.writeObject(aDigestInfo);
            byte [] abDigestInfo = aStream.toByteArray();

            byte [] abEncryptedDigest = device.cipherData(abDigestInfo);

            ASN1OctetString aOSEncDigest =
                    new DEROctetString(abEncryptedDigest);

            return aOSEncDigest;
        }
        catch (IOException e) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
        }
    }

    /**
     * Build authenticated attributes.
     * 
     * @param abDigest The digest of the document.
     * @param aContentType The OID of the content type.
     * @param addSigningTime Whether to include the signing-time attribute.
     * @return a authenticated attributes object.
     */
    private ASN1Set buildAuthenticatedAttributes (byte [] abDigest,
      String aContentType, boolean addSigningTime)
    {
        // Build object for attribute ContentType
        DERObjectIdentifier aOIDContentType =
                new DERObjectIdentifier("1.2.840.113549.1.9.3");

        DERSet aContentTypeValue = new DERSet(
                                    new DERObjectIdentifier(aContentType));

        Attribute aAttrContentType =
                new Attribute(aOIDContentType, aContentTypeValue);

        // Build a digest attribute
        DERObjectIdentifier aOIDMessageDigest = 
                new DERObjectIdentifier("1.2.840.113549.1.9.4");

        DERSet aMessageDigestValue = new DERSet(new DEROctetString(abDigest));

        Attribute aAttrMessageDigest =
                new Attribute(aOIDMessageDigest, aMessageDigestValue);

        // Build signing-time attribute
        Attribute[] attributes;
            
        if (addSigningTime) {
            DERObjectIdentifier aOIDSigningTime = 
                    new DERObjectIdentifier("1.2.840.113549.1.9.5");
    
            DERSet aSigningTimeValue = new DERSet(
                    new DERUTCTime(SigningTime.getInstance().getDate()));
    
            Attribute aAttrSigningTime =
                    new Attribute(aOIDSigningTime, aSigningTimeValue);
                    
            attributes = new Attribute[] {aAttrContentType, aAttrSigningTime,
                          aAttrMessageDigest};
        }
        else {
            attributes = new Attribute[] {aAttrContentType,
                          aAttrMessageDigest};
        }

        // Build the attribute set
        DERSet aAttributeSet = new DERSet((ASN1Encodable[]) attributes); 

        return aAttributeSet;
    }

    /**
     * Returns the ASN.1 encoding of the authenticated attributes.
     * 
     * @param aAuthAttrs The authenticated attributes.
     * @return the ASN.1 encoding.
     * @exception ISMSystemException In case of system error.
     */
    private byte [] encodeAuthenticatedAttributes (ASN1Set aAuthAttrs)
     throws ISMSystemException
    {
        try {
            ByteArrayOutputStream aStream = new ByteArrayOutputStream();
            DEROutputStream aEncoder = new DEROutputStream(aStream);

            aEncoder.writeObject(aAuthAttrs);

            return aStream.toByteArray();
        }
        catch (IOException e) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
        }
    }

    /**
     * Returns the digest of a buffer.
     * 
     * @param abData The buffer data.
     * @return the digest of data.
     * @exception ISMSystemException In case of system error.
     */
    private byte [] digest (byte [] abData) 
     throws ISMSystemException
    {
        try {
            MessageDigest aMessageDigest =
                    MessageDigest.getInstance(ISMPreferences.getInstance().getDigestAlgorithm());

            return aMessageDigest.digest(abData);
        }
        catch (NoSuchAlgorithmException e) {
            throw new ISMSystemException("SYSTEM.DIGEST_NOTSUPPORTED", e, null);
        }
    }

    /**
     * Builds the unauthenticated attributes holding a time stamp token over
     * the encrypted digest, when the TSA client is active.
     * 
     * @param aEncDigest The encrypted digest.
     * @return the attribute set, or null if the TSA client is not active.
     * @exception ISMSystemException In case of system error.
     */
    private ASN1Set buildUnauthenticatedAttributesWithCMSTimeStamp(
                            ASN1OctetString aEncDigest)
            throws ISMSystemException
    {
        try {
            ASN1Set aSet = null;

            ISMPreferences aPrefs = ISMPreferences.getInstance();

            if (aPrefs.getBooleanProperty("core.TSAClientActive", false)) {
                TSAClient aTSAClient;

                aTSAClient = new TSAClient();

                TimeStampToken aTSToken =
                        aTSAClient.generateTimeStamp(digest(aEncDigest.getOctets()));

                ASN1InputStream aASN1In = new ASN1InputStream(
                        new ByteArrayInputStream(aTSToken.getEncoded()));

                DERObject aObj = aASN1In.readObject();

                Attribute aAttr = new Attribute(
                    new DERObjectIdentifier("1.2.840.113549.1.9.16.2.14"),
                    new DERSet(aObj));

                aSet = new DERSet(aAttr);
            }

            return aSet;
        }
        catch (IOException e) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, "timestamp");
        }
    }

    /**
     * Rebuilds the SignerInfo object with a time stamp in its unauthenticated
     * attributes.
     * 
     * @exception ISMSystemException In case of system error.
     */
    void insertTimeStamp ()
       throws ISMSystemException
    {
        DERInteger aVersion;

        aVersion = new DERInteger(1);

        IssuerAndSerialNumber aIssuerAndSN =
                m_aSignerInfo.getIssuerAndSerialNumber();

        AlgorithmIdentifier aDigestAlgOID =
                m_aSignerInfo.getDigestAlgorithm();

        ASN1Set aAuthAttribs =
                m_aSignerInfo.getAuthenticatedAttributes();

        AlgorithmIdentifier aEncryptAlgOID =
                m_aSignerInfo.getDigestEncryptionAlgorithm();

        ASN1OctetString aOSEncDigest =
                m_aSignerInfo.getEncryptedDigest();

        ASN1Set aUnauthAttribs = buildUnauthenticatedAttributesWithCMSTimeStamp(aOSEncDigest);

        // Build the SignerInfo object
        SignerInfo aSignerInfo = new SignerInfo(aVersion, aIssuerAndSN,
                aDigestAlgOID, aAuthAttribs, aEncryptAlgOID, aOSEncDigest,
                aUnauthAttribs);

        m_aSignerInfo = aSignerInfo;
    }

    /**
     * Verifies the integrity and authenticity of the signature from the hash
     * of the document.
     * 
     * @param abHashDocument The hash of the signed document.
     * @return The verification report for this signature.
     * @exception ISMSystemException In case of system error.
     * @exception ISMParametersException In case of parameters error.
     */
    public VerificationReportItem verifyFromHash (byte [] abHashDocument)
     throws ISMSystemException, ISMParametersException
    {
        boolean zIntegrity = true;

        zIntegrity = checkDigestDoc(abHashDocument);

        // Verify authenticity and obtain certificate for signers
        boolean zAuthenticity = verifySignature(abHashDocument);

        // Get signing time, if any
        Date aSigningTime = getSigningTime();
        if (aSigningTime == null)
            aSigningTime = SigningTime.getInstance().getDate();

        // Use signing-time and verify the validity of certificate
        CertificateWrapper certWrap = m_aCertWrap;
        List<X509Certificate> certChain = m_aCertChain;
        PKI.CertificateValidity certValidity = certWrap.invokeValidationService(aSigningTime, certChain);

        VerificationReportItem aReportItem;

        if (mTSATime == null || mTSACertificate == null) {
            aReportItem = new VerificationReportItem(m_aCertWrap,
                     new SigningTime(aSigningTime), zAuthenticity, zIntegrity, certValidity);
        }
        else {
            aReportItem = new VerificationReportItem(m_aCertWrap,
                     new SigningTime(aSigningTime), zAuthenticity, zIntegrity, certValidity,
                     mTSATime.toString(), mTSACertificate.getSubjectDN());
        }

        return aReportItem;
    }

    /**
     * Reads the time stamp token from the unauthenticated attributes, if
     * present, and keeps its time and TSA certificate.
     * 
     * @param aUnauthAttrs The unauthenticated attributes.
     * @exception ISMSystemException In case of system error.
     */
    private void processTimeStampToken(ASN1Set aUnauthAttrs)
            throws ISMSystemException
    {
        boolean zFound = false;
        int i = 0;
        Attribute aAttr = null;

        ContentInfo aTSToken = null;
        
        while (!zFound && i<aUnauthAttrs.size()) {
            aAttr = Attribute.getInstance(aUnauthAttrs.getObjectAt(i++));

            zFound = aAttr.getAttrType().getId().equals("1.2.840.113549.1.9.16.2.14");
        }

        if (zFound) {
            aTSToken = ContentInfo.getInstance(aAttr.getAttrValues().getObjectAt(0));

            TSAClient aTSAClient;
            try {
                aTSAClient = new TSAClient(aTSToken.getEncoded());
            }
            catch (IOException e) {
                throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, "parse timestamp");
            }

            mTSATime = aTSAClient.getDate();
            if (aTSAClient.getTSACertificate() != null)
                mTSACertificate =
                        new CertificateWrapper(aTSAClient.getTSACertificate());
        }
    }
}
