/*
 * Gives the XML signature validator the public key of the first X509Certificate found, scanning
 * the KeyInfo's X509Data entries in order and skipping every other content type.
 */
package es.evsabex.ism.sig.formats;

import java.security.Key;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Selects the public key of the X509Certificate in the KeyInfo of an XML
 * signature, to verify it.
 */
public class X509KeySelector extends KeySelector {

	/**
	 * Purpose, algorithm and context do not affect the choice; a missing KeyInfo, or one without
	 * any certificate, ends in a KeySelectorException.
	 */
	public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method,
			XMLCryptoContext context) throws KeySelectorException {
		if (keyInfo == null)
			throw new KeySelectorException("No KeyInfo in the signature");
		for (Object aInfo : keyInfo.getContent()) {
			if (!(aInfo instanceof X509Data))
				continue;
			for (Object aData : ((X509Data) aInfo).getContent()) {
				if (aData instanceof X509Certificate) {
					// Final so the anonymous result can return it.
					final Key aKey = ((X509Certificate) aData).getPublicKey();
					return new KeySelectorResult() {
						public Key getKey() {
							return aKey;
						}
					};
				}
			}
		}
		throw new KeySelectorException("No X509Certificate in the KeyInfo");
	}

}
