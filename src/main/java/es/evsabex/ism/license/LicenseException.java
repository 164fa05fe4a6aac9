/*
 * A checked exception for license failures; a null cause is simply left unset.
 */
package es.evsabex.ism.license;

public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public LicenseException(String aMessage, Throwable aCause) {
		super(aMessage);
		if (aCause != null) {
			initCause(aCause);
		}
	}

}
