package es.evsabex.ism.sig.local;

import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.CertificationPath;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.service.ISMServiceException;
import es.evsabex.ism.sig.service.IdentityService;
import es.evsabex.ism.sig.validation.CertificateValidator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Fachada del servicio de verificacion de certificados.
 * 
 * 
 */
public class IdentityServiceLocal implements IdentityService {

	public PKI.CertificateValidity validateCertificate(byte[] abCertificate,
			Date aDate, String aCertChain) throws ISMSystemException,
			ISMParametersException {
		return validateCertificate(abCertificate, aDate, aCertChain,(byte)0);
	}

	/**
	 * implements validateCertificate.
	 * 
	 * @see es.evsabex.ism.sig.service.IdentityService#validateCertificate
	 *      (byte[], java.util.Date, java.lang.String, byte)
	 */
	public PKI.CertificateValidity validateCertificate(byte[] abCertificate,
			Date aDate, String aCertChain, byte bOp) throws ISMSystemException,
			ISMParametersException {

		// Create a Certificate Validator with the certificate
		CertificateValidator aValidator = new CertificateValidator(abCertificate);

		try {
			// Set validation operations
			aValidator.setCertOp(bOp);

			// Assert the validity of the certificate and decoded chain
			if (aCertChain != null)
				aValidator.assertAllValidity(aDate,
						this.decodeXMLCertChain(aCertChain));
			else
				aValidator.assertAllValidity(aDate);

			// Set OK Certificate Validity
			return PKI.CertificateValidity.OK;
		} catch (ISMCertificateException ce) {
			PKI.CertificateValidity validity = ce.getValidity();
			validity.setCause(ce);
			return validity;
		}
	}

	public PKI.CertificateValidity validateCertificate(byte[] abCertificate,
			Date aDate, byte bOp) throws ISMSystemException,
			ISMParametersException {
		// Create a Certificate Validator with the certificate
		CertificateValidator aValidator = new CertificateValidator(abCertificate);

		try {
			// Set validation operations
			aValidator.setCertOp(bOp);

			// Assert the validity of the certificate
			aValidator.assertAllValidity(aDate);

			// Set OK Certificate Validity
			return PKI.CertificateValidity.OK;
		} catch (ISMCertificateException ce) {
			// Set ISMCertificateException
			return ce.getValidity();
		}

	}

	public PKI.CertificateValidity validateCertificate(byte[] abCertificate,
			Date aDate) throws ISMSystemException, ISMParametersException {
		return validateCertificate(abCertificate, aDate, (byte)0);
	}

	/**
	 * Procedimiento que permite extraer los certificados que forman una cadena
	 * de certificación codificada en XML y devolver la lista de
	 * java.security.cert.X509Certificate que la formen.
	 * 
	 * @param aXMLCertChain
	 *            Cadena de certificación codificada en XML.
	 * @return Lista de java.security.cert.X509Certificate que forman la cadena
	 *         de certificación.
	 * @throws ISMSystemException
	 */
	@SuppressWarnings( { "deprecation" })
	private List<X509Certificate> decodeXMLCertChain(String aXMLCertChain)
			throws ISMSystemException, DOMException {

		// Declare the returning certificate chain
		LinkedList<X509Certificate> aCertChain = new LinkedList<X509Certificate>();

		try {
			// Get a XML Document Builder for parsing
			DocumentBuilderFactory aFactory = DocumentBuilderFactory
					.newInstance();
			// The chain never carries a DTD; refuse it to block external entities
			aFactory.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder aXMLBuilder = aFactory.newDocumentBuilder();

			// Parse XML document
			InputStream aIS = new ByteArrayInputStream(aXMLCertChain.getBytes());
			Document aXMLDocument = aXMLBuilder.parse(aIS);

			// Get Certificates nodes
			Node aNode = aXMLDocument.getFirstChild();
			String aNodeName = aNode.getNodeName();
			if (!aNodeName.equalsIgnoreCase("Certificates"))
				throw new ISMSystemException("SYSTEM.INVALIDCERTCHAIN", null,
						null);

			// Get the Certificate nodes
			NodeList aNodeList = aNode.getChildNodes();
			for (int ii = 0; ii < aNodeList.getLength(); ii++) {
				// Get the Certificate Node
				aNodeName = aNodeList.item(ii).getNodeName();
				if (!aNodeName.equalsIgnoreCase("Certificate"))
					throw new ISMSystemException("SYSTEM.INVALIDCERTCHAIN",
							null, null);
					
				NodeList aNodes =aNodeList.item(ii).getChildNodes();
				if(aNodes.getLength()!=1)
					throw new ISMSystemException("SYSTEM.INVALIDCERTCHAIN",
							null, null);
				
				// Decode the certificate contained
				X509Certificate aCert = this.decodeBase64Certificate(aNodes.item(0).getNodeValue());
				aCertChain.add(aCert);

			}

		} catch (ParserConfigurationException e) {
			throw new ISMServiceException("SERVICE.XML_PARSE_ERROR", e, null);
		} catch (IOException e) {
			throw new ISMServiceException("SERVICE.XML_PARSE_ERROR", e, null);
		} catch (SAXException e) {
			throw new ISMServiceException("SERVICE.XML_PARSE_ERROR", e, null);
		}

		return aCertChain;
	}

