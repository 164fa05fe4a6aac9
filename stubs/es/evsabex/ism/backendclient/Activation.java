/*
 * STAND-IN: the vendor's licence server can't be had here. This replacement of
 * its client refuses every activation code, as the server does for a code it
 * does not know; it makes no licence.
 */
package es.evsabex.ism.backendclient;

import es.evsabex.restclient.ClientException;
import es.evsabex.restclient.HttpNotFound;

public class Activation {

	/**
	 * @return the file name of the licence the server issued for the code
	 * @throws HttpNotFound always: the code is refused
	 */
	public String generateLicense(String code) throws ClientException {
		throw new HttpNotFound("activation code not known: " + code);
	}

}
