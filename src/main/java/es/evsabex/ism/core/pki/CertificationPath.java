package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.general.ISMSystemException;

import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.X509Principal;

/**
 * Certification paths: the trusted CA certificates of the folder named by
 * core.CACertificates, plus the certificates of a given chain.
 */
public class CertificationPath {

	private final List<X509Certificate> m_aTrusted;

	private final List<X509Certificate> m_aChain;

	private CertificationPath(List<X509Certificate> aChain) throws ISMSystemException {
		m_aTrusted = new CertificateSet("core.CACertificates").getCertificates();
		m_aChain = aChain;
	}

	public static CertificationPath getInstance() throws ISMSystemException {
		return new CertificationPath(new ArrayList<X509Certificate>());
	}

	public static CertificationPath getInstance(List<X509Certificate> aChain) throws ISMSystemException {
		return new CertificationPath(aChain);
	}

	/**
	 * The operation (key usage index) the certificate under check is for.
	 */
	public void setRelatedCaRoot(byte bOperation) {
		// every operation trusts the same CAs, those of core.CACertificates
	}

	/** a principal of any provider as a BouncyCastle name */
	static X509Name toName(Principal aPrincipal) {
		if (aPrincipal instanceof X500Principal)
			return X509Name.getInstance(((X500Principal) aPrincipal).getEncoded());
		if (aPrincipal instanceof X509Principal)
			return X509Name.getInstance(((X509Principal) aPrincipal).getEncoded());
		return X509Name.getInstance(new X500Principal(aPrincipal.getName()).getEncoded());
	}

	private static X509Name subjectOf(X509Certificate aCert) {
		return X509Name.getInstance(aCert.getSubjectX500Principal().getEncoded());
	}

	/** trusted certificates first, then the chain's */
	private List<X509Certificate> getCandidates(X509Name aSubject) {
		List<X509Certificate> aFound = new ArrayList<X509Certificate>();
		for (X509Certificate aCert : m_aTrusted)
			if (subjectOf(aCert).equals(aSubject))
				aFound.add(aCert);
		for (X509Certificate aCert : m_aChain)
			if (subjectOf(aCert).equals(aSubject) && !aFound.contains(aCert))
				aFound.add(aCert);
		return aFound;
	}

	private static boolean verifies(X509Certificate aIssuer, byte[] abTBSData, byte[] abSignature,
			String aSigAlgorithm) {
		try {
			Signature aVerifier = Signature.getInstance(aSigAlgorithm,
					SecurityProviders.getInstance().getBouncyCastleProvider());
			aVerifier.initVerify(aIssuer.getPublicKey());
			aVerifier.update(abTBSData);
			return aVerifier.verify(abSignature);
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/**
	 * Finds the certificate of the issuer, checks that it signed the data,
	 * and walks up until a trusted CA certificate.
	 * 
	 * @throws ISMCertificateException no issuer found (CA_NOT_FOUND) or its
	 *             signature does not verify (CA_SIGNATURE_INVALID)
	 */
	public void searchCAAndVerify(Principal aIssuerDN, byte[] abTBSData, byte[] abSignature, String aSigAlgorithm)
			throws ISMCertificateException, ISMSystemException {
		X509Name aIssuer = toName(aIssuerDN);
		List<X509Certificate> aCandidates = getCandidates(aIssuer);
		if (aCandidates.isEmpty())
			throw new ISMCertificateException(PKI.CertificateValidity.CA_NOT_FOUND, null, aIssuer.toString());
		for (int i = 0; i < 8; i++) {
			X509Certificate aVerifier = null;
			for (X509Certificate aCandidate : aCandidates)
				if (verifies(aCandidate, abTBSData, abSignature, aSigAlgorithm))
					aVerifier = aCandidate;
			if (aVerifier == null)
				throw new ISMCertificateException(PKI.CertificateValidity.CA_SIGNATURE_INVALID, null,
						aIssuer.toString());
			if (m_aTrusted.contains(aVerifier))
				return;
			// an issuer that is not a trusted CA must be a CA itself
			if (aVerifier.getBasicConstraints() < 0)
				throw new ISMCertificateException(PKI.CertificateValidity.CA_NOT_FOUND, null, "not a CA: "
						+ aVerifier.getSubjectX500Principal());
			// an intermediate CA of the chain: its own issuer must be found in turn
			try {
				abTBSData = aVerifier.getTBSCertificate();
			} catch (GeneralSecurityException e) {
				throw new ISMCertificateException(PKI.CertificateValidity.WRONG_ENCODING, e, null);
			}
			abSignature = aVerifier.getSignature();
			aSigAlgorithm = aVerifier.getSigAlgName();
			aIssuer = X509Name.getInstance(aVerifier.getIssuerX500Principal().getEncoded());
			aCandidates = getCandidates(aIssuer);
			if (aCandidates.isEmpty())
				throw new ISMCertificateException(PKI.CertificateValidity.CA_NOT_FOUND, null, aIssuer.toString());
		}
		throw new ISMCertificateException(PKI.CertificateValidity.CA_NOT_FOUND, null, "certification path too long");
	}

	/**
	 * The certificate of the CA that issued the certificate, or null.
	 * 
	 * @throws CertificateException the certificate is wrongly encoded
	 */
	public X509Certificate findIssuerCertificate(X509Certificate aCert) throws CertificateException {
		for (X509Certificate aCandidate : getCandidates(X509Name.getInstance(aCert.getIssuerX500Principal()
				.getEncoded()))) {
			try {
				aCert.verify(aCandidate.getPublicKey(), SecurityProviders.getInstance().getBouncyCastleProvider()
						.getName());
				return aCandidate;
			} catch (CertificateException e) {
				throw e;
			} catch (GeneralSecurityException e) {
				// not this one
			}
		}
		return null;
	}

	/**
	 * The certificate followed by its issuers, up to a self-signed one or to
	 * the last one found.
	 */
	public List<X509Certificate> getCertChain(X509Certificate aCert) throws ISMCertificateException {
		List<X509Certificate> aChain = new LinkedList<X509Certificate>();
		aChain.add(aCert);
		try {
			X509Certificate aIssuer;
			while (aChain.size() < 8 && !subjectOf(aCert).equals(X509Name.getInstance(aCert.getIssuerX500Principal()
					.getEncoded())) && (aIssuer = findIssuerCertificate(aCert)) != null) {
				aChain.add(aIssuer);
				aCert = aIssuer;
			}
		} catch (CertificateException e) {
			throw new ISMCertificateException(PKI.CertificateValidity.WRONG_ENCODING, e, null);
		}
		return aChain;
	}

}
