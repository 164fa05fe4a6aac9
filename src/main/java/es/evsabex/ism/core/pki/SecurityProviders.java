/*
 * Installs BouncyCastle in the JCA provider list if it is missing, then remembers the Sun and
 * BouncyCastle provider objects and their places in that list, so either can be removed and later
 * put back where it stood. A single lazily built instance holds this state, and its list-changing
 * methods synchronize on it. The enable methods reinsert only when the provider is absent, so
 * repeated calls do nothing.
 */
package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.general.ISMSystemException;

import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The security providers the library works with: it installs BouncyCastle,
 * and can take the Sun provider or BouncyCastle out of the installed list and
 * put them back at their place.
 * 
 * Es un singleton.
 */
public class SecurityProviders {

	private static final String SUN = "SUN";

	private static SecurityProviders s_aSingleObject = null;

	private final Provider m_aBouncyCastle;

	private final Provider m_aSun;

	private final int m_iSunPosition;

	private int m_iBouncyCastlePosition;

	private SecurityProviders() {
		// BouncyCastle is appended only when no provider of that name exists; the next line reads
		// back whatever instance is registered, which may be one added elsewhere.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.addProvider(new BouncyCastleProvider());
		m_aBouncyCastle = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
		m_aSun = Security.getProvider(SUN);
		// Positions are 1-based, as Security.insertProviderAt expects, and -1 when absent.
		m_iSunPosition = positionOf(SUN);
		m_iBouncyCastlePosition = positionOf(BouncyCastleProvider.PROVIDER_NAME);
	}

	public static synchronized SecurityProviders getInstance() {
		if (s_aSingleObject == null)
			s_aSingleObject = new SecurityProviders();
		return s_aSingleObject;
	}

	/**
	 * Example: for the list [SUN, SunRsaSign, BC], positionOf("BC") finds index 2 and returns 3.
	 */
	private static int positionOf(String aName) {
		Provider[] aProviders = Security.getProviders();
		for (int i = 0; i < aProviders.length; i++)
			if (aProviders[i].getName().equals(aName))
				return i + 1;
		return -1;
	}

	public Provider getBouncyCastleProvider() {
		return m_aBouncyCastle;
	}

	/**
	 * BouncyCastle's X.509 certificate factory.
	 */
	public CertificateFactory getX509CertificateFactory() throws ISMSystemException {
		try {
			return CertificateFactory.getInstance("X.509", m_aBouncyCastle);
		} catch (CertificateException e) {
			throw new ISMSystemException("SYSTEM.CRYPTOPROV_INIT_ERROR", e, "X.509");
		}
	}

	public synchronized void disableSunProvider() {
		Security.removeProvider(SUN);
	}

	public synchronized void enableSunProvider() {
		// With no Sun provider at startup, m_aSun is null and this does nothing.
		if (m_aSun != null && Security.getProvider(SUN) == null)
			Security.insertProviderAt(m_aSun, m_iSunPosition);
	}

	public synchronized void disableBouncyCastleProvider() {
		int iPosition = positionOf(BouncyCastleProvider.PROVIDER_NAME);
		if (iPosition > 0) {
			// The place is refreshed at each removal, so enabling restores the latest position
			// rather than the one seen at construction.
			m_iBouncyCastlePosition = iPosition;
			Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
		}
	}

	public synchronized void enableBouncyCastleProvider() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.insertProviderAt(m_aBouncyCastle, m_iBouncyCastlePosition);
	}

}
