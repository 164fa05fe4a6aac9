package es.evsabex.ism.core.general;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Utilities for the documents the library signs: checks, digests, reading
 * streams and XML documents.
 */
public class ISMDocument {

	/**
	 * Checks that the stream holds a document, without consuming it.
	 * 
	 * @throws ISMParametersException the stream is null or empty
	 */
	public static void checkFile(InputStream aStream) throws ISMParametersException {
		if (aStream == null)
			throw new ISMParametersException("PARAMS.NULL_DOCUMENT", null, null);
		boolean zEmpty;
		try {
			if (aStream.markSupported()) {
				aStream.mark(1);
				zEmpty = aStream.read() == -1;
				aStream.reset();
			} else {
				zEmpty = aStream.available() <= 0;
			}
		} catch (IOException e) {
			throw new ISMParametersException("PARAMS.NULL_DOCUMENT", e, null);
		}
		if (zEmpty)
			throw new ISMParametersException("PARAMS.EMPTY_DOCUMENT", null, null);
	}

	/**
	 * Digest of all the bytes of the stream.
	 * 
	 * @param aAlgorithm digest name, e.g. SHA1
	 */
	public static byte[] digest(InputStream aStream, String aAlgorithm) throws ISMSystemException {
		MessageDigest aDigest = getMessageDigest(aAlgorithm);
		byte[] abBuffer = new byte[8192];
		int iLen;
		try {
			while ((iLen = aStream.read(abBuffer)) != -1)
				aDigest.update(abBuffer, 0, iLen);
		} catch (IOException e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, "computing digest");
		}
		return aDigest.digest();
	}

	public static byte[] digest(byte[] abData, String aAlgorithm) throws ISMSystemException {
		return getMessageDigest(aAlgorithm).digest(abData);
	}

	private static MessageDigest getMessageDigest(String aAlgorithm) throws ISMSystemException {
		try {
			return MessageDigest.getInstance(aAlgorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new ISMSystemException("SYSTEM.DIGEST_NOTSUPPORTED", e, aAlgorithm);
		}
	}

	/**
	 * All the bytes of the stream.
	 */
	public static byte[] readStream(InputStream aStream) throws IOException {
		ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		byte[] abBuffer = new byte[8192];
		int iLen;
		while ((iLen = aStream.read(abBuffer)) != -1)
			aBytes.write(abBuffer, 0, iLen);
		return aBytes.toByteArray();
	}

	/**
	 * All the bytes of the stream.
	 */
	public static byte[] getByteArrayFromStream(InputStream aStream) throws ISMSystemException {
		try {
			return readStream(aStream);
		} catch (IOException e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, "reading stream");
		}
	}

	/**
	 * Parses a namespace-aware DOM; external entities are not loaded.
	 * 
	 * @throws ISMParametersException the stream is not well-formed XML
	 */
	public static Document parseXmlStream(InputStream aStream) throws ISMParametersException, ISMSystemException {
		try {
			DocumentBuilderFactory aFactory = DocumentBuilderFactory.newInstance();
			aFactory.setNamespaceAware(true);
			aFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			aFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			aFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder aBuilder = aFactory.newDocumentBuilder();
			return aBuilder.parse(aStream);
		} catch (org.xml.sax.SAXException e) {
			throw new ISMParametersException("PARAMS.XML_BADFORMAT", e, null);
		} catch (Exception e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, "reading XML document");
		}
	}

	/**
	 * The document serialised as bytes, with its own encoding.
	 */
	public static byte[] getEncoded(Document aDocument) throws ISMSystemException {
		try {
			Transformer aTransformer = TransformerFactory.newInstance().newTransformer();
			aTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
			aTransformer.transform(new DOMSource(aDocument), new StreamResult(aBytes));
			return aBytes.toByteArray();
		} catch (Exception e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, "encoding XML document");
		}
	}

	/**
	 * The extension of a file name, lower case and without the dot; empty if
	 * it has none.
	 */
	public static String getExtension(String aFileName) {
		int iDot = aFileName.lastIndexOf('.');
		return iDot < 0 ? "" : aFileName.substring(iDot + 1).toLowerCase();
	}

}
