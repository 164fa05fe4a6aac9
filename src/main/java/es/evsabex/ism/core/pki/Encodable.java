package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.general.ISMSystemException;

/**
 * Something that has a binary encoding.
 */
public interface Encodable {

	byte[] getEncoded() throws ISMSystemException;

}
