package es.evsabex.ism.core.callbacks;

import es.evsabex.ism.core.general.ISMUserException;

/**
 * Asks the user for a PIN.
 */
public interface PinEntryCallback {

	/**
	 * @param whatFor what the PIN opens, shown to the user
	 * @throws ISMUserException the user cancelled
	 */
	String getPin(String whatFor) throws CallbackException, ISMUserException;

}
