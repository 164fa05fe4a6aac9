package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.general.ISMSystemException;

/**
 * A signature device that decrypts with its private keys.
 */
public interface DecryptionDevice {

	/**
	 * Decrypts data (RSA, PKCS#1 padding) with the key of the selected
	 * certificate.
	 */
	byte[] decryptData(byte[] abData) throws ISMSystemException;

}
