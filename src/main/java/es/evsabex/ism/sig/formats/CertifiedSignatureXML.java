package es.evsabex.ism.sig.formats;

import es.evsabex.annotations.NeedLicense;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.config.SystemInfo;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.Encodable;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.pki.SecurityProviders;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.SigningTime;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.core.types.VerificationReportItem;

import java.io.InputStream;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.util.encoders.Base64;
import org.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents a XML Signature (XMLSig). The code creates an XML signature
 * compliant with the recommendations of the World Wide Web consortium.
 * 
 * The ISMPreferences property core.XMLAttachMode allows to choose between
 * enveloping (XML document included in <Object> element) or enveloped (signature appended inside input document)
 *  
 */
public class CertifiedSignatureXML extends BaseSignature {

	// Id of the <Object> element holding the enveloped data
	private final static String ENVELOPED_DATA_ID = "data";

	// If signature is detached, <Signature> element is appended inside this document
	private final static String ROOT_TAG_DETACHED = "Security";

	// Generation mode: enveloping = document included as <Object> in signature
	// or enveloped: signature is appended inside document
	enum XmlSignMode {
		Enveloped, Enveloping, Detached
	}

	public final static String ENVELOPED = "enveloped";

	public final static String ENVELOPING = "enveloping";

	public final static String DETACHED = "detached";

	// The document that has been signed (XML doc) 
	// (not present if detached, as it cannot be recovered from signature)
	protected Document signedContent;

	// The XML document containing the <Signature> element
	protected Document xmlDoc;

	// Generation vars
	protected SignedInfo signedInfo;

	protected KeyInfo keyInfo;

	// Generation mode: detached, enveloping or enveloped 
	protected XmlSignMode signatureMode;

	private String uriToSign;

	// Id of the <Signature> element
	protected String signatureID = "Signature";

	protected String signedPropID = "SignedProperties";

	protected String keyInfoID = "KeyInfo";

	// TODO: use setter
	protected String namespacePrefix = "ds";

	/**
	 * Creates a detached signature of the document at the given URL.
	 * 
	 * @param uri 
	 *            url of the document to sign
	 */
	@Override
	public void create(String uri, X509Certificate certificate) throws ISMException {
		uriToSign = uri;
		signatureMode = XmlSignMode.Detached;
		try {
			InputStream data = new URL(uriToSign).openStream();
			createSignature(data, certificate);
		} catch (Exception e) {
			throw new ISMParametersException("PARAMS.DOC_UNACCESSIBLE", e, uriToSign);
		}
	}

	/**
	 * Supports only ATTACHED mode, see create(InputStream, Mode, X509Certificate)
	 */
	@Override
	public void create(InputStream dataToSign, CertifiedSignature.Mode mode) throws ISMException {
		create(dataToSign, mode, null);
	}

	/**
	 * Supports only ATTACHED mode; mode enveloping or enveloped can be set
	 * in ISMPreferences core.XMLAttachMode option (defaults to enveloped)
	 * 
	 */
	public void create(InputStream dataToSign, CertifiedSignature.Mode mode, X509Certificate certificate) throws ISMException {
		signatureMode = XmlSignMode.Enveloped;
		if (mode == CertifiedSignature.Mode.ATTACHED) {
			try {
				ISMPreferences prefs = ISMPreferences.getInstance();
				String attachMode = prefs.getStringProperty("core.XMLAttachMode");
				if (attachMode.equals(ENVELOPING)) {
					signatureMode = XmlSignMode.Enveloping;
				}
			} catch (Throwable t) {
				signatureMode = XmlSignMode.Enveloped;
			}
			createSignature(dataToSign, certificate);
		} else {
			throw new ISMParametersException("PARAMS.XML_DETACHED_ONLY_FOR_URL", null, "use CertifiedSignatureXML.create(String uri, X509Certificate cert) instead");
		}
	}

	@Override
	public void create(byte[] abDigest, String digAlgorithm, X509Certificate certificate) throws ISMException {
		throw new ISMSystemException("SYSTEM.NOT_IMPLEMENTED", null, "create XML signature from digest");
	}

	@Override
	public byte[] getEncoded() throws ISMSystemException {
		return ISMDocument.getEncoded(xmlDoc);
	}

	@Override
	public Encodable getSignedContent() {
		Encodable enc = new Encodable() {
			public byte[] getEncoded() throws ISMSystemException {
				return ISMDocument.getEncoded(signedContent);
			}
		};
		return enc;
	}

	@Override
	public CertificateWrapper[] getSignerCertificates() {
		return new CertificateWrapper[]{signer};
	}

	/**
	 * Not applying in this case
	 */
	@Override
	public String obtainDigestAlg(byte[] abSigBytes) throws ISMException {
		throw new ISMSystemException("SYSTEM.NOT_IMPLEMENTED", null, "obtain digest algorithm from XML signature");
	}

