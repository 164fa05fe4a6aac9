/*
 * Signals an unreadable descriptor file, which uploaders catch to reject its files.
 */
package es.evsabex.portasigma.uploader;

import es.evsabex.portasigma.client.lib.ClientException;

public class DescriptorParseException extends ClientException {

	public DescriptorParseException(String message, Throwable cause) {
		super(message, cause);
	}

}
