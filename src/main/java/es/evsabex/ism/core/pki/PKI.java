package es.evsabex.ism.core.pki;

/**
 * Public key infrastructure definitions.
 */
public class PKI {

	/**
	 * The validity of a certificate; when it is not OK, its cause says why, to
	 * the thread that validated it.
	 */
	public enum CertificateValidity {
		OK, EXPIRED, NOTYETVALID, REVOKED, WRONG_ENCODING, MALFORMED_URL, UNKNOWN,
		/** no trusted CA certificate issued it */
		CA_NOT_FOUND,
		/** the CA's signature on it does not verify */
		CA_SIGNATURE_INVALID,
		/** its key usage does not allow signing */
		KEY_USAGE_NOT_FOR_SIGNING;

		private final ThreadLocal<ISMCertificateException> m_aCause = new ThreadLocal<ISMCertificateException>();

		public ISMCertificateException getCause() {
			return m_aCause.get();
		}

		public void setCause(ISMCertificateException aCause) {
			m_aCause.set(aCause);
		}
	}

}