	@Override
	public void parse(InputStream isSig) throws ISMParametersException, ISMSystemException {
		xmlDoc = ISMDocument.parseXmlStream(isSig);

		// TODO: if content enveloped or enveloping ...

		// Cross fingers and retrieve the text content of the signature's X509Certificate element, the one verify() uses
		try {
			Element signatureElement = (Element) xmlDoc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
			NodeList x509CertificateNodes = signatureElement.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
			String base64Cert = x509CertificateNodes.item(0).getTextContent();
			byte[] abCert = Base64.decode(base64Cert);
			signer = new CertificateWrapper(abCert);
		} catch (Throwable t) {
			throw new ISMParametersException("PARAMS.XMLDSIG_BADFORMAT", t, "parsing XML signature");
		}
	}

	/**
	 * Does not work (unsupported)
	 */
	@Override
	public VerificationReport verify(InputStream datos) throws ISMException {
		throw new ISMSystemException("SYSTEM.NOT_IMPLEMENTED", null, "detached XML signature verification");
	}

	/**
	 * Only valid case.
	 */
	@Override
	@NeedLicense(feature = "sig.verify.xml")
	public VerificationReport verify() throws ISMException {
		boolean valid = validateXMLSignature(xmlDoc);
		Date aSigningTime = SigningTime.getInstance().getDate();
		PKI.CertificateValidity certValidity = signer.invokeValidationService(aSigningTime, null);
		VerificationReportItem item = new VerificationReportItem(signer,
				new SigningTime(new java.util.Date()), valid, valid, certValidity);
		return new VerificationReport(item);
	}

	/**
	 * Not applying in this case
	 */
	public VerificationReport verifyFromHash(byte[] abHashDocument) throws ISMException {
		throw new ISMSystemException("SYSTEM.NOT_IMPLEMENTED", null, "XML signature verification from externally computed digest");
	}

	/**
	 * Not available for detached signatures
	 */
	public Document getSignedContentAsXml() {
		return signedContent;
	}

	public Document toXmlDocument() {
		return xmlDoc;
	}

	/**
	 * Adds references (the xml or hash to sign).
	 */
	protected void addReferences(List<Reference> refs, XMLSignatureFactory fac) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		// Create reference to the data objects
		// namespace : http://www.w3.org/2000/09/xmldsig#
		DigestMethod digestMethod = fac.newDigestMethod(DigestMethod.SHA256, null); // TODO: configurable alg

