package es.evsabex.ism.crypt;

import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.SecurityProviders;

import java.io.InputStream;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;

/**
 * Encryption of documents for recipients: PKCS#7/CMS enveloped data, whose
 * content key is encrypted with each recipient's certificate.
 * 
 * Es un singleton.
 */
public class Crypt {

	private static Crypt s_aSingleObject = null;

	private Crypt() {
	}

	public static synchronized Crypt getInstance() {
		if (s_aSingleObject == null)
			s_aSingleObject = new Crypt();
		return s_aSingleObject;
	}

	/**
	 * @return the DER encoded enveloped data of the document, for the
	 *         recipients
	 */
	public byte[] encrypt(InputStream aDocument, X509Certificate[] aRecipients) throws ISMException {
		byte[] abData = ISMDocument.getByteArrayFromStream(aDocument);
		try {
			CMSEnvelopedDataGenerator aGenerator = new CMSEnvelopedDataGenerator();
			for (X509Certificate aRecipient : aRecipients)
				aGenerator.addKeyTransRecipient(aRecipient);
			return aGenerator.generate(new CMSProcessableByteArray(abData), CMSEnvelopedDataGenerator.AES128_CBC,
					SecurityProviders.getInstance().getBouncyCastleProvider()).getEncoded();
		} catch (Exception e) {
			throw new ISMSystemException("SYSTEM.ENCRYPTION_ERROR", e, null);
		}
	}

}
