package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * What a DER encoded time stamp token says: its date, its authority's
 * certificate, and whether it is valid and covers some data.
 */
public class TimeStampInfo {

	private final TimeStampToken m_aToken;

	private final X509Certificate m_aTSACertificate;

	public TimeStampInfo(byte[] abTimeStamp) throws ISMParametersException, ISMSystemException {
		try {
			m_aToken = new TimeStampToken(new CMSSignedData(abTimeStamp));
			Collection<?> aCerts = m_aToken.getCertificatesAndCRLs("Collection",
					SecurityProviders.getInstance().getBouncyCastleProvider().getName()).getCertificates(
					m_aToken.getSID());
			m_aTSACertificate = aCerts.isEmpty() ? null : (X509Certificate) aCerts.iterator().next();
		} catch (Exception e) {
			throw new ISMParametersException("PARAMS.TIMESTAMP_BADFORMAT", e, null);
		}
	}

	public TimeStampInfo(InputStream aTimeStamp) throws ISMParametersException, ISMSystemException {
		this(ISMDocument.getByteArrayFromStream(aTimeStamp));
	}

	public Date getDate() {
		return m_aToken.getTimeStampInfo().getGenTime();
	}

	/**
	 * The authority's certificate carried in the token, or null.
	 */
	public X509Certificate getTSACertificate() {
		return m_aTSACertificate;
	}

	/**
	 * Whether the token's signature checks out with the authority's
	 * certificate.
	 */
	public boolean isValid() {
		try {
			m_aToken.validate(m_aTSACertificate, SecurityProviders.getInstance().getBouncyCastleProvider().getName());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Whether the token's imprint is the digest of the data.
	 */
	public boolean verifyIntegrity(InputStream aData) throws ISMSystemException {
		String aAlgorithm = m_aToken.getTimeStampInfo().getMessageImprintAlgOID();
		byte[] abDigest = ISMDocument.digest(aData, aAlgorithm);
		return MessageDigest.isEqual(abDigest, m_aToken.getTimeStampInfo().getMessageImprintDigest());
	}

}
