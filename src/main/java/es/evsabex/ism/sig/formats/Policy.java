package es.evsabex.ism.sig.formats;

import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMSystemException;

import java.net.URL;

import javax.xml.crypto.dsig.DigestMethod;

import org.bouncycastle.util.encoders.Base64;

/**
 * An Policy object acts just as a container of Policy's identifier, description,
 * digestAlgorithm and digest value.
 * 
 */
public class Policy {
	
	public String identifier;
	public String description;
	public String digestAlgorithm;
	public String base64DigestValue;
	
	public Policy(String identifier, String description, String digestAlgorithm, String digestValue) {
		this.identifier    = identifier;
		this.description   = description;
		this.digestAlgorithm = digestAlgorithm;
		this.base64DigestValue = digestValue;
	}
	
	/**
	 * Calculates the digest automatically, reading the policy from the identifier URL.
	 */
	public Policy(String identifier, String description) throws ISMSystemException {
		this.identifier    = identifier; // Valid URL
		this.description   = description;
		try {
			URL url = new URL(this.identifier);
			// TODO: choose from present digest algorithms
			this.digestAlgorithm = DigestMethod.SHA1;
			byte[] abDigest = ISMDocument.digest(url.openStream(), "SHA1");
			this.base64DigestValue = new String(Base64.encode(abDigest));
		} catch (Exception e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, "Calculating digest for XAdES signature policy");
		}
	}
}
