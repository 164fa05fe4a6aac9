package es.evsabex.ism.sig.formats;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.Encodable;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.pki.PrivateKeySelector;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.SigningTime;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.core.types.VerificationReportItem;
import es.evsabex.ism.sig.ValidationProxy;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

public class CertifiedSignatureCMS extends BaseSignature {

    private CMSSignedData cmsSignedData;

    public CertifiedSignatureCMS() {
    }

    public CMSSignedData getCMSSignedData() {
        return cmsSignedData;
    }

    public void create(InputStream dataToSign, Mode mode) throws ISMException {
        create(dataToSign, mode, null);
    }

    public void create(InputStream dataToSign, Mode mode, X509Certificate cert) throws ISMException {
        byte[] abData = null;
        byte[] abDigest = null;

        try {
            // Getting digest algorithm to use in the signature...
            String digestAlgo = ISMPreferences.getInstance().getDigestAlgorithm();

            // We calculate hash...
            if (mode == CertifiedSignature.Mode.ATTACHED) {
                // If the signature is attached the data is embedded in it, so we need to read
                // the input stream first and then calculate the hash
                abData = ISMDocument.readStream(dataToSign);
                abDigest = ISMDocument.digest(abData, digestAlgo);
            } else {
                abDigest = ISMDocument.digest(dataToSign, digestAlgo);
            }
            // We build the signature
            createSignature(abData, abDigest, mode, digestAlgo, cert);
        } catch (IOException e) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, "creating CMS signature from stream");
        }

    }

    public void create(byte[] abDigest, String digestAlgo, X509Certificate cert) throws ISMException {
        createSignature(null, abDigest, CertifiedSignature.Mode.DETACHED, digestAlgo, cert);
    }

    /**
     * Builds a CMS signature over the given digest with the private key matching
     * the <b>cert</b> certificate of the signature device.
     * 
     * @param abData
     *            Data to be embedded in the signature, or null.
     * @param abDigest
     *            Digest to be signed
     * @param mode
     *            Attached or detached signature.
     * @param digestAlgo
     *            Digest algorithm used to calculate the digest.
     * @param cert
     *            Signer certificate; if null the user chooses one.
     * @throws ISMException
     */
    protected void createSignature(byte[] abData, byte[] abDigest, Mode mode, String digestAlgo, X509Certificate cert)
            throws ISMException {

        try {
            // if no certificate given we prompt user
            openDevice();
            // We set and validate the certificate is OK
            cert = setOrChooseCertificate(cert);
            ValidationProxy.validateCertificate(cert);

            List<X509Certificate> certList = new ArrayList<X509Certificate>();
            CMSProcessable msg = null;

            if (abData != null) {
                msg = new CMSProcessableByteArray(abData);
            }

            certList.add(cert);
            CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

            PrivateKey selectedPrivateKey = getMatchingPrivateKey(cert);
            Provider provider = ((PrivateKeySelector) signDevice).getProvider();

            // addSigner takes the digest algorithm OID
            String digestAlgoOID = ISMPreferences.getInstance().getAlgorithmAltName(digestAlgo);

            CMSAttributeTableGenerator sAttr = new DefaultSignedAttributeTableGenerator();
            AttributeTable signed = null;

            AlgorithmIdentifier digAlgId = new AlgorithmIdentifier(digestAlgoOID);
            HashMap param = new HashMap();
            param.put("contentType", CMSObjectIdentifiers.data);
            param.put("digestAlgID", digAlgId);
            param.put("digest", abDigest.clone());
            param.put(CMSAttributes.signingTime, new Date());
            signed = sAttr.getAttributes(Collections.unmodifiableMap(param));

            gen.addSigner(selectedPrivateKey, cert, digestAlgoOID, signed, null);
            gen.addCertificatesAndCRLs(certs);
            cmsSignedData = gen
                    .generate(CMSSignedDataGenerator.DATA, msg, mode.equals(Mode.ATTACHED), provider);

        } catch (ISMException e) {
            throw e;
        } catch (Exception e) {
            throw new ISMSystemException("SYSTEM.UNSPECIFIC_ERROR", e, "CMS Signature");
        }

    }

    public byte[] getEncoded() throws ISMSystemException {
        try {
            return cmsSignedData.getEncoded();
        } catch (IOException e) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
        }
    }

    public Encodable getSignedContent() {
        return new Encodable() {

            public byte[] getEncoded() throws ISMSystemException {
                try {
                    CMSProcessable signedContent = cmsSignedData.getSignedContent();
                    return (byte[]) signedContent.getContent();
                } catch (Throwable e) {
                    throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, "obtaining signed content from CMS");
                }
            }
        };
    }

    public boolean isDetached() {
        if (this.cmsSignedData.getSignedContent() == null) {
            return true;
        }
        return false;
    }

    public CertificateWrapper[] getSignerCertificates() {
        CertStore certStore;
        try {
            certStore = cmsSignedData.getCertificatesAndCRLs("Collection", "BC");
        } catch (Exception e) {
            return null;
        }
        SignerInformationStore signers = cmsSignedData.getSignerInfos();
        CertificateWrapper certs[] = new CertificateWrapper[signers.size()];
        int i = 0;

        Collection c = signers.getSigners();
        Iterator it = c.iterator();

        while (it.hasNext()) {
            SignerInformation signer = (SignerInformation) it.next();

            try {
                Collection certCollection = certStore.getCertificates(signer.getSID());

                Iterator certIt = certCollection.iterator();
                X509Certificate cert = (X509Certificate) certIt.next();

                certs[i++] = new CertificateWrapper(cert);
            } catch (Exception e) {
                certs[i++] = null;
            }

        }
        return certs;
    }

    public String obtainDigestAlg(byte[] aDocument) throws ISMException {
        // TODO: Needs implementation...
        return null;
    }

    public void parse(InputStream aCMSSignedInputStream) throws ISMParametersException, ISMSystemException {
        try {
            cmsSignedData = new CMSSignedData(aCMSSignedInputStream);
        } catch (CMSException e) {
            throw new ISMParametersException("PARAMS.PKCS7_BADFORMAT", e, "CMS");
        }

    }

    /**
     * Obtains the verification status of each signer and returns a
     * VerificationReport.
     * <p>
     * Each report item holds:
     * <ul>
     * <li>the authenticity of the signature</li>
     * <li>the integrity against the hash of the document</li>
     * <li>the certificate validity at the signing time</li>
     * </ul>
     * 
     * @param aDoc
     *            Signed document, hashed with the signer's digest algorithm.
     * 
     * @return A VerificationReport with the result.
     * @throws ISMException
     */
    public VerificationReport verify(InputStream aDoc) throws ISMException {

        byte[] abDigest = ISMDocument.digest(aDoc, getSignerDigestAlgOID());
        return verifyFromHash(abDigest);
    }

    public VerificationReport verify() throws ISMException {
        return verifyFromHash(null);
    }

    public VerificationReport verifyFromHash(byte[] abHashDocument) throws ISMException {
        VerificationReport vr = new VerificationReport();

        try {
            if (isDetached()) {
                rebuildForDetached(abHashDocument);
            }
            CertStore certStore = this.cmsSignedData.getCertificatesAndCRLs("Collection", "BC");
            SignerInformationStore signers = cmsSignedData.getSignerInfos();

            Collection c = signers.getSigners();
            Iterator it = c.iterator();

            while (it.hasNext()) {
                SignerInformation signer = (SignerInformation) it.next();

                Collection certCollection = certStore.getCertificates(signer.getSID());

                Iterator certIt = certCollection.iterator();
                X509Certificate cert = (X509Certificate) certIt.next();

                boolean hasAuthenticity = false;
                boolean hasIntegrity = false;
                boolean digestMismatch = false;
                PKI.CertificateValidity certValidity = PKI.CertificateValidity.OK;

                SigningTime sigTime = new SigningTime(signer.getSignedAttributes());

                try {
                    hasAuthenticity = signer.verify(cert.getPublicKey(), "BC");
                } catch (CMSSignerDigestMismatchException e) {
                    // BouncyCastle 1.46 throws on a changed document: reported below as not intact
                    digestMismatch = true;
                }
                certValidity = new CertificateWrapper(cert).checkValidity(sigTime.getDate());

                // With an external hash document it is compared, else the embedded content's digest check tells
                if (abHashDocument != null) {
                    // the signed message digest: BouncyCastle 1.46 gives the given hash as content digest
                    hasIntegrity = MessageDigest.isEqual(abHashDocument, ASN1OctetString.getInstance(signer
                            .getSignedAttributes().get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0)).getOctets());
                } else {
                    hasIntegrity = !digestMismatch;
                }

                VerificationReportItem vri = new VerificationReportItem(new CertificateWrapper(cert), sigTime,
                        hasAuthenticity, hasIntegrity, certValidity);

                vr.appendItem(vri);
            }
            return vr;
        } catch (Exception e) {
            throw new ISMSystemException("SYSTEM.UNSPECIFIC_ERROR", e, "Verifying CMS signature");
        }

    }

    private void rebuildForDetached(byte[] abHashDocument) throws CMSException, IOException {
        HashMap hashes = new HashMap();
        hashes.put(getSignerDigestAlgOID(), abHashDocument);
        this.cmsSignedData = new CMSSignedData(hashes, cmsSignedData.getEncoded());
    }

    /**
     * The digest algorithm of the first signer, as an OID.
     */
    private String getSignerDigestAlgOID() {
        return ((SignerInformation) cmsSignedData.getSignerInfos().getSigners().iterator().next()).getDigestAlgOID();
    }
}
