/*
 * Parses CMS enveloped data once, at construction, and lets a caller list its key-transport
 * recipients and decrypt the content for one of them. Decryption has two stages. First, the
 * configured signature device, which must also be a decryption device, recovers the content key
 * from the chosen recipient's encrypted key. Then a JCE cipher from the Bouncy Castle provider
 * decrypts the content with that key and the algorithm's stored parameters.
 */
package es.evsabex.ism.crypt.local;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.DecryptionDevice;
import es.evsabex.ism.core.pki.SecurityProviders;
import es.evsabex.ism.core.pki.SignatureDevice;

import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * A document encrypted for recipients (PKCS#7/CMS enveloped data), decrypted
 * with a recipient's private key through the configured signature device.
 */
public class CipheredDataPKCS7 {

	private final EnvelopedData m_aEnvelopedData;

	/**
	 * @throws ISMParametersException the data is not enveloped data
	 */
	public CipheredDataPKCS7(InputStream aStream) throws ISMException {
		// The whole stream is read into memory before parsing, and any parse or cast failure below
		// becomes a bad-format parameters error.
		byte[] abData = ISMDocument.getByteArrayFromStream(aStream);
		try {
			m_aEnvelopedData = EnvelopedData.getInstance(ContentInfo.getInstance(ASN1Object.fromByteArray(abData))
					.getContent());
		} catch (Exception e) {
			throw new ISMParametersException("PARAMS.PKCS7_BADFORMAT", e, "enveloped data");
		}
	}

	private List<KeyTransRecipientInfo> getRecipients() {
		List<KeyTransRecipientInfo> aRecipients = new ArrayList<KeyTransRecipientInfo>();
		ASN1Set aInfos = m_aEnvelopedData.getRecipientInfos();
		for (int i = 0; i < aInfos.size(); i++) {
			RecipientInfo aInfo = RecipientInfo.getInstance(aInfos.getObjectAt(i));
			// Only key-transport recipients are kept; other kinds of recipient in the set are
			// skipped, so they can be neither listed nor decrypted for.
			if (aInfo.getInfo() instanceof KeyTransRecipientInfo)
				aRecipients.add((KeyTransRecipientInfo) aInfo.getInfo());
		}
		return aRecipients;
	}

	private static IssuerAndSerialNumber toIssuerAndSerialNumber(KeyTransRecipientInfo aRecipient) {
		// Reads the recipient identifier as an issuer and serial number, the form that decrypt
		// compares against.
		return IssuerAndSerialNumber.getInstance(aRecipient.getRecipientIdentifier().getId().getDERObject());
	}

	/**
	 * The issuer and serial number of each recipient's certificate.
	 */
	public List<IssuerAndSerialNumber> getIssuerAndSerialNumbers() {
		List<IssuerAndSerialNumber> aList = new ArrayList<IssuerAndSerialNumber>();
		for (KeyTransRecipientInfo aRecipient : getRecipients())
			aList.add(toIssuerAndSerialNumber(aRecipient));
		return aList;
	}

	/**
	 * Decrypts the document with the private key of the recipient's
	 * certificate in the configured signature device.
	 */
	public byte[] decrypt(IssuerAndSerialNumber aRecipient) throws ISMException {
		KeyTransRecipientInfo aInfo = null;
		// The loop has no break, so if several recipients match, the last one is used.
		for (KeyTransRecipientInfo aCandidate : getRecipients())
			if (aRecipient.equals(toIssuerAndSerialNumber(aCandidate)))
				aInfo = aCandidate;
		if (aInfo == null)
			throw new ISMParametersException("PARAMS.NOT_A_RECIPIENT", null, aRecipient.getName().toString());
		SignatureDevice aDevice = ISMPreferences.getInstance().getSignatureDevice();
		// The device is checked before it is opened, so a device that cannot decrypt fails without
		// being opened or closed.
		if (!(aDevice instanceof DecryptionDevice))
			throw new ISMSystemException("SYSTEM.NOT_IMPLEMENTED", null, "decryption with " + aDevice.getClass().getName());
		byte[] abContentKey;
		try {
			aDevice.open();
			// Before the key is decrypted, the certificate is looked up by the recipient's issuer
			// name, turned into an X500Principal from its DER encoding, and by its serial number.
			aDevice.getCertificate(new X500Principal(aRecipient.getName().getDEREncoded()), aRecipient
					.getCertificateSerialNumber().getValue());
			abContentKey = ((DecryptionDevice) aDevice).decryptData(aInfo.getEncryptedKey().getOctets());
		} finally {
			// Closing in finally releases the device even when opening, the lookup or key
			// decryption throws.
			aDevice.close();
		}
		EncryptedContentInfo aContent = m_aEnvelopedData.getEncryptedContentInfo();
		AlgorithmIdentifier aAlgorithm = aContent.getContentEncryptionAlgorithm();
		String aOid = aAlgorithm.getObjectId().getId();
		Provider aProvider = SecurityProviders.getInstance().getBouncyCastleProvider();
		try {
			// The OID of the content-encryption algorithm names the cipher, its parameters and the
			// key, so the recovered key bytes are used as they are.
			Cipher aCipher = Cipher.getInstance(aOid, aProvider);
			AlgorithmParameters aParameters = AlgorithmParameters.getInstance(aOid, aProvider);
			// The parameters are initialised from their DER encoding in the enveloped data.
			aParameters.init(aAlgorithm.getParameters().getDERObject().getEncoded());
			aCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(abContentKey, aOid), aParameters);
			return aCipher.doFinal(aContent.getEncryptedContent().getOctets());
		} catch (GeneralSecurityException e) {
			throw new ISMSystemException("SYSTEM.DECRYPTION_ERROR", e, null);
		} catch (java.io.IOException e) {
			throw new ISMSystemException("SYSTEM.DECRYPTION_ERROR", e, null);
		}
	}

}
