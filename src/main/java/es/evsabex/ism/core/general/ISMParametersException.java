/*
 * Error in the caller's input, such as a null, empty or malformed document.
 */
package es.evsabex.ism.core.general;

public class ISMParametersException extends ISMException {

	private static final long serialVersionUID = 1L;

	public ISMParametersException(String aErrorKey, Throwable aCause, String aDetail) {
		super(aErrorKey, aCause, aDetail);
	}

}
