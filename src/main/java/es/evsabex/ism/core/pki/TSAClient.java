/*
 * Builds an RFC 3161 request for a digest, posts it over HTTP to the authority at core.TSAUrl, and
 * returns the token from a reply checked against that request. The digest algorithm comes from the
 * preferences, and the shared proxy session is opened first when a proxy is active.
 */
package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.ProxySession;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Client of the RFC 3161 time stamping authority at core.TSAUrl.
 */
public class TSAClient {

	/**
	 * Asks the authority to stamp the digest (computed with core.DigestAlgorithm)
	 * and checks its reply against the request.
	 */
	public TimeStampToken generateTimeStamp(byte[] abDigest) throws ISMSystemException {
		ISMPreferences aPrefs = ISMPreferences.getInstance();
		String aUrl = aPrefs.getStringProperty("core.TSAUrl");
		if (aUrl == null || aUrl.length() == 0)
			throw new ISMSystemException("SYSTEM.PROPERTY_INCORRECT", null, "core.TSAUrl");
		ProxySession aProxy = ProxySession.getInstance();
		// The proxy is opened only when active and not yet open, so later calls reuse it.
		if (aProxy.isProxyActive() && !aProxy.isOpened())
			aProxy.open();
		try {
			TimeStampRequestGenerator aGenerator = new TimeStampRequestGenerator();
			// Asks the authority to put its certificate in the token, so the token can later be
			// checked with the certificate it carries.
			aGenerator.setCertReq(true);
			// A random 64-bit nonce; the validation below checks that the reply echoes it.
			TimeStampRequest aRequest = aGenerator.generate(aPrefs.getAlgorithmAltName(aPrefs.getDigestAlgorithm()),
					abDigest, new BigInteger(64, new SecureRandom()));
			byte[] abRequest = aRequest.getEncoded();

			HttpURLConnection aConnection = (HttpURLConnection) new URL(aUrl).openConnection();
			aConnection.setDoOutput(true);
			aConnection.setRequestMethod("POST");
			aConnection.setRequestProperty("Content-Type", "application/timestamp-query");
			OutputStream aOut = aConnection.getOutputStream();
			aOut.write(abRequest);
			aOut.close();
			if (aConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new ISMSystemException("SYSTEM.TSA_ERROR", null, aUrl + ": HTTP " + aConnection.getResponseCode());
			InputStream aIn = aConnection.getInputStream();
			TimeStampResponse aResponse = new TimeStampResponse(ISMDocument.readStream(aIn));
			aIn.close();
			// Throws when the reply does not match the request; the generic catch turns that into
			// TSA_ERROR.
			aResponse.validate(aRequest);
			if (aResponse.getTimeStampToken() == null)
				throw new ISMSystemException("SYSTEM.TSA_ERROR", null, aUrl + ": " + aResponse.getStatusString());
			return aResponse.getTimeStampToken();
		} catch (ISMSystemException e) {
			throw e;
		} catch (Exception e) {
			throw new ISMSystemException("SYSTEM.TSA_ERROR", e, aUrl);
		}
	}

}
