/*
 * Keeps one callback of each of three kinds for the whole program, in a single instance made on
 * first use. Each setter replaces the callback held before it, and the getters return null until a
 * program has registered one, so callers must expect null.
 */
package es.evsabex.ism.core.callbacks;

/**
 * The callbacks through which the library asks the user; none is set until a
 * program registers its own.
 * 
 * Es un singleton.
 */
public class CallbackRegistry {

	private static CallbackRegistry s_aSingleObject = null;

	private PinEntryCallback m_aPinEntryCallback;

	private UserInformationCallback m_aUserInformationCallback;

	private CertificateSelectionCallback m_aCertSelectionCallback;

	private CallbackRegistry() {
	}

	/**
	 * Synchronized so that two threads calling this first at the same time still share one
	 * instance.
	 */
	public static synchronized CallbackRegistry getInstance() {
		if (s_aSingleObject == null)
			s_aSingleObject = new CallbackRegistry();
		return s_aSingleObject;
	}

	public PinEntryCallback getPinEntryCallback() {
		return m_aPinEntryCallback;
	}

	/**
	 * Passing null clears the callback again.
	 */
	public void setPinEntryCallback(PinEntryCallback aCallback) {
		m_aPinEntryCallback = aCallback;
	}

	public void setUserInformationCallback(UserInformationCallback aCallback) {
		m_aUserInformationCallback = aCallback;
	}

	public CertificateSelectionCallback getCertSelectionCallback() {
		return m_aCertSelectionCallback;
	}

	public void setCertSelectionCallback(CertificateSelectionCallback aCallback) {
		m_aCertSelectionCallback = aCallback;
	}

}
