package es.evsabex.ism.core.callbacks;

import es.evsabex.ism.core.general.ISMSystemException;

/**
 * A callback could not ask the user.
 */
public class CallbackException extends ISMSystemException {

	private static final long serialVersionUID = 1L;

	public CallbackException(Throwable aCause, String aMessage) {
		super("SYSTEM.CALLBACK_ERROR", aCause, aMessage);
	}

}
