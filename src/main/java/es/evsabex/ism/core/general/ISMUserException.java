package es.evsabex.ism.core.general;

/**
 * An error due to the user: a cancelled dialog, a wrong or missing PIN.
 */
public class ISMUserException extends ISMException {

	private static final long serialVersionUID = 1L;

	public ISMUserException(String aErrorKey) {
		super(aErrorKey, null, null);
	}

	public ISMUserException(String aErrorKey, Throwable aCause, String aDetail) {
		super(aErrorKey, aCause, aDetail);
	}

}
