/*
 * Error of the environment, such as unreadable settings, failed I/O or an unsupported digest.
 */
package es.evsabex.ism.core.general;

public class ISMSystemException extends ISMException {

	private static final long serialVersionUID = 1L;

	public ISMSystemException(String aErrorKey, Throwable aCause, String aDetail) {
		super(aErrorKey, aCause, aDetail);
	}

}
