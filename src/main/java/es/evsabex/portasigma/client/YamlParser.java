/*
 * Loads a SignatureTransaction from a YAML descriptor. The encoding set here goes into the
 * library's static configuration, so it holds for all later parses.
 */
package es.evsabex.portasigma.client;

import es.evsabex.portasigma.client.lib.ClientException;
import es.evsabex.portasigma.client.lib.ParserException;
import es.evsabex.portasigma.client.lib.SignatureTransaction;

import java.io.IOException;
import java.io.InputStream;

import org.ho.yaml.Yaml;

public class YamlParser {

	public void setEncoding(String encoding) {
		Yaml.config.setEncoding(encoding); // set default encoding
	}

	public SignatureTransaction parse(InputStream stream) throws ClientException {
		try {
			return Yaml.loadType(stream, SignatureTransaction.class);
		} catch (Throwable e) {
			// Every error, even an Error, becomes a ParserException, and the finally block closes
			// the caller's stream in all cases.
			throw new ParserException("Errors in descriptor file", e);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				// nothing more is read from it
			}
		}
	}
}
