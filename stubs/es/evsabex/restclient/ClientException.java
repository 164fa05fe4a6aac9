/*
 * STAND-IN: part of the client of the vendor's licence server, which can't be
 * had here (see es.evsabex.ism.backendclient.Activation).
 */
package es.evsabex.restclient;

public class ClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClientException(String message) {
		super(message);
	}

}
