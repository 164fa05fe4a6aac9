package es.evsabex.ism.core.pki;

import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.X509Certificate;

/**
 * A signature device that hands out its private keys.
 */
public interface PrivateKeySelector {

	/**
	 * The key entry of the certificate, or null if the device has none.
	 */
	KeyStore.PrivateKeyEntry getMatchingPrivateKeyEntry(X509Certificate aCert);

	/**
	 * The key entry of the last selected certificate.
	 */
	KeyStore.PrivateKeyEntry getSelectedPrivateKeyEntry();

	/**
	 * The provider that works with the keys.
	 */
	Provider getProvider();

}
