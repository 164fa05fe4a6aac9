/*
 * Checked exception that carries a client failure's message and cause.
 */
package es.evsabex.portasigma.client.lib;

public class ClientException extends Exception {

	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}

}
