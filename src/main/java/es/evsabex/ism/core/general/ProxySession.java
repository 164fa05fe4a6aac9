package es.evsabex.ism.core.general;

import es.evsabex.ism.core.config.ISMPreferences;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Applies the proxy settings (core.ProxyActive, core.ProxyHost,
 * core.ProxyPort, core.ProxyUser, core.ProxyPassword) to the HTTP and HTTPS
 * connections of this JVM while a session is open.
 */
public class ProxySession {

	private static final String[] PROXY_PROPERTIES = { "http.proxyHost", "http.proxyPort", "https.proxyHost",
			"https.proxyPort" };

	private static ProxySession s_aSingleObject = null;

	private boolean m_zOpened = false;

	private ProxySession() {
	}

	public static synchronized ProxySession getInstance() {
		if (s_aSingleObject == null)
			s_aSingleObject = new ProxySession();
		return s_aSingleObject;
	}

	/**
	 * Whether the settings ask for a proxy.
	 */
	public boolean isProxyActive() {
		try {
			return ISMPreferences.getInstance().getBooleanProperty("core.ProxyActive", false);
		} catch (ISMSystemException e) {
			return false;
		}
	}

	/**
	 * Opens a session with the user and password of the settings.
	 */
	public void open() throws ISMSystemException {
		ISMPreferences aPrefs = ISMPreferences.getInstance();
		open(aPrefs.getStringProperty("core.ProxyUser", ""), aPrefs.getStringProperty("core.ProxyPassword", ""));
	}

	/**
	 * Opens a session through the configured proxy host and port, with the
	 * given identification.
	 */
	public synchronized void open(final String aUser, final String aPassword) throws ISMSystemException {
		ISMPreferences aPrefs = ISMPreferences.getInstance();
		String aHost = aPrefs.getStringProperty("core.ProxyHost", "").trim();
		String aPort = aPrefs.getStringProperty("core.ProxyPort", "").trim();
		System.setProperty("http.proxyHost", aHost);
		System.setProperty("http.proxyPort", aPort);
		System.setProperty("https.proxyHost", aHost);
		System.setProperty("https.proxyPort", aPort);
		if (aUser != null && aUser.length() > 0) {
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					if (getRequestorType() != RequestorType.PROXY)
						return null;
					return new PasswordAuthentication(aUser, aPassword == null ? new char[0] : aPassword.toCharArray());
				}
			});
		}
		m_zOpened = true;
	}

	/**
	 * Closes the session: connections go direct again.
	 */
	public synchronized void close() {
		for (String aProperty : PROXY_PROPERTIES)
			System.clearProperty(aProperty);
		Authenticator.setDefault(null);
		m_zOpened = false;
	}

	public synchronized boolean isOpened() {
		return m_zOpened;
	}

}
