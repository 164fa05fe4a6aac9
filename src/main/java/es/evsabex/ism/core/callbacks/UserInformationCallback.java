package es.evsabex.ism.core.callbacks;

/**
 * Tells the user something and asks for a confirmation.
 */
public interface UserInformationCallback {

	/**
	 * @return true if the user confirms
	 */
	boolean getConfirmation(String category, String message, boolean mayCancel) throws CallbackException;

}
