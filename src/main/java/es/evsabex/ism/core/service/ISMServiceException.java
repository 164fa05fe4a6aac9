package es.evsabex.ism.core.service;

import es.evsabex.ism.core.general.ISMSystemException;

/**
 * An error inside one of the services loaded by the ServiceBroker.
 */
public class ISMServiceException extends ISMSystemException {

	private static final long serialVersionUID = 1L;

	public ISMServiceException(String aErrorKey, Throwable aCause, String aDetail) {
		super(aErrorKey, aCause, aDetail);
	}

}
