/*
 * Reads a whole stream into memory once, at construction, and serves those bytes for signing.
 */
package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMSystemException;

import java.io.InputStream;

/**
 * The bytes of a stream, to be signed.
 */
public class SignableData implements Encodable {

	private final byte[] m_abData;

	public SignableData(InputStream aStream) throws ISMSystemException {
		m_abData = ISMDocument.getByteArrayFromStream(aStream);
	}

	public byte[] getEncoded() {
		// Returns the held array itself, so a caller's changes reach later calls.
		return m_abData;
	}

}
