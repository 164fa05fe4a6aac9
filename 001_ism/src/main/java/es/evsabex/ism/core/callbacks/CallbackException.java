package es.evsabex.ism.core.callbacks;

/**
 * A callback could not ask the user.
 */
public class CallbackException extends Exception {

	private static final long serialVersionUID = 1L;

	public CallbackException(Throwable aCause, String aMessage) {
		super(aMessage, aCause);
	}

}
