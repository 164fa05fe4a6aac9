/*
 * Reads a descriptor stream into a SignatureTransaction with the Yaml library and reports any
 * failure as DescriptorParseException.
 */
package es.evsabex.portasigma.uploader;

import es.evsabex.portasigma.client.lib.SignatureTransaction;

import java.io.IOException;
import java.io.InputStream;

import org.ho.yaml.Yaml;

public class YamlParser {

	public void setEncoding(String encoding) {
		Yaml.config.setEncoding(encoding);
	}

	/**
	 * Catching Throwable turns errors as well as exceptions into a rejection, and the finally
	 * block closes the stream in every case.
	 */
	public SignatureTransaction parse(InputStream stream) throws DescriptorParseException {
		try {
			return Yaml.loadType(stream, SignatureTransaction.class);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new DescriptorParseException("Errors in descriptor file", e);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				// nothing more is read from it
			}
		}
	}

}
