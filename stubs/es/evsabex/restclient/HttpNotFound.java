/*
 * STAND-IN: part of the client of the vendor's licence server, which can't be
 * had here (see es.evsabex.ism.backendclient.Activation).
 */
package es.evsabex.restclient;

/** The server does not know what was asked for. */
public class HttpNotFound extends ClientException {

	private static final long serialVersionUID = 1L;

	public HttpNotFound(String message) {
		super(message);
	}

}