		List<Transform> transform = null;
		String uri;
		switch (signatureMode) {
			case Enveloped:
				uri = "";
				transform = Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
				break;
			case Detached:
				uri = uriToSign;
				break;
			default:
				uri = "#" + ENVELOPED_DATA_ID;
		}
		Reference refEnvelopedData = fac.newReference(uri, digestMethod, transform, null, null);
		refs.add(refEnvelopedData);
	}

	/**
	 *  Creates a new XMLObject to wrap the document to sign 
	 *  (returns null if mode is enveloped or detached)
	 */
	protected List<XMLObject> createObjects(XMLSignatureFactory fac, Document doc) throws ISMException {
		// TODO: Must merge this notion of creating XML objects before signing vs
		// the necessity of XAdES signed props embedded before signature value is computed...
		List<XMLObject> objects = null;
		if (signatureMode == XmlSignMode.Enveloping) {
			Node originalRoot = signedContent.getDocumentElement();
			XMLStructure content = new DOMStructure(originalRoot);
			XMLObject obj = fac.newXMLObject(Collections.singletonList(content), ENVELOPED_DATA_ID, null, null);
			objects = new LinkedList<XMLObject>();
			objects.add(obj);
		}
		return objects;
	}

	/**
	 * Creates a XML signature compliant with XMLDSIG specs.
	 * Exceptions of the process that are not ISMExceptions are wrapped in a ISMSystemException
	 * 
	 */
	@NeedLicense(feature = "sig.xml")
	private void createSignature(InputStream data, X509Certificate cert) throws ISMException {
		// TODO: What if user cancels?
		openDevice();
		XMLSignatureFactory fac;
		if (SystemInfo.isJava5()) {
			// Force Java external implementation for JRE 5
			fac = XMLSignatureFactory.getInstance("DOM", new XMLDSigRI());
		} else {
			fac = XMLSignatureFactory.getInstance("DOM");
		}
		try {
			signedInfo = createSignedInfo(fac);
			if (cert == null) {
				cert = selectCertificate();
			} else {
				setCertificate(cert);
			}
			signer = new CertificateWrapper(cert);
			keyInfo = createKeyInfo(fac, cert);

			// Create a DOMSignContext and specify the private key and place the signature inside already existing doc
			PrivateKey pk = getSelectedPrivateKey();

			if (signatureMode != XmlSignMode.Detached) {
				// Retrieve data to be signed only if it has to be included in the final document
				signedContent = ISMDocument.parseXmlStream(data);
			}

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setValidating(false);
			DocumentBuilder docBuilder = dbf.newDocumentBuilder();

			Document doc;
			Node parentElement;

			//For Enveloped mode, the provided XML is the parent of the <Signature> element
			//For Detached or Enveloping mode, the provided XML is the document to sign
			//so it cannot be the parent of the generated signature element
			switch (signatureMode) {
				case Enveloped:
					// <Signature> is appended to the root element of a copy of the document
					doc = (Document) signedContent.cloneNode(true);
					parentElement = doc.getDocumentElement();
					break;
				case Detached:
					doc = docBuilder.newDocument();
					Element rootElement = doc.createElement(ROOT_TAG_DETACHED);
					doc.appendChild(rootElement);
					parentElement = doc.getDocumentElement();
					break;
				default:
					// Enveloping: <Signature> is the root of a new document
					doc = docBuilder.newDocument();
					parentElement = doc;
			}
			DOMSignContext signContext = new DOMSignContext(pk, parentElement);

			if (namespacePrefix != null) {
				signContext.putNamespacePrefix(XMLSignature.XMLNS, namespacePrefix);
			}
			xmlDoc = createXMLSignature(data, fac, signedInfo, keyInfo, doc, signContext);
			data.close();
		} catch (ISMException e) {
			throw e;
		} catch (Exception e) {
			throw new ISMSystemException("SYSTEM.UNSPECIFIC_ERROR", e, "creating XML signature");
		}
	}

	/**
	 * Creates a SignedInfo object (digests and so on)
	 */
	private SignedInfo createSignedInfo(XMLSignatureFactory fac) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		// We set up references (data to sign), canonicalization and signature method
		List<Reference> refs = new ArrayList<Reference>();
		addReferences(refs, fac);
		// Create the SignedInfo.
		SignedInfo si = fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null), // TODO: INCLUSIVE with children?
				fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
				refs);
		return si;
	}

	/**
	 * Creates a KeyInfo object containing the certificate
	 */
	private KeyInfo createKeyInfo(XMLSignatureFactory fac, X509Certificate cert) {
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		List<Object> x509Content = new ArrayList<Object>();
		x509Content.add(cert.getSubjectX500Principal().getName());
		x509Content.add(cert);
		X509Data xd = kif.newX509Data(x509Content);
		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd), keyInfoID);
		return ki;
	}

	/**
	 * Creates a XMLSignature and places it inside the document doc
	 */
	private Document createXMLSignature(InputStream data, XMLSignatureFactory fac, SignedInfo si, KeyInfo ki, Document doc, DOMSignContext signContext)
			throws ISMException {
		// Create the XMLObjects
		List<XMLObject> objects = createObjects(fac, doc);
		// Create the XMLSignature (0-n objects, id)
		XMLSignature signature;
		if (objects != null && objects.size() > 0) {
			signature = fac.newXMLSignature(si, ki, objects, signatureID, null);
		} else {
			signature = fac.newXMLSignature(si, ki);
		}

		SecurityProviders secProviders = SecurityProviders.getInstance();
		try {
			// The signature is generated with the Sun provider instead of BouncyCastle
			secProviders.disableBouncyCastleProvider();
			secProviders.enableSunProvider();
			// Generate the signature
			signature.sign(signContext);
		} catch (MarshalException e) {
			throw new ISMSystemException("SYSTEM.UNSPECIFIC_ERROR", e, "createXMLSignature");
		} catch (XMLSignatureException e) {
			throw new ISMSystemException("SYSTEM.UNSPECIFIC_ERROR", e, "createXMLSignature");
		} finally {
			secProviders.disableSunProvider();
			secProviders.enableBouncyCastleProvider();
		}

		return doc;
	}

	/**
	 * Validate the signature of an XML document
	 */
	private boolean validateXMLSignature(Document doc) throws ISMParametersException, ISMSystemException {
		// Create a DOM XMLSignatureFactory that will be used to unmarshal the
		// document containing the XMLSignature
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

		boolean valid = false;

		// Find Signature element
		// TODO: Manage detached
		NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (nl.getLength() == 0) {
			throw new ISMParametersException("PARAMS.XMLDSIG_BADFORMAT", null, "Cannot find <Signature> element");
		}
		// Create a DOMValidateContext and specify a KeySelector 
		// and document context
		DOMValidateContext valContext = new DOMValidateContext(new X509KeySelector(), nl.item(0));
		// Java 17's secure validation refuses the SHA-1 algorithms and file/http references these signatures use
		valContext.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);

		// Unmarshal the XMLSignature
		try {
			XMLSignature signature = fac.unmarshalXMLSignature(valContext);

			// Validate the XMLSignature
			valid = signature.validate(valContext);
		} catch (MarshalException e) {
			throw new ISMParametersException("PARAMS.XMLDSIG_BADFORMAT", e, "cannot unmarshal XML signature for verification");
		} catch (XMLSignatureException e) {
			throw new ISMSystemException("SYSTEM.SIG_VERIFICATION_ERROR", e, "while validating XML signature");
		}
		return valid;
	}
}
