package es.evsabex.portasigma.client.lib;

/**
 * The server answered a request with an error status; the body of its
 * answer is the message.
 */
public class ClientHttpStatusException extends ClientException {

	private final int httpStatus;

	public ClientHttpStatusException(int httpStatus, String responseBody) {
		super(String.format("HTTP %1$d: %2$s", httpStatus, responseBody), null);
		this.httpStatus = httpStatus;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

}
