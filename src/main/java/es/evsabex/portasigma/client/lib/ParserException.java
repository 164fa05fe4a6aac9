/*
 * Exception subtype that only forwards a message and cause to ClientException.
 */
package es.evsabex.portasigma.client.lib;

public class ParserException extends ClientException {

	public ParserException(String message, Throwable cause) {
		super(message, cause);
	}

}
