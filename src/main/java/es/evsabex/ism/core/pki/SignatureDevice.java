package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.ISMUserException;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * A device holding the user's certificates and keys.
 * <p>
 * Key usage index: -1 any certificate (the user picks one when there are
 * several), 0 to 2 signing, 3 and 4 key encipherment.
 */
public interface SignatureDevice {

	/**
	 * Opens the device, authenticating the user if needed.
	 */
	void open() throws ISMSystemException, ISMUserException;

	/**
	 * Ends the use of the device; outside an authenticated session the user
	 * is authenticated again next time.
	 */
	void close();

	/**
	 * Selects a certificate, and its key, for the key usage.
	 */
	X509Certificate getCertificate(byte bKeyUsageIndex) throws ISMSystemException, ISMUserException;

	/**
	 * Selects the certificate, and its key, with that issuer and serial number.
	 */
	X509Certificate getCertificate(Principal aIssuer, BigInteger aSerial) throws ISMSystemException, ISMUserException;

	List<X509Certificate> getCertificates() throws ISMSystemException;

	List<X509Certificate> getCertificates(byte bKeyUsageIndex) throws ISMSystemException;

	boolean requiresUserAuthentication();

	/**
	 * Authenticates the user now, and until endAuthenticatedSession().
	 */
	void beginAuthenticatedSession() throws ISMSystemException, ISMUserException;

	/**
	 * Authenticates with the given PIN until endAuthenticatedSession().
	 */
	void beginAuthenticatedSession(String aPin) throws ISMSystemException, ISMParametersException;

	void endAuthenticatedSession();

}