	/**
	 * Procedimiento que decodifica un certificado incluido en una cadena
	 * Base64.
	 * 
	 * @param aCertString
	 *            Cadena Base64 que contiene el certificado.
	 * @return Certificado java.security.cert.X509Certificate decodificado.
	 * @throws ISMSystemException
	 */
	private X509Certificate decodeBase64Certificate(String aCertString)
			throws ISMSystemException {

		// Decode the certificate from bytes
		byte[] abCert = Base64.decode(aCertString);

		// Create a new CertificateWrapper
		CertificateWrapper aCertW = new CertificateWrapper(abCert);

		// Return the certificate contained
		return aCertW.getCertificate();
	}

	/**
	 * implements getCertChain.
	 * 
	 * @see es.evsabex.ism.sig.service.IdentityService#getCertChain(byte[])
	 */
	public String getCertChain(byte[] abCertificate) throws ISMException {
		// Get a Certification Path instance
		CertificationPath aCertPath = CertificationPath.getInstance();

		// Get the certificate encoded in X509 from parameters
		CertificateWrapper aCertW = new CertificateWrapper(abCertificate);

		// Get Certification Path of wrapped Certificate
		List<X509Certificate> aCertChain = aCertPath.getCertChain(aCertW
				.getCertificate());
		return encodeXMLCertChain(aCertChain);

	}

	/**
	 * Procedimiento que codifica una lista de java.security.cert.X509Certificate
	 * como una cadena de certificación en XML.
	 * 
	 * @param aCertChain
	 *            Lista de java.security.cert.X509Certificate que forman la
	 *            cadena de certificación.
	 * @return Cadena de certificación codificada en XML.
	 * @throws ISMCertificateException
	 */
	private String encodeXMLCertChain(List<X509Certificate> aCertChain) throws ISMCertificateException {

		String aXMLCertChain = "<Certificates";
		// If there are elements
		if (aCertChain.size() >= 1) {
			aXMLCertChain += ">";

			// Generate a certificate element for
			// each cert in the path.
			X509Certificate aCert;
			Iterator<X509Certificate> aIt = aCertChain.iterator();
			while (aIt.hasNext()) {
				try {
					// Get the current Certificate
					aCert = aIt.next();

					// Encode it to XML and append it to the chain
					aXMLCertChain += "<Certificate>";
					aXMLCertChain += new String(Base64.encode(aCert
							.getEncoded()));
					aXMLCertChain += "</Certificate>";
				}

				catch (CertificateEncodingException e) {
					throw new ISMCertificateException(
							PKI.CertificateValidity.WRONG_ENCODING, e, null);
				}
			}
			aXMLCertChain += "</Certificates>";

		} else
			aXMLCertChain += "/>";
		return aXMLCertChain;
	}

}
